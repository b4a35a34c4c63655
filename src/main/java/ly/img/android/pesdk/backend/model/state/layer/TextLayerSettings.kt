package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The settings of one text layer. The position is relative to the image width and height; text
 * size and width are relative to its shorter side, and a negative width means "fit the text".
 */
class TextLayerSettings(stateHandler: StateHandler, config: TextStickerConfig) : StateObservable(stateHandler) {

    var stickerConfig: TextStickerConfig = config
        set(value) {
            field = value
            // Only this setter changes the config, so every change sends CONFIG.
            dispatchEvent("TextLayerSettings.CONFIG")
        }

    var stickerX = 0.5f
        private set
    var stickerY = 0.5f
        private set
    var stickerTextSize = 0.05f
        private set
    var stickerRotation = 0f
        private set
    /**
     * -1 means fit the text.
     */
    private var width = -1f
    var stickerWidth: Float
        get() = width
        set(value) {
            width = value
            // A width change alone sends BOUNDING_BOX, not POSITION.
            dispatchEvent("TextLayerSettings.BOUNDING_BOX")
        }

    private var hasPosition = false
    private var horizontalFlipped = false
    private var inEditMode = false
    private var colorMatrix: ColorMatrix? = null

    fun setPosition(x: Float, y: Float, rotation: Float, textSize: Float, width: Float) {
        stickerX = x
        stickerY = y
        stickerRotation = rotation
        stickerTextSize = textSize
        // Setting the width here sends POSITION only, not BOUNDING_BOX.
        this.width = width
        // hasInitialPosition stays false until the first setPosition.
        hasPosition = true
        // One event for all five values, sent after they are all set.
        dispatchEvent("TextLayerSettings.POSITION")
    }

    fun hasInitialPosition() = hasPosition

    fun isHorizontalFlipped() = horizontalFlipped

    /** Mirrors top to bottom: a horizontal flip plus a half turn. */
    fun flipVertical() {
        horizontalFlipped = !horizontalFlipped
        // 270 becomes 90; the Kotlin remainder keeps the sign, so -270 becomes -90.
        stickerRotation = (stickerRotation + 180f) % 360f
        dispatchEvent("TextLayerSettings.FLIP_VERTICAL")
    }

    fun isInEditMode() = inEditMode

    fun setInEditMode(editMode: Boolean) {
        inEditMode = editMode
        dispatchEvent("TextLayerSettings.EDIT_MODE")
    }

    fun getColorMatrix() = colorMatrix

    fun setColorMatrix(matrix: ColorMatrix?) {
        colorMatrix = matrix
        dispatchEvent("TextLayerSettings.COLOR_FILTER")
    }
}
