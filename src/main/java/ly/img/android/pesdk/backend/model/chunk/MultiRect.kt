package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A recyclable [RectF].
 */
class MultiRect : RectF(), Recyclable {

    val width: Float
        get() = width()

    val height: Float
        get() = height()

    /** Width divided by height. */
    fun calculateAspect(): Float = width() / height()

    /** Grows each side by [margin]. */
    fun addMargin(margin: Float) {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    /** Scales every edge by [factor] about 0,0. */
    fun scaleSize(factor: Float) {
        set(left * factor, top * factor, right * factor, bottom * factor)
    }

    /**
     * The rect goes back to the pool and may be handed out again, emptied, so do not use it
     * afterwards.
     */
    override fun recycle() = pool.recycle(this)

    companion object {
        // Reset empties the rect, so every obtain starts at 0, 0, 0, 0.
        private val pool = RecyclerPool({ MultiRect() }, { it.setEmpty() })

        @JvmStatic
        fun obtain() = pool.obtain()

        // Recycled together with the mark.
        @JvmStatic
        fun obtainIn(mark: RecyclerMark) = obtain().setRecycler(mark)
    }
}
