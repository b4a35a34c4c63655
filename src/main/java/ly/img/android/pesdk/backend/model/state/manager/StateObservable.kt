/*
 * Each event a model dispatches goes first to its own callbacks, in order, and then to the
 * StateHandler, which passes it to every registered listener's accessor.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the state models: callbacks, and events that also go to the [StateHandler].
 */
abstract class StateObservable(val stateHandler: StateHandler) {
    /**
     * Copy-on-write, so callbacks may add or remove callbacks during a dispatch.
     */
    private val callbacks = CopyOnWriteArrayList<EventListenerInterface>()

    fun addCallback(callback: EventListenerInterface) {
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: EventListenerInterface) {
        callbacks.remove(callback)
    }

    protected fun dispatchEvent(event: String) {
        callbacks.forEach { it.onStateChangeEvent(event) }
        stateHandler.dispatch(event)
    }

    fun <T : StateObservable> getSettingsModel(type: Class<T>): T = stateHandler.getStateModel(type)
}
