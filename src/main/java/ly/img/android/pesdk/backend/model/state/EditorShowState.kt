package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * How the editor shows the image: the view's size and the image-to-screen transformation.
 */
class EditorShowState(stateHandler: StateHandler) : StateObservable(stateHandler) {
    val transformation = Transformation()
    val viewRect = Rect()

    fun setTransformation(matrix: Matrix) {
        transformation.set(matrix)
        // The event goes out after the matrix is set, so listeners read the new value.
        dispatchEvent("EditorShowState.TRANSFORMATION")
    }

    fun setViewSize(width: Int, height: Int) {
        // A size change sends no event.
        viewRect.set(0, 0, width, height)
    }

    /** The crop area mapped by [transformation] and cut to the view, into [rect]. */
    fun getVisibleImageRegion(transformation: Matrix, rect: MultiRect): MultiRect {
        // mapRect gives the axis-aligned bounds of the mapped crop, which are larger than the crop
        // under rotation.
        transformation.mapRect(rect, getSettingsModel(TransformSettings::class.java).cropRect)
        // intersect leaves the rect unchanged when there is no overlap, so it is emptied here.
        if (!rect.intersect(viewRect.left.toFloat(), viewRect.top.toFloat(), viewRect.right.toFloat(), viewRect.bottom.toFloat())) {
            rect.setEmpty()
        }
        return rect
    }

    /**
     * The caller owns the returned rect and recycles it.
     */
    fun obtainVisibleImageRegion(): MultiRect = getVisibleImageRegion(transformation, MultiRect.obtain())
}
