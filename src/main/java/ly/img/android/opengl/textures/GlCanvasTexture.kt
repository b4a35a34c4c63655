package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils

/**
 * A GL texture filled from a Bitmap: draw into [lockCanvas], then [unlock] uploads it.
 * Call it on the GL thread.
 */
class GlCanvasTexture(width: Int, height: Int) {
    var textureWidth = width
        private set
    var textureHeight = height
        private set
    private var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private var filter = GLES20.GL_LINEAR
    private var wrap = GLES20.GL_CLAMP_TO_EDGE
    private var textureHandle = 0

    /** Sets the min and mag filter and the wrap mode of both axes. */
    fun setBehave(filter: Int, wrap: Int) {
        this.filter = filter
        this.wrap = wrap
    }

    fun setSize(width: Int, height: Int) {
        if (width == textureWidth && height == textureHeight) return
        textureWidth = width
        textureHeight = height
        // The bitmap is replaced only when the size changes, and its old content is lost, so draw
        // again before unlock.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The canvas wraps the current bitmap; after a setSize the canvas still draws into the old
     * bitmap, which unlock no longer uploads.
     */
    fun lockCanvas(): Canvas? = Canvas(bitmap)

    /** Uploads the bitmap into the texture. */
    fun unlock() {
        bindTexture(GLES20.GL_TEXTURE0)
        // Parameters are applied on every upload, so setBehave takes effect at the next unlock.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
        // Each upload also sizes the texture to the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    }

    /** Binds the texture to the given texture unit, making it first if needed. */
    fun bindTexture(unit: Int) {
        // GL never hands out 0 as a texture name, so 0 means not made yet.
        if (textureHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
        }
        GLES20.glActiveTexture(unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    }
}
