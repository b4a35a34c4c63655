package ly.img.android.pesdk.kotlin_extension

/** This value, but at least [min]. */
fun Float.butMin(min: Float): Float = if (this < min) min else this
