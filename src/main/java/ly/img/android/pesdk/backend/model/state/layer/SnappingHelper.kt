package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Snaps a dragged sprite, in screen pixels: its centre to the centre lines of the visible region
 * and its edges to lines inset by [snapPadding] of the region, within [snapRangeInDp]; its rotation
 * to [rotationSnapPoints] (sorted, 0 to 360) within the angle the range makes at the given distance.
 */
class SnappingHelper(snapRangeInDp: Float, private val snapPadding: Float, private val rotationSnapPoints: FloatArray) {
    private val density = Resources.getSystem().displayMetrics.density
    /**
     * Range in screen pixels: 8 dp at density 2 is 16 px.
     */
    private val snapRange = snapRangeInDp * density
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.rgb(255, 64, 200)
    }

    /** The shift the last "from" call of each axis applied. */
    var appliedOffsetX = 0f
        private set
    var appliedOffsetY = 0f
        private set

    /** Positions are snapped on the way back only, so they enter the snap system as they are. */
    fun mapXToSnapSystem(x: Float, region: RectF, sprite: RectF) = x

    fun mapYToSnapSystem(y: Float, region: RectF, sprite: RectF) = y

    /** The rotation in the system of the snap points, 0 to 360. */
    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = (rotation % 360f + 360f) % 360f

    /**
     * Records the shift the snap applied, which is 0 when nothing is in range.
     */
    fun mapXFromSnapSystem(x: Float, region: RectF, sprite: RectF): Float =
            snap(x, region.left, region.right, sprite.width()).also { appliedOffsetX = it - x }

    fun mapYFromSnapSystem(y: Float, region: RectF, sprite: RectF): Float =
            snap(y, region.top, region.bottom, sprite.height()).also { appliedOffsetY = it - y }

    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, snap: Boolean): Float {
        // Normalised first, so -90 becomes 270.
        val angle = mapRotationToSnapSystem(rotation, distance)
        if (!snap) return angle
        // The range as the angle it spans at this distance: 16 px at 160 px is about 5.7 degrees,
        // and at distance 0 it is 90 degrees.
        val range = Math.toDegrees(atan2(snapRange, distance).toDouble()).toFloat()
        // Raw differences are compared, so 0 and 360 count as separate points; 359 is near 360 but
        // not near 0.
        return rotationSnapPoints.filter { abs(it - angle) <= range }.minByOrNull { abs(it - angle) } ?: angle
    }

    fun reset() {
        appliedOffsetX = 0f
        appliedOffsetY = 0f
    }

    /** The centre line and the two inset lines of one axis. */
    private fun guides(start: Float, end: Float) = (end - start).let { floatArrayOf((start + end) / 2, start + it * snapPadding, end - it * snapPadding) }

    /** The sprite centre that puts its centre or an edge on the nearest guide in range, or [center]. */
    private fun snap(center: Float, start: Float, end: Float, size: Float): Float {
        // With snapPadding 0.1 and a region from 0 to 1000, the guides are at 500, 100 and 900.
        val guides = guides(start, end)
        // Centre on the centre line, left edge on the first inset, right edge on the second; a
        // sprite 200 wide gives centres 500, 200 and 800. The nearest in range wins.
        return floatArrayOf(guides[0], guides[1] + size / 2, guides[2] - size / 2)
                .filter { abs(it - center) <= snapRange }.minByOrNull { abs(it - center) } ?: center
    }

    /** Draws a line for each guide the sprite sits on. */
    fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, bounds: RectF, rotatedBounds: RectF, region: RectF) {
        // A line is drawn only within 0.5 px of a guide, which in practice means after a snap.
        val x = guides(region.left, region.right)
        val y = guides(region.top, region.bottom)
        // Values pair with guides by index: centre with the centre line, left edge with the first
        // inset, right edge with the second.
        floatArrayOf(vector.destinationPositionX, rotatedBounds.left, rotatedBounds.right).forEachIndexed { i, value ->
            if (abs(value - x[i]) < GUIDE_TOLERANCE) canvas.drawLine(x[i], region.top, x[i], region.bottom, guidePaint)
        }
        floatArrayOf(vector.destinationPositionY, rotatedBounds.top, rotatedBounds.bottom).forEachIndexed { i, value ->
            if (abs(value - y[i]) < GUIDE_TOLERANCE) canvas.drawLine(region.left, y[i], region.right, y[i], guidePaint)
        }
    }

    private companion object {
        const val GUIDE_TOLERANCE = 0.5f
    }
}
