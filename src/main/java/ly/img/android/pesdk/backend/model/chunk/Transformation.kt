/*
 * Matrix instances pooled through RecyclerPool; obtain resets a reused one to identity, while
 * recycle leaves it as it is.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A recyclable [Matrix]; obtained as identity.
 */
class Transformation : Matrix(), Recyclable {

    override fun recycle() = pool.recycle(this)

    companion object {
        private val pool = RecyclerPool({ Transformation() }, { it.reset() })

        @JvmStatic
        fun obtain() = pool.obtain()
    }
}
