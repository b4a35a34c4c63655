/*
 * Drives the text layer through Editor as an app would and prints the results instead of asserting
 * them: the first placement, the cache texture size, the placement after a drag in edit mode, and
 * two tap hit-tests. It then draws the edit UI into a 1000x800 bitmap and the text slice into a
 * bitmap of the texture's size, and saves both as PNG.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the text layer as an editor does and prints what comes back. The text comes from the
 * system property "text". Writes target/example-ui.png and target/example-slice.png.
 */
@RunWith(RobolectricTestRunner::class)
class TextGlLayerExample {
    @Test
    fun run() {
        val editor = Editor(System.getProperty("text") ?: "Hello text layer")
        val settings = editor.settings
        // Prints the five placement values from the settings, all relative except rotation.
        fun placement() = "x=%.3f y=%.3f width=%.3f textSize=%.3f rotation=%.1f".format(
                settings.stickerX, settings.stickerY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)

        println("placed:          " + placement())
        println("cache texture:   ${editor.texture.textureWidth}x${editor.texture.textureHeight}")
        settings.setInEditMode(true)
        // Starts on the text's screen centre and moves 100 by 60 screen pixels, which is 200 by
        // 120 image pixels at scale 0.5.
        editor.drag(editor.screenX, editor.screenY, editor.screenX + 100, editor.screenY + 60)
        editor.settle()
        println("after drag:      " + placement())
        // screenX and screenY are read after the drag, so this taps the moved centre, while (50,
        // 50) lies well away from it.
        println("tap on the text: " + editor.tap(editor.screenX, editor.screenY))
        println("tap beside it:   " + editor.tap(50f, 50f))

        val ui = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        Canvas(ui).apply {
            drawColor(Color.DKGRAY)
            editor.layer.onDrawUI(this)
        }
        // The bitmap matches the texture, and the whole source rect maps onto the whole bitmap.
        val slice = Bitmap.createBitmap(editor.texture.textureWidth, editor.texture.textureHeight, Bitmap.Config.ARGB_8888)
        val whole = RectF(0f, 0f, slice.width.toFloat(), slice.height.toFloat())
        editor.layer.drawStickerSlice(Canvas(slice), whole, whole)
        for ((name, bitmap) in listOf("ui" to ui, "slice" to slice)) {
            // A relative path; the target directory must already exist, since the output stream
            // does not create it.
            val file = File("target/example-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote:           $file")
        }
    }
}
