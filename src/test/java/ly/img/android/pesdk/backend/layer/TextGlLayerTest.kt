/*
 * Checks TextGlLayer against a fresh Editor for each test: a 2000x1600 image at scale 0.5 in a
 * 1000x800 view, so screen (500, 400) is the image centre and one screen pixel is two image
 * pixels. RecordingGLES20 keeps static GL records, so draw counts are compared before and after.
 * Most tests change settings or feed touches, then call settle so the worker renders and the main
 * looper runs before the asserts.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_UP
import kotlin.math.cos
import kotlin.math.sin
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGLES20::class])
class TextGlLayerTest {
    private val editor = Editor("Hello text layer")
    private val settings = editor.settings
    private val layer = editor.layer
    /**
     * The font spacing at text size 1000; expected sizes scale it down, e.g. by 0.08 for an
     * 80-pixel text.
     */
    private val lineHeight = Paint().apply { textSize = 1000f }.fontSpacing

    /** Half the frame's size on screen, from the cache texture (sized in image pixels). */
    private val halfWidth = editor.texture.textureWidth * editor.scale / 2
    /**
     * Half extents in screen pixels, used to aim at the frame's edges and corners.
     */
    private val halfHeight = editor.texture.textureHeight * editor.scale / 2

    @Test
    fun newTextIsCentredInTheVisibleRegion() {
        assertTrue(settings.hasInitialPosition())
        assertEquals(0.5f, settings.stickerX, 1e-4f)
        assertEquals(0.5f, settings.stickerY, 1e-4f)
        // The width is relative to the 1600 short side, so 0.75 is 1200 pixels, and 0.05 is an
        // 80-pixel text.
        assertEquals(0.75f, settings.stickerWidth, 1e-4f)
        assertEquals(0.05f, settings.stickerTextSize, 1e-4f)
    }

    @Test
    fun cacheTextureFollowsThePixelBudgetWithinTheClampAndTolerance() {
        // The frame in image pixels: wrap width 15000 and one line, plus padding, at 80 / 1000.
        val width = (15000 + 2 * lineHeight / 5) * 0.08f
        // 15000 is the 1200-pixel wrap width at size 1000 (1200 / 0.08); the height is one line
        // plus a fifth of a line above and below.
        val height = (lineHeight + 2 * lineHeight / 5) * 0.08f
        // 1.5 pixels of tolerance allows for rounding to whole texture pixels.
        assertEquals(width, editor.texture.textureWidth.toFloat(), 1.5f)
        assertEquals(height, editor.texture.textureHeight.toFloat(), 1.5f)
        val before = editor.texture.textureWidth

        // Text size and width both grow by 0.4 percent, too little for a new texture.
        settings.setPosition(0.5f, 0.5f, 0f, 0.0502f, 0.753f)
        editor.settle()
        assertEquals("a change within the tolerance keeps the texture", before, editor.texture.textureWidth)

        // An 800-pixel text with a 12000-pixel wrap width asks for far more than 2048, so the
        // width is clamped and the height keeps the aspect ratio found earlier.
        settings.setPosition(0.5f, 0.5f, 0f, 0.5f, 7.5f)
        editor.settle()
        assertEquals(2048, editor.texture.textureWidth)
        assertEquals(Math.round(2048 * height / width), editor.texture.textureHeight)
    }

    @Test
    fun drawsTheTextQuadForPreviewAndFinalOutput() {
        val draws = RecordingGLES20.draws
        layer.render()
        editor.settle()
        assertTrue(RecordingGLES20.draws > draws)

        // After clearing, index 0 is the first vertex array of this draw.
        RecordingGLES20.pointers.clear()
        val region = MultiRect().apply { set(0f, 0f, 2000f, 1600f) }
        layer.onDrawLayer(Requested(region, Transformation(), false))
        val quad = RecordingGLES20.pointers[0]
        // Half the texture width over half the 2000-pixel region gives the x of the first corner,
        // -w/2000, with y up at +h/1600; floats 6 and 7 hold the opposite corner.
        assertEquals(-editor.texture.textureWidth / 2000f, quad[0], 0.01f)
        assertEquals(editor.texture.textureHeight / 1600f, quad[1], 0.01f)
        assertEquals(-quad[0], quad[6], 1e-4f)
        assertEquals(-quad[1], quad[7], 1e-4f)
    }

    @Test
    fun editModeDrawsFrameHandlesAndGuides() {
        val bitmap = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        layer.onDrawUI(Canvas(bitmap))
        // The middle of the right edge, where the width handle is drawn in edit mode.
        assertEquals("nothing outside edit mode", 0, bitmap.getPixel(500 + halfWidth.toInt(), 400))

        settings.setInEditMode(true)
        layer.onDrawUI(Canvas(bitmap))
        assertNotEquals("handle", 0, bitmap.getPixel(500 + halfWidth.toInt(), 400))
        assertNotEquals("frame", 0, bitmap.getPixel(500 + halfWidth.toInt(), 400 - halfHeight.toInt()))
        // A pixel on the vertical centre line near the top, drawn while the text sits at x = 0.5.
        assertNotEquals("centre guide", 0, bitmap.getPixel(500, 50))

        // A 50-pixel move takes the centre off x = 500; the bitmap is cleared so old pixels don't
        // stay.
        editor.drag(500f, 400f, 550f, 400f)
        bitmap.eraseColor(0)
        layer.onDrawUI(Canvas(bitmap))
        assertEquals("no guide off the centre", 0, bitmap.getPixel(500, 50))
    }

    @Test
    fun dragMovesAndSnapsToTheCentreLine() {
        settings.setInEditMode(true)
        // The 5-pixel sideways move snaps back to the centre, while the 60 screen pixels become
        // 120 image pixels, 0.075 of 1600.
        editor.drag(500f, 400f, 505f, 460f)
        assertEquals("snapped", 0.5f, settings.stickerX, 1e-4f)
        assertEquals(0.5f + 60 / 0.5f / 1600, settings.stickerY, 1e-4f)

        // 50 screen pixels are 100 image pixels, 0.05 of 2000, and too far to snap.
        editor.drag(500f, 400f, 550f, 400f)
        assertEquals(0.5f + 50 / 0.5f / 2000, settings.stickerX, 1e-4f)
    }

    @Test
    fun twoFingersOrACornerScaleAndTurnWithRotationSnapping() {
        settings.setInEditMode(true)
        val angle = Math.toRadians(43.0)
        val dx = (100 * cos(angle)).toFloat()
        val dy = (100 * sin(angle)).toFloat()
        // The fingers start 100 pixels apart and end 200 apart at 43 degrees around the same
        // midpoint, so the text size doubles to 0.1, the centre stays and the angle snaps to 45.
        editor.touch(ACTION_DOWN, 450f, 400f)
        editor.touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 450f, 400f, 550f, 400f)
        editor.touch(ACTION_MOVE, 500 - dx, 400 - dy, 500 + dx, 400 + dy)
        editor.touch(ACTION_UP, 500 - dx, 400 - dy)
        assertEquals("43 degrees snap to 45", 45f, settings.stickerRotation, 1e-3f)
        assertEquals(0.1f, settings.stickerTextSize, 1e-4f)
        assertEquals(0.5f, settings.stickerX, 1e-4f)

        settings.setPosition(0.5f, 0.5f, 0f, 0.05f, 0.75f)
        // The corner moves from (halfWidth, -halfHeight) to 1.5 times that offset from the centre,
        // at the same angle, so the text size becomes 0.05 × 1.5 = 0.075.
        editor.drag(500 + halfWidth, 400 - halfHeight, 500 + 1.5f * halfWidth, 400 - 1.5f * halfHeight)
        assertEquals("corner scales about the centre", 0.075f, settings.stickerTextSize, 1e-4f)
        assertEquals(0.5f, settings.stickerX, 1e-4f)
    }

    @Test
    fun widthHandleChangesTheWrapWidthNeverBelowOneLine() {
        settings.setInEditMode(true)
        // The frame keeps its centre, so both sides move: 50 screen pixels become 100 wider, 200
        // image pixels, 0.125 of 1600.
        editor.drag(500 + halfWidth, 400f, 550 + halfWidth, 400f)
        assertEquals("twice the move, 100 screen pixels", 0.75f + 100 / 0.5f / 1600, settings.stickerWidth, 1e-4f)
        assertEquals(0.05f, settings.stickerTextSize, 1e-4f)

        // Dragging far past the centre would give a negative width; it stops at one line height at
        // text size 0.05.
        editor.drag(550 + halfWidth, 400f, 0f, 400f)
        assertEquals(lineHeight / 1000 * 0.05f, settings.stickerWidth, 1e-4f)
    }

    @Test
    fun tapHitsTheTurnedTextOnly() {
        assertTrue(editor.tap(500f, 400f))
        // Twice the half height below the centre lies outside the unturned frame.
        assertFalse(editor.tap(500f, 400f + 2 * halfHeight))
        // Same placement as the default but turned 90 degrees, so the long side runs up and down.
        settings.setPosition(0.5f, 0.5f, 90f, 0.05f, 0.75f)
        assertTrue(editor.tap(500f, 400f + 2 * halfHeight))
        assertFalse(editor.tap(500f + 2 * halfHeight, 400f))
    }

    @Test
    fun sliceDrawsTheTextAndSkipsRegionsUnderOnePixel() {
        val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        val whole = RectF(0f, 0f, 400f, 40f)
        // A destination half a pixel wide draws nothing, so the corner stays transparent.
        layer.drawStickerSlice(Canvas(bitmap), RectF(0f, 0f, 0.5f, 40f), whole)
        assertEquals(0, bitmap.getPixel(1, 1))

        layer.drawStickerSlice(Canvas(bitmap), whole, whole)
        assertEquals(Color.rgb(30, 60, 140), bitmap.getPixel(1, 1))
        val pixels = IntArray(400 * 40).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 40) }
        // The background has red 30, so only text pixels can have red above 200.
        assertTrue("text pixels", pixels.any { Color.red(it) > 200 })
    }

    @Test
    fun settingsEventsRenderAgainUntilDetached() {
        // Each change must lead to at least one more GL draw once settled.
        val renders = listOf<() -> Unit>(
                { settings.stickerWidth = 0.5f },
                { settings.setColorMatrix(ColorMatrix()) },
                { settings.flipVertical() },
                { settings.setPosition(0.4f, 0.5f, 0f, 0.05f, 0.5f) })
        for (change in renders) {
            val draws = RecordingGLES20.draws
            change()
            editor.settle()
            assertTrue(RecordingGLES20.draws > draws)
        }

        val width = editor.texture.textureWidth
        // The much shorter text gets a new fitted width and a smaller texture.
        settings.stickerConfig = TextStickerConfig("Hi")
        editor.settle()
        assertTrue("refit to the new text", settings.stickerWidth < 0.1f)
        assertTrue(editor.texture.textureWidth < width)

        // After detaching, the width fitted to "Hi" is expected to stay, as the layer no longer
        // handles the change.
        layer.onDetachedFromUI(editor.stateHandler)
        settings.stickerConfig = TextStickerConfig("Hello again, a longer text")
        editor.settle()
        assertTrue(settings.stickerWidth < 0.1f)
    }

    @Test
    fun newWorldTransformationReachesTheLayerThroughTheAccessorMap() {
        // The matrix set on the show state reaches the layer; after detaching, a later identity
        // matrix does not.
        val matrix = Matrix().apply { setScale(0.25f, 0.25f) }
        editor.showState.setTransformation(matrix)
        assertEquals(matrix, layer.imageToScreenUITransformation)

        layer.onDetachedFromUI(editor.stateHandler)
        editor.showState.setTransformation(Matrix())
        assertEquals(matrix, layer.imageToScreenUITransformation)
    }

    @Test
    fun reboundMakesANewTextureAndRendersItAgain() {
        // onRebound gives a new texture object of the same size.
        val old = editor.texture
        layer.onRebound()
        editor.settle()
        assertNotSame(old, editor.texture)
        assertEquals(old.textureWidth, editor.texture.textureWidth)
        assertEquals(old.textureHeight, editor.texture.textureHeight)
    }

    @Test
    fun textureReferenceReadsAndReplacesTheTexture() {
        // The reference reads and writes the layer's glTexture; setting null throws.
        val reference = TextGlLayerGlTextureReference(layer)
        assertSame(layer.glTexture, reference.get())
        val texture = GlCanvasTexture(2, 2)
        reference.set(texture)
        assertSame(texture, layer.glTexture)
        assertThrows(NullPointerException::class.java) { reference.set(null) }
    }
}
