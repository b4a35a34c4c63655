package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool

/**
 * The touch events of one gesture surface, in screen pixels. The host feeds it each
 * [MotionEvent] through [update]; the positions at the last checkpoint are the gesture's start.
 */
class TransformedMotionEvent {
    val screenEvent = ScreenEvent()

    /** Down, or a pointer came or went: the start positions are taken anew. */
    var isCheckpoint = false
        private set

    /** Up or cancel. */
    var isRelease = false
        private set

    val pointerCount: Int
        get() = screenEvent.positions.size

    fun update(event: MotionEvent) {
        val action = event.actionMasked
        // ACTION_POINTER_UP still lists the lifted pointer. It is dropped here so that positions
        // hold only the fingers that stay down.
        val lifted = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        screenEvent.positions = (0 until event.pointerCount).filter { it != lifted }
                .map { floatArrayOf(event.getX(it), event.getY(it)) }
        // A fixed centre lasts for one event only. Each update clears it, so it must be set again
        // after every update.
        screenEvent.hasFixedCenter = false
        isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
        // A lifted pointer is a checkpoint too, so the fingers that stay down restart from where
        // they are instead of jumping.
        isCheckpoint = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || lifted >= 0
        if (isCheckpoint) screenEvent.startPositions = screenEvent.positions
    }

    /** True if the pointer, mapped through the inverse of [matrix], lies in [rect]. */
    fun isPositionHitting(index: Int, rect: RectF, matrix: Matrix): Boolean {
        val inverse = Matrix()
        // A matrix that cannot be inverted, such as one with zero scale, hits nothing.
        if (!matrix.invert(inverse)) return false
        // The position is copied so that mapPoints does not overwrite the stored pointer position.
        val point = screenEvent.getPosition(index).copyOf()
        inverse.mapPoints(point)
        return rect.contains(point[0], point[1])
    }

    class ScreenEvent {
        internal var positions = listOf<FloatArray>()
        internal var startPositions = listOf<FloatArray>()
        internal var hasFixedCenter = false
        private var fixedCenterX = 0f
        private var fixedCenterY = 0f

        fun getPosition(index: Int): FloatArray = positions[index]

        /** The next differences pivot on this point instead of a second finger. */
        fun setFixedCenterPoint(x: Float, y: Float) {
            fixedCenterX = x
            fixedCenterY = y
            hasFixedCenter = true
        }

        /** The difference from the last checkpoint to now. */
        fun obtainTransformDifference(): TransformDiff {
            val diff = TransformDiff.obtain()
            // A count that differs from the last checkpoint, or no pointers at all, returns the
            // diff as obtained: scale 1 and no move.
            if (positions.isEmpty() || startPositions.size != positions.size) return diff
            val start = startPositions[0]
            val now = positions[0]
            diff.moveX = now[0] - start[0]
            diff.moveY = now[1] - start[1]
            if (hasFixedCenter || positions.size > 1) {
                val startPivot = if (hasFixedCenter) floatArrayOf(fixedCenterX, fixedCenterY) else startPositions[1]
                // A fixed centre never moves, so only the first finger drives the scale and the
                // turn.
                val pivot = if (hasFixedCenter) startPivot else positions[1]
                if (hasFixedCenter) {
                    diff.centerX = fixedCenterX
                    diff.centerY = fixedCenterY
                }
                val startDistance = hypot(startPivot[0] - start[0], startPivot[1] - start[1])
                diff.distance = hypot(pivot[0] - now[0], pivot[1] - now[1])
                // If both start points coincide, the scale stays 1 instead of dividing by zero.
                diff.scale = if (startDistance > 0) diff.distance / startDistance else 1f
                val startAngle = atan2(start[1] - startPivot[1], start[0] - startPivot[0])
                val angle = atan2(now[1] - pivot[1], now[0] - pivot[0])
                // This wraps the turn into [-180, 180). For example, from 170 to -170 degrees
                // gives 20, not -340. Adding 540 keeps the operand of % positive.
                diff.angleDiff = ((Math.toDegrees((angle - startAngle).toDouble()) + 540) % 360 - 180).toFloat()
                if (!hasFixedCenter) {
                    // The centre moves by the mean of both fingers' moves: one finger at +10 and
                    // the other at 0 gives 5.
                    diff.xDiff = (now[0] + pivot[0] - start[0] - startPivot[0]) / 2
                    diff.yDiff = (now[1] + pivot[1] - start[1] - startPivot[1]) / 2
                }
            } else {
                diff.xDiff = diff.moveX
                diff.yDiff = diff.moveY
            }
            return diff
        }
    }

    /**
     * A gesture's change since its checkpoint: move of its centre, scale, turn in degrees and the
     * distance between the two fingers (or finger and fixed centre).
     */
    class TransformDiff : Recyclable {
        var xDiff = 0f
        var yDiff = 0f
        var scale = 1f
        var angleDiff = 0f
        var distance = 0f
        internal var moveX = 0f
        internal var moveY = 0f
        internal var centerX = 0f
        internal var centerY = 0f

        override fun recycle() = pool.recycle(this)

        companion object {
            // Scale goes back to 1, not 0, because the early return in obtainTransformDifference
            // hands out such a diff to mean no change.
            private val pool = RecyclerPool({ TransformDiff() }, {
                it.xDiff = 0f; it.yDiff = 0f; it.scale = 1f; it.angleDiff = 0f; it.distance = 0f
                it.moveX = 0f; it.moveY = 0f; it.centerX = 0f; it.centerY = 0f
            })

            @JvmStatic
            fun obtain() = pool.obtain()
        }
    }
}

/**
 * How far the first finger moved along the line from the fixed centre through (x, y), positive
 * outwards.
 */
fun TransformedMotionEvent.TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
    val dx = x - centerX
    val dy = y - centerY
    val length = hypot(dx, dy)
    // This projects the first finger's move onto the unit direction from the centre to (x, y).
    // With centre (0, 0), point (10, 0) and move (3, 4), the result is 3. A zero-length direction
    // gives 0.
    return if (length == 0f) 0f else (moveX * dx + moveY * dy) / length
}
