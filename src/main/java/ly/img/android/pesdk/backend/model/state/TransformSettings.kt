package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The crop of the image, in image pixels, set by the editor.
 */
class TransformSettings(stateHandler: StateHandler) : StateObservable(stateHandler) {
    val cropRect = RectF()
    /**
     * A public var, so changing it sends no event.
     */
    var horizontalFlipped = false

    fun isHorizontalFlipped() = horizontalFlipped

    /** The crop rect mapped by [transformation], in a new rect. */
    fun obtainFitRect(transformation: Matrix): MultiRect = MultiRect.obtain().also {
        // Axis-aligned bounds of the mapped crop; the caller recycles the new rect.
        transformation.mapRect(it, cropRect)
    }
}
