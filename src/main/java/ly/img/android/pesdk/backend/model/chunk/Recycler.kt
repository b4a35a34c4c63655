package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that goes back to its pool when it is no longer used.
 */
interface Recyclable {
    fun recycle()
}

/**
 * A small thread-safe pool. [obtain] hands out a recycled instance, reset, or a new one.
 */
class RecyclerPool<T : Any>(private val create: () -> T, private val reset: (T) -> Unit) {
    private val free = ArrayList<T>()

    /**
     * Reset runs outside the lock, on an instance no other caller can hold.
     */
    fun obtain(): T = synchronized(free) { free.removeLastOrNull() }?.also(reset) ?: create()

    fun recycle(item: T) {
        // Beyond 64 free items the extra ones are dropped and left to the garbage collector.
        synchronized(free) { if (free.size < MAX_POOL_SIZE) free.add(item) }
    }

    private companion object {
        const val MAX_POOL_SIZE = 64
    }
}

/**
 * Adds this object to the mark, so it is recycled with it.
 */
fun <T : Recyclable> T.setRecycler(mark: RecyclerMark): T {
    // The mark recycles the item; recycling it separately as well would put it in its pool twice.
    mark.add(this)
    return this
}

/**
 * Collects objects and recycles them all at once.
 */
class RecyclerMark private constructor() : Recyclable {
    private val items = ArrayList<Recyclable>()

    fun add(item: Recyclable) {
        items.add(item)
    }

    /**
     * Each item goes back to its own pool before the mark returns to its pool.
     */
    override fun recycle() {
        items.forEach { it.recycle() }
        items.clear()
        pool.recycle(this)
    }

    companion object {
        private val pool = RecyclerPool({ RecyclerMark() }, { it.items.clear() })

        @JvmStatic
        fun obtain() = pool.obtain()
    }
}
