/*
 * Base of editor layers that draw with GL on ThreadUtils.worker and keep a UI-side copy of the
 * image-to-screen transformation. Attaching registers the layer for state events, copies the
 * current transformation and queues GL setup. Render only queues a preview draw once setup has
 * started, and a rebound context clears that flag and queues setup again. Each draw gets pooled
 * copies of the view rect and transformation, which go back to their pools after onDrawLayer
 * returns.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * A layer of the editor that draws with OpenGL on the worker and its UI on the main thread.
 */
abstract class GlLayer(val stateHandler: StateHandler) {
    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /** The image-to-screen transformation, kept from [showState]. */
    val imageToScreenUITransformation = Transformation()

    val uiDensity: Float
        get() = Resources.getSystem().displayMetrics.density

    var willDrawUi = false

    /**
     * Written on the worker and read by render on the calling thread, so it is volatile.
     */
    @Volatile
    private var isGlSetUp = false

    private val setupTask = object : ThreadUtils.ReplaceThreadRunnable("GlSetup" + System.identityHashCode(this)) {
        override fun run() {
            // Set before glSetup runs, so render calls made during setup already queue a draw.
            isGlSetUp = true
            glSetup()
        }
    }

    private val renderTask = object : ThreadUtils.ReplaceThreadRunnable("GlRender" + System.identityHashCode(this)) {
        override fun run() {
            // Copied on the worker when the draw starts, so changes to showState after the copy do
            // not reach this draw.
            val region = MultiRect.obtain().apply { set(showState.viewRect) }
            val transformation = Transformation.obtain().apply { set(showState.transformation) }
            onDrawLayer(Requested(region, transformation, true))
            region.recycle()
            transformation.recycle()
        }
    }

    open fun onWorldTransformationChanged(showState: EditorShowState) {
        imageToScreenUITransformation.set(showState.transformation)
    }

    open fun onAttachedToUI(stateHandler: StateHandler) {
        stateHandler.registerSettingsEventListener(this)
        // Takes the current transformation now, because the event only reports later changes.
        onWorldTransformationChanged(showState)
        ThreadUtils.worker.addTask(setupTask)
    }

    open fun onDetachedFromUI(stateHandler: StateHandler) {
        stateHandler.unregisterSettingsEventListener(this)
    }

    open fun onActivated() {}

    open fun onDeactivated() {}

    open fun onDrawUI(canvas: Canvas) {}

    /** The GL context was made anew: set GL up again. */
    open fun onRebound() {
        // Stops render from queueing draws until setup has run in the new context.
        isGlSetUp = false
        ThreadUtils.worker.addTask(setupTask)
    }

    /** Queues one preview draw on the worker, once GL is set up. */
    open fun render() {
        if (isGlSetUp) ThreadUtils.worker.addTask(renderTask)
    }

    abstract fun glSetup()

    abstract fun onDrawLayer(requested: Requested)

    abstract fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    abstract fun isRelativeToCrop(): Boolean
}
