package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.ConcurrentHashMap
import ly.img.android.events.EventAccessorInterface
import ly.img.android.events.`$EventAccessorMap`

/**
 * Holds the state models of one editor and delivers their events to registered objects.
 */
class StateHandler {
    private val models = HashMap<Class<*>, StateObservable>()
    private val listeners = ConcurrentHashMap<Any, EventAccessorInterface>()

    /** The model of this type, made once with this handler. */
    fun <T : StateObservable> getStateModel(type: Class<T>): T = synchronized(models) {
        // Made by reflection, so each model needs a public constructor taking only a StateHandler.
        type.cast(models.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })
    }

    /** Registers [obj] for events if its class has an event accessor. */
    fun registerSettingsEventListener(obj: Any) {
        // Looked up by exact class, so a subclass with no entry of its own is not registered.
        val accessor = `$EventAccessorMap`.classAccessorsMap[obj.javaClass] ?: return
        // Registering again replaces the accessor, so each object holds one entry.
        listeners[obj] = accessor.getConstructor().newInstance() as EventAccessorInterface
    }

    fun unregisterSettingsEventListener(obj: Any) {
        listeners.remove(obj)
    }

    fun dispatch(event: String) {
        // ConcurrentHashMap iteration does not throw if listeners register or unregister during a
        // dispatch.
        listeners.forEach { (target, accessor) -> accessor.onEvent(this, target, event) }
    }
}
