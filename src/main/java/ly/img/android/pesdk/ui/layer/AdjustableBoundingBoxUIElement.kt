/*
 * Keeps a sprite frame's centre, rotation and size in image pixels, and recomputes five handle
 * positions on each change. These are the four corners (top-left, top-right, bottom-right and
 * bottom-left of the unrotated frame) and then the middle of the right side. Drawing and touch
 * tests map those positions through worldTransformation at call time, so a new view transformation
 * needs no recompute.
 */
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.hypot
import ly.img.android.pesdk.utils.TransformedVector

/**
 * The frame around a sprite, placed in image pixels and drawn through [worldTransformation],
 * with a corner handle at each corner and a width handle in the middle of its right side.
 */
class AdjustableBoundingBoxUIElement {
    var worldTransformation: Matrix = Matrix()

    private var x = 0f
    private var y = 0f
    private var rotation = 0f
    private var width = 0f
    private var height = 0f

    /**
     * Index order matches the first four point pairs in updateElements.
     */
    private val corners = List(4) { EdgeUIElement(it) }
    private val adjustElement = UIElement(ELEMENT_ADJUST)
    /**
     * The width handle comes last, at index 4, the same value as ELEMENT_ADJUST.
     */
    private val elements = corners + adjustElement

    private val density = Resources.getSystem().displayMetrics.density
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
        updateElements()
    }

    fun setRotation(rotation: Float) {
        this.rotation = rotation
        updateElements()
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        updateElements()
    }

    private fun updateElements() {
        // Example: width 100, height 40, rotation 0 and position 200,300 give corners 150,280,
        // 250,280, 250,320 and 150,320, and the width handle at 250,300.
        val points = floatArrayOf(-width / 2, -height / 2, width / 2, -height / 2, width / 2, height / 2,
                -width / 2, height / 2, width / 2, 0f)
        // Rotates about the centre in degrees, then moves the frame to x, y.
        Matrix().apply { setRotate(rotation); postTranslate(x, y) }.mapPoints(points)
        elements.forEachIndexed { i, element ->
            element.worldX = points[i * 2]
            element.worldY = points[i * 2 + 1]
        }
    }

    private fun screenPosition(element: UIElement) =
            floatArrayOf(element.worldX, element.worldY).also { worldTransformation.mapPoints(it) }

    fun draw(canvas: Canvas) {
        val path = Path()
        // Joins the corners in order into one closed outline, which stays a quadrilateral under
        // rotation.
        corners.map(::screenPosition).forEachIndexed { i, p -> if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1]) }
        path.close()
        canvas.drawPath(path, framePaint)
        for (element in elements) {
            val p = screenPosition(element)
            handlePaint.color = if (element is EdgeUIElement) Color.WHITE else ADJUST_HANDLE_COLOR
            canvas.drawCircle(p[0], p[1], HANDLE_RADIUS_DP * density, handlePaint)
        }
    }

    /** The handle within touch reach of the screen position, the nearest one, or null. */
    fun getTouchedElement(screenPos: FloatArray): UIElement? = elements
            .map { it to screenPosition(it).let { p -> hypot(p[0] - screenPos[0], p[1] - screenPos[1]) } }
            .filter { it.second <= TOUCH_REACH_DP * density }
            .minByOrNull { it.second }?.first

    /** A vector whose transformation is [worldTransformation]. */
    fun obtainLocalToWorldTransformedVector(): TransformedVector = TransformedVector.obtain().apply {
        updateTransformation(worldTransformation, 1, 1)
    }

    companion object {
        const val ELEMENT_ADJUST = 4
        private const val HANDLE_RADIUS_DP = 8f
        /**
         * With density 2, a touch counts within 48 screen pixels of a handle, and the nearest such
         * handle wins.
         */
        private const val TOUCH_REACH_DP = 24f
        private val ADJUST_HANDLE_COLOR = Color.rgb(64, 160, 255)
    }
}
