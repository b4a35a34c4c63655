package ly.img.android.pesdk.ui.layer

/**
 * A handle of the edit frame, at [worldX], [worldY] in image pixels.
 */
open class UIElement(val id: Int) {
    /**
     * Set only inside this module; code elsewhere reads a handle's position but never moves it.
     */
    var worldX = 0f
        internal set
    var worldY = 0f
        internal set
}

/**
 * A corner handle: it scales and turns the frame about its centre.
 */
class EdgeUIElement(id: Int) : UIElement(id)
