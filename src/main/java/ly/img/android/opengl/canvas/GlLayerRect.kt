package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

/**
 * One quad: its corners in GL coordinates of a region, its texture coordinates, and the same
 * corners relative to a background rect.
 */
class GlLayerRect {
    private val position = buffer()
    /**
     * Same corner order as corners(): top-left, top-right, bottom-left, bottom-right, with v 0 at
     * the top.
     */
    private val texture = buffer().apply { put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)).position(0) }
    private val background = buffer()
    private var attributes = IntArray(0)

    /**
     * Four corners of two floats at four bytes each, direct and in native order as
     * glVertexAttribPointer needs.
     */
    private fun buffer(): FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Corner order fits a triangle strip: top-left, top-right, bottom-left, bottom-right.
     */
    private fun corners(rect: RectF, matrix: Matrix) = floatArrayOf(
            rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right, rect.bottom
    ).also { matrix.mapPoints(it) }

    /** The corners of [rect] through [matrix], in GL coordinates of [region]. */
    fun setShape(rect: RectF, matrix: Matrix, region: RectF) {
        val points = corners(rect, matrix)
        for (i in points.indices step 2) {
            // Region x maps to -1..1 and y is flipped, since GL's y runs up; in a region 0..100
            // tall, y 25 gives 0.5.
            points[i] = (points[i] - region.left) / region.width() * 2f - 1f
            points[i + 1] = 1f - (points[i + 1] - region.top) / region.height() * 2f
        }
        position.put(points).position(0)
    }

    /** The corners of [rect] through [matrix], relative to [background] (0 to 1 inside it). */
    fun setBackgroundTexture(rect: RectF, matrix: Matrix, background: RectF) {
        val points = corners(rect, matrix)
        for (i in points.indices step 2) {
            // No flip here, unlike setShape; in a background 0..100 wide, x 25 gives 0.25.
            points[i] = (points[i] - background.left) / background.width()
            points[i + 1] = (points[i + 1] - background.top) / background.height()
        }
        this.background.put(points).position(0)
    }

    fun enable(program: GlProgramStickerDraw) {
        program.use()
        // Looked up after use(), because the program is only linked on its first use.
        attributes = intArrayOf(program.attribute("a_position"), program.attribute("a_texCoord"), program.attribute("a_backgroundCoord"))
        // A program takes only the attributes it declares.
        listOf(position, texture, background).forEachIndexed { i, buffer ->
            if (attributes[i] >= 0) {
                GLES20.glEnableVertexAttribArray(attributes[i])
                GLES20.glVertexAttribPointer(attributes[i], 2, GLES20.GL_FLOAT, false, 0, buffer)
            }
        }
    }

    fun draw() {
        // Four vertices in strip order make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun disable() {
        // Disables only the attributes that enable could turn on.
        attributes.filter { it >= 0 }.forEach { GLES20.glDisableVertexAttribArray(it) }
    }
}
