package ly.img.android.events;

import java.util.HashMap;

/**
 * The event accessors of all modules, by the class whose events they deliver.
 */
public final class $EventAccessorMap {
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = new HashMap<>();

    static {
        // Each module map adds its own entries when it loads.
        try {
            // Loading the text module's map runs its static block, so its entries are in place
            // before any lookup.
            Class.forName("ly.img.android.pesdk.backend.text.events.$EventAccessorMap");
        } catch (ClassNotFoundException e) {
            // Without that module's map its accessors would be missing, so class loading fails
            // rather than finding none later.
            throw new IllegalStateException(e);
        }
    }
}
