/*
 * Keeps one element's position, size and rotation in image pixels and converts them to and from a
 * second system given by a Matrix. updateTransformation stores that matrix, its inverse, one scale
 * and one angle taken from it. Sizes convert by multiplying or dividing by the scale, rotations by
 * adding or subtracting the angle, and positions by mapping through the matrix or its inverse.
 * Relative values divide by the image width, height or shorter side, so updateTransformation comes
 * first for the image size to count. Instances come from a pool through obtain.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import kotlin.math.atan2
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool

/**
 * One position, size and rotation seen in two systems: source (image pixels) and destination
 * (through a transformation, e.g. screen pixels). Relative source values give the position
 * relative to the image width and height, and lengths relative to its shorter side.
 */
class TransformedVector : Recyclable {
    private val transformation = Matrix()
    /**
     * Maps destination positions back to source in setDestinationPosition.
     */
    private val inverse = Matrix()
    /**
     * Scratch array that mapPoint overwrites and returns, so each caller reads its component
     * before the next mapping.
     */
    private val point = FloatArray(2)
    /**
     * mapRadius(1f) of the matrix; a setScale(0.5, 0.5) matrix gives 0.5, so 1200 source pixels
     * show as 600.
     */
    private var scale = 1f
    /**
     * For a matrix that rotates by t and scales by s, MSCALE_X is s·cos t and MSKEW_Y is s·sin t,
     * so atan2 gives t; identity gives 0.
     */
    private var angle = 0f
    /**
     * Both start at 1, so relative values equal absolute ones until updateTransformation runs.
     */
    private var imageWidth = 1f
    private var imageHeight = 1f
    /**
     * For a 2000x1600 image this is 1600, so a relative width of 0.75 is 1200 pixels.
     */
    private val shortSide: Float
        get() = min(imageWidth, imageHeight)

    var sourcePositionX = 0f
    var sourcePositionY = 0f
    var sourceWidth = 0f
    var sourceHeight = 0f
    var sourceRadius = 0f
    var sourceRotation = 0f

    /** Sets the transformation from source to destination (identity when null) and the image size. */
    fun updateTransformation(t: Matrix?, imageWidth: Int, imageHeight: Int) {
        transformation.set(t)
        transformation.invert(inverse)
        scale = transformation.mapRadius(1f)
        val values = FloatArray(9).also { transformation.getValues(it) }
        angle = Math.toDegrees(atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]).toDouble()).toFloat()
        this.imageWidth = imageWidth.toFloat()
        this.imageHeight = imageHeight.toFloat()
    }

    fun setRelativeSource(x: Float, y: Float, width: Float, height: Float, rotation: Float) {
        // With 2000x1600, (0.5, 0.5, 0.75, 0.05) gives position (1000, 800), width 1200 and height
        // 80; the radius is left as it was.
        sourcePositionX = x * imageWidth
        sourcePositionY = y * imageHeight
        sourceWidth = width * shortSide
        sourceHeight = height * shortSide
        sourceRotation = rotation
    }

    /**
     * Moves only the position; sizes and rotation stay.
     */
    fun setSource(x: Float, y: Float) {
        sourcePositionX = x
        sourcePositionY = y
    }

    private fun mapPoint(matrix: Matrix, x: Float, y: Float): FloatArray {
        point[0] = x
        point[1] = y
        matrix.mapPoints(point)
        return point
    }

    /**
     * Each getter maps the whole point again, since the shared array holds one result at a time.
     */
    val destinationPositionX: Float
        get() = mapPoint(transformation, sourcePositionX, sourcePositionY)[0]
    val destinationPositionY: Float
        get() = mapPoint(transformation, sourcePositionX, sourcePositionY)[1]

    /**
     * At scale 0.5, setting 600 here stores a source width of 1200.
     */
    var destinationWidth: Float
        get() = sourceWidth * scale
        set(value) { sourceWidth = value / scale }
    var destinationHeight: Float
        get() = sourceHeight * scale
        set(value) { sourceHeight = value / scale }
    var destinationRadius: Float
        get() = sourceRadius * scale
        set(value) { sourceRadius = value / scale }
    var destinationRotation: Float
        get() = sourceRotation + angle
        set(value) { sourceRotation = value - angle }

    /**
     * The mapped values are read from the shared array right after mapping.
     */
    fun setDestinationPosition(x: Float, y: Float) {
        mapPoint(inverse, x, y)
        sourcePositionX = point[0]
        sourcePositionY = point[1]
    }

    /**
     * Goes through destination and back, so at scale 0.5 a screen offset of (100, 60) moves the
     * source by (200, 120).
     */
    fun setDestinationPositionOffset(dx: Float, dy: Float) {
        setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)
    }

    /**
     * The default arguments take the current destination sizes and rotation, so passing only x and
     * y keeps them.
     */
    fun setDestination(x: Float, y: Float, width: Float = destinationWidth, height: Float = destinationHeight, rotation: Float = destinationRotation) {
        setDestinationPosition(x, y)
        destinationWidth = width
        destinationHeight = height
        destinationRotation = rotation
    }

    /**
     * These getters undo setRelativeSource: 1200 over a short side of 1600 gives 0.75 again.
     */
    val relativeSourcePositionX: Float
        get() = sourcePositionX / imageWidth
    val relativeSourcePositionY: Float
        get() = sourcePositionY / imageHeight
    val relativeSourceWidthShortSide: Float
        get() = sourceWidth / shortSide
    val relativeSourceHeightShortSide: Float
        get() = sourceHeight / shortSide
    var relativeSourceRadiusShortSide: Float
        get() = sourceRadius / shortSide
        set(value) { sourceRadius = value * shortSide }

    override fun recycle() = pool.recycle(this)

    companion object {
        // Puts back an identity matrix and a 1x1 image, then zeroes the source values; the radius
        // needs its own line because setRelativeSource leaves it alone.
        private val pool = RecyclerPool({ TransformedVector() }, {
            it.updateTransformation(null, 1, 1)
            it.setRelativeSource(0f, 0f, 0f, 0f, 0f)
            it.sourceRadius = 0f
        })

        @JvmStatic
        fun obtain() = pool.obtain()
    }
}
