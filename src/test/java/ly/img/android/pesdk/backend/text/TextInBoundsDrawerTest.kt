/*
 * Checks TextInBoundsDrawer's line breaking at text size 1000; lines() divides the bounds height
 * by lineHeight to count lines.
 */
package ly.img.android.pesdk.backend.text

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextInBoundsDrawerTest {
    private val drawer = TextInBoundsDrawer().apply { paint.textSize = 1000f }

    private fun lines() = drawer.getRealBounds(MultiRect()).height / drawer.lineHeight

    @Test
    fun breaksAtSpacesAndLineBreaksAndFitsTheWidestLine() {
        drawer.setText("Hello world", false)
        val world = drawer.paint.measureText("world").toInt()
        // One pixel wider than the longer word, so "Hello world" breaks into two lines.
        drawer.setWidth(drawer.paint.measureText("Hello").toInt().coerceAtLeast(world) + 1)
        assertEquals(2f, lines(), 1e-4f)
        // Width 10 is narrower than both words, yet there are still two lines: words are not
        // split.
        drawer.setWidth(10)
        assertEquals("a longer word stands alone", 2f, lines(), 1e-4f)

        drawer.setText("Hello world\nHi", false)
        // With a large limit the fitted width is the widest line; with 300 it is the limit itself.
        assertEquals(drawer.paint.measureText("Hello world"), drawer.resetBoundsToFitSize(100000), 1e-3f)
        assertEquals(2f, lines(), 1e-4f)
        assertEquals(300f, drawer.resetBoundsToFitSize(300), 1e-4f)
    }
}
