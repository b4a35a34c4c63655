package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * What a text layer shows and how.
 */
data class TextStickerConfig(
        val text: String,
        val align: Paint.Align = Paint.Align.CENTER,
        val typeface: Typeface? = Typeface.DEFAULT,
        val color: Int = Color.WHITE,
        val backgroundColor: Int = Color.TRANSPARENT
)
