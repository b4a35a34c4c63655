package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Lays text out at the paint's size in lines no wider than [setWidth], breaking at spaces and
 * line breaks, and draws it at the paint's alignment. [workerSafe] is a copy for the worker thread
 * that sees only the state given by [pushStateToWorker]. The worker also reads [getRealBounds], so
 * a layout and the changes that drop it do not interleave.
 */
class TextInBoundsDrawer {
    var paint = Paint()
        private set
    var text = ""
        private set
    private var width = 0f

    private var lines: List<String>? = null

    val lineHeight: Float
        get() = paint.fontSpacing

    @Synchronized
    fun setText(text: String, relayout: Boolean, paint: Paint = this.paint) {
        this.text = text
        this.paint = paint
        invalidate(relayout)
    }

    /** Drops the line layout; it is rebuilt now when [relayout], else on next use. */
    @Synchronized
    fun invalidate(relayout: Boolean) {
        // Layout happens under the lock, so the worker's getRealBounds never sees a half-built
        // list.
        lines = if (relayout) layout() else null
    }

    @Synchronized
    fun setWidth(width: Int) {
        this.width = width.toFloat()
        invalidate(false)
    }

    /** Sets the width to the widest unbroken line, but at most [maxWidth], and returns it. */
    @Synchronized
    fun resetBoundsToFitSize(maxWidth: Int): Float {
        // The widest paragraph, unbroken and capped: widths 120 and 80 with a max of 100 give 100.
        // Empty text measures 0.
        width = minOf(text.split('\n').maxOf { paint.measureText(it) }, maxWidth.toFloat())
        invalidate(false)
        return width
    }

    /** Sets [rect] to 0, 0, width, lines x lineHeight. */
    @Synchronized
    fun getRealBounds(rect: MultiRect): MultiRect {
        // Lays the text out again if the layout was dropped.
        rect.set(0f, 0f, width, currentLines().size * lineHeight)
        return rect
    }

    /**
     * Built lazily and cached until invalidated.
     */
    private fun currentLines() = lines ?: layout().also { lines = it }

    private fun layout(): List<String> {
        val result = ArrayList<String>()
        for (paragraph in text.split('\n')) {
            var line = ""
            for (word in paragraph.split(' ')) {
                // Consecutive spaces produce empty words, so extra spaces are kept.
                val candidate = if (line.isEmpty()) word else "$line $word"
                // A word wider than the width still gets its own line and is never split.
                if (line.isNotEmpty() && paint.measureText(candidate) > width) {
                    result.add(line)
                    line = word
                } else {
                    line = candidate
                }
            }
            // An empty paragraph still adds a line, so blank lines keep their height.
            result.add(line)
        }
        return result
    }

    private class State(val paint: Paint, val lines: List<String>, val width: Float, val lineHeight: Float)

    @Volatile
    private var pushed = State(Paint(), emptyList(), 0f, 0f)

    val workerSafe = WorkerSafe()

    /** Hands a copy of the current layout to [workerSafe]. */
    @Synchronized
    fun pushStateToWorker() {
        /**
         * The paint is copied, so later changes do not reach the worker. The lines list is only
         * ever replaced, never edited.
         */
        pushed = State(Paint(paint), currentLines(), width, lineHeight)
    }

    inner class WorkerSafe {
        /**
         * Starts with the state pushed when the drawer was made, which is an empty layout.
         */
        private var state = pushed

        val paint: Paint
            get() = state.paint

        /** Takes the last pushed state. */
        fun update(): WorkerSafe {
            // Reads the volatile once; the worker keeps that state until the next update.
            state = pushed
            return this
        }

        /** The text bounds grown by the layer's padding, a fifth of the line height. */
        fun getRealRectWithBounds(): MultiRect = state.let {
            MultiRect.obtain().apply {
                set(0f, 0f, it.width, it.lines.size * it.lineHeight)
                // 50 px lines give 10 px on each side.
                addMargin(it.lineHeight / 5)
            }
        }

        fun draw(canvas: Canvas) = state.let {
            // The anchor for the paint's alignment within the width.
            val x = when (it.paint.textAlign) {
                Paint.Align.CENTER -> it.width / 2
                Paint.Align.RIGHT -> it.width
                else -> 0f
            }
            // The baseline is the row top minus ascent, which is negative, so the first line's top
            // sits at y 0.
            it.lines.forEachIndexed { index, line ->
                canvas.drawText(line, x, index * it.lineHeight - it.paint.ascent(), it.paint)
            }
        }
    }
}
