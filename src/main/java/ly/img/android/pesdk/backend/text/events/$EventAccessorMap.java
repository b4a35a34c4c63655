package ly.img.android.pesdk.backend.text.events;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$TextGlLayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.TextGlLayer;

/**
 * Registers the event accessors of this module in the shared accessor map.
 */

final public class $EventAccessorMap {
    /**
     * This is the same map object as the shared one, not a copy.
     */
    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = ly.img.android.events.$EventAccessorMap.classAccessorsMap;

    static {

        // Reading the shared map's size forces that class to load and run its static setup first,
        // so its own entries exist before this module adds one.
        ly.img.android.events.$EventAccessorMap.classAccessorsMap.size();

        classAccessorsMap.put(TextGlLayer.class, $TextGlLayer_EventAccessor.class);

    }
}
