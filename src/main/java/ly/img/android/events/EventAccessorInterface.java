package ly.img.android.events;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Delivers the events of a state handler to one registered object.
 */
public interface EventAccessorInterface {
    /**
     * target is the registered object; event is the name passed to dispatchEvent.
     */
    void onEvent(StateHandler stateHandler, Object target, String event);
}
