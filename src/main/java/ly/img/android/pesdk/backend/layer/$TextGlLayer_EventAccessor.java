/*
 * Passes the show state's transformation event on to a TextGlLayer target, handing it the
 * handler's EditorShowState model.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Delivers the events that a {@link TextGlLayer} listens for.
 */
public class $TextGlLayer_EventAccessor implements EventAccessorInterface {
    @Override
    public void onEvent(StateHandler stateHandler, Object target, String event) {
        // The handler calls this for every event it dispatches, so all other event names are
        // dropped here.
        if ("EditorShowState.TRANSFORMATION".equals(event)) {
            ((TextGlLayer) target).onWorldTransformationChanged(stateHandler.getStateModel(EditorShowState.class));
        }
    }
}
