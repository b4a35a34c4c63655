package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.robolectric.Shadows.shadowOf

/**
 * Plays the editor's part for the example and the tests: a 2000x1600 image shown at half size
 * in a 1000x800 view, with one text layer attached.
 */
class Editor(text: String, val scale: Float = 0.5f) {
    val stateHandler = StateHandler()
    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)
    val settings: TextLayerSettings
    val layer: TextGlLayer
    val touch = TransformedMotionEvent()
    private val downTime = SystemClock.uptimeMillis()

    init {
        showState.setViewSize(1000, 800)
        stateHandler.getStateModel(TransformSettings::class.java).cropRect.set(0f, 0f, 2000f, 1600f)
        showState.setTransformation(Matrix().apply { setScale(scale, scale) })
        settings = TextLayerSettings(stateHandler, TextStickerConfig(text, backgroundColor = Color.rgb(30, 60, 140)))
        layer = TextGlLayer(stateHandler, settings)
        layer.onAttachedToUI(stateHandler)
        layer.setImageRect(Rect(0, 0, 2000, 1600))
        // Setup posts work to the main looper and the worker. Settling here lets the tests read
        // finished settings and the finished texture.
        settle()
    }

    val texture: GlCanvasTexture
        get() = TextGlLayerGlTextureReference(layer).get() as GlCanvasTexture

    /** The text centre on screen. */
    val screenX get() = settings.stickerX * 2000 * scale
    val screenY get() = settings.stickerY * 1600 * scale

    /** Runs the main looper and the worker until both are idle. */
    fun settle() {
        // Several rounds, because main-thread work can post worker tasks and worker tasks can post
        // back.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            val done = CountDownLatch(1)
            ThreadUtils.worker.addTask(object : ThreadUtils.ReplaceThreadRunnable("settle") {
                override fun run() = done.countDown()
            })
            // A timeout does not fail here; the next round simply goes on.
            done.await(10, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Feeds one touch event; [points] holds x, y of each pointer. */
    fun touch(action: Int, vararg points: Float) {
        val count = points.size / 2
        // Pointer ids follow the index order, so index 1 is the second finger.
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[it * 2]; y = points[it * 2 + 1] } }
        // Every event shares one downTime, as the pointers of one gesture do.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        touch.update(event)
        // update copies the coordinates into arrays, so the event can be recycled at once.
        event.recycle()
        layer.onMotionEvent(touch)
    }

    /** A drag of one finger from (x0, y0) to (x1, y1), then up. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        touch(MotionEvent.ACTION_MOVE, x1, y1)
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    /** A tap as the editor asks the layer about it. */
    fun tap(x: Float, y: Float): Boolean {
        // A fresh instance, so the tap leaves the gesture state in touch as it was.
        val tap = TransformedMotionEvent()
        val event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        tap.update(event)
        event.recycle()
        return layer.doRespondOnClick(tap)
    }
}
