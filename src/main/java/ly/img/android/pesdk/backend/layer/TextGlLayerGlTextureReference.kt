package ly.img.android.pesdk.backend.layer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import ly.img.android.opengl.textures.GlCanvasTexture

// Bound mutable property reference to TextGlLayer.glTexture
internal class TextGlLayerGlTextureReference(receiver: TextGlLayer) : MutablePropertyReference0(receiver) {
    override val name: String
        get() = "glTexture"

    /**
     * JVM getter signature so reflection resolves this reference to the same accessor as a direct
     * reference to glTexture; it must change if the property's type or name changes.
     */
    override fun getSignature(): String = "getGlTexture()Lly/img/android/opengl/textures/GlCanvasTexture;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TextGlLayer::class.java)

    override fun get(): Any? {
        return (receiver as TextGlLayer).glTexture
    }

    /**
     * A null value throws, as the lateinit property cannot be cleared; a non-GlCanvasTexture value
     * throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as TextGlLayer).glTexture = value as GlCanvasTexture
    }
}
