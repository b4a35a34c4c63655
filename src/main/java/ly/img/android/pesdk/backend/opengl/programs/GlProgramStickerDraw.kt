package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlCanvasTexture

/**
 * Draws a sticker texture through a colour matrix; the part outside the range rect takes the
 * outside colour. Set its uniforms after [use], on the GL thread.
 */
class GlProgramStickerDraw {
    /** When true the input texture may change from draw to draw; else the first one stays. */
    var isUseDynamicInput = false
    private var program = 0

    var uniformImage: GlCanvasTexture? = null
        set(value) {
            // Without dynamic input only the first texture is kept and later values are ignored,
            // but it is still bound again.
            if (isUseDynamicInput || field == null) field = value
            field?.bindTexture(GLES20.GL_TEXTURE0)
            // The sampler reads unit 0, where the texture was just bound.
            GLES20.glUniform1i(uniform("u_image"), 0)
        }

    /** An Android colour matrix (4x5, offsets 0 to 255), or null for none. */
    var androidColorMatrix: ColorMatrix? = null
        set(value) {
            field = value
            // Null draws with a new ColorMatrix, which is identity.
            val values = (value ?: ColorMatrix()).array
            // Copies the 4x4 part of the row-major 4x5 array into GL's column-major order: slot it
            // takes row it % 4, column it / 4.
            val matrix = FloatArray(16) { values[(it % 4) * 5 + it / 4] }
            GLES20.glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, matrix, 0)
            // The fifth column holds offsets on a 0..255 scale, while the shader works in 0..1, so
            // 255 becomes 1.
            GLES20.glUniform4f(uniform("u_colorOffset"), values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
        }

    var uniformOutsideLineColor = floatArrayOf(0f, 0f, 0f, 1f)
        set(value) {
            field = value
            GLES20.glUniform4fv(uniform("u_outsideLineColor"), 1, value, 0)
        }

    /** Width to height of the region, so the edge band is as wide on all sides. */
    var uniformOutsideLineAspect = 1f
        set(value) {
            field = value
            GLES20.glUniform1f(uniform("u_outsideLineAspect"), value)
        }

    /** The inside: centre and size, relative to the region. */
    fun setUniformOutsideRangeRect(x: Float, y: Float, sx: Float, sy: Float) {
        // With sx 0.5 the inside spans x ± 0.25 around the centre.
        GLES20.glUniform4f(uniform("u_outsideRange"), x, y, sx, sy)
    }

    fun use() {
        // Built on first use, so a GL context must be current at that point.
        if (program == 0) {
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
            GLES20.glLinkProgram(program)
        }
        GLES20.glUseProgram(program)
    }

    /**
     * Returns -1 for an attribute the program does not declare; this vertex shader has no
     * a_backgroundCoord.
     */
    fun attribute(name: String) = GLES20.glGetAttribLocation(program, name)

    private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    private companion object {
        /**
         * v_region turns clip coordinates back into region coordinates, 0 to 1 with y down, which
         * is the inverse of GlLayerRect.setShape.
         */
        const val VERTEX_SHADER = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
varying vec2 v_region;
void main() {
    gl_Position = a_position;
    v_texCoord = a_texCoord;
    v_region = vec2(a_position.x + 1.0, 1.0 - a_position.y) * 0.5;
}"""
        /**
         * The colour is unpremultiplied before the matrix and premultiplied after, and the max
         * avoids dividing by zero alpha. smoothstep over 0.002 softens the edge of the range, and
         * outside pixels take the outside colour scaled by alpha.
         */
        const val FRAGMENT_SHADER = """
precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec4 u_outsideLineColor;
uniform float u_outsideLineAspect;
uniform vec4 u_outsideRange;
varying vec2 v_texCoord;
varying vec2 v_region;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    vec4 straight = vec4(color.rgb / max(color.a, 0.0001), color.a);
    vec4 filtered = clamp(u_colorMatrix * straight + u_colorOffset, 0.0, 1.0);
    vec2 d = (abs(v_region - u_outsideRange.xy) - 0.5 * u_outsideRange.zw) * vec2(u_outsideLineAspect, 1.0);
    float outside = smoothstep(0.0, 0.002, max(d.x, d.y));
    vec4 inside = vec4(filtered.rgb * filtered.a, filtered.a);
    gl_FragColor = mix(inside, u_outsideLineColor * filtered.a, outside);
}"""
    }
}
