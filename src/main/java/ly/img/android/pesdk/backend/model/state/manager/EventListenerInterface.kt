/*
 * Receives each event name that a StateObservable dispatches to its callbacks.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface EventListenerInterface {
    fun onStateChangeEvent(event: String)
}
