package ly.img.android.pesdk.backend.layer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import ly.img.android.opengl.textures.GlCanvasTexture

// Bound mutable property reference to TextGlLayer.glTexture
internal class TextGlLayerGlTextureReference public constructor(receiver: TextGlLayer) : MutablePropertyReference0(receiver) {
    public override val name: kotlin.String
        get() = "glTexture"

    /**
     * JVM getter signature so reflection resolves this reference to the same accessor as a direct
     * reference to glTexture; it must change if the property's type or name changes.
     */
    public override fun getSignature(): kotlin.String = "getGlTexture()Lly/img/android/opengl/textures/GlCanvasTexture;"

    public override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(TextGlLayer::class.java)

    public override fun get(): kotlin.Any? {
        return (receiver as TextGlLayer).glTexture
    }

    /**
     * A null value throws, as the lateinit property cannot be cleared; a non-GlCanvasTexture value
     * throws ClassCastException.
     */
    public override fun set(value: kotlin.Any?) {
        (receiver as TextGlLayer).glTexture = value as GlCanvasTexture
    }
}
