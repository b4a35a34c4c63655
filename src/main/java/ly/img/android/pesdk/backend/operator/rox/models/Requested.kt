package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * One draw request: the region to draw, the image-to-region transformation, and whether it is
 * a preview or the final output.
 */
class Requested(val region: MultiRect, val transformation: Transformation, val isPreviewMode: Boolean)
