/*
 * Renders a text sticker as an OpenGL layer. A TextInBoundsDrawer lays out the text at a fixed
 * text size of 1000 units; a worker task draws it into a canvas-backed texture sized to the
 * sprite's pixel area; a sticker shader then draws that texture at the position, size, rotation
 * and flip stored in TextLayerSettings. Settings events pass through refresh, which updates the
 * drawer's line width or fit and then calls loadBitmapCache, which queues the texture task only
 * when the needed pixel count differs enough from the cached one. A refresh that arrives while the
 * texture is loading is held back and replayed on the main thread after the task finishes. In edit
 * mode, touch gestures move, scale, rotate or widen the text with snapping, and onDrawUI draws
 * snapping guides and an adjustable bounding box.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Layer for one text sticker. Its geometry comes from the given settings, and it listens to their
 * events once it is attached to the UI.
 */
@SuppressLint("ViewConstructor")
class TextGlLayer(stateHandler: StateHandler, private val settings: TextLayerSettings) : GlLayer(stateHandler), EventListenerInterface {


    /**
     * This task renders the text into the cache texture.
     */
    private inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        /**
         * Config captured at the start of each run, so one texture generation always draws a
         * single consistent config even if the settings change meanwhile.
         */
        internal var textConfig: TextStickerConfig? = null

        private val lock = ReentrantLock()

        /**
         * Worker entry point. onPostExecute is called on success and also after any exception, so
         * isCacheLoading is always cleared and a deferred refresh can still run.
         */
        @WorkerThread
        @Synchronized
        override fun run() {
            lock.lock()
            try {
                textConfig = settings.stickerConfig
                generateTexture()
                onPostExecute()

            } catch (ignored: Exception) {
                onPostExecute()
            }

            lock.unlock()

        }


        /**
         * Computes a texture size whose pixel count is about loadCachePixelSize and whose aspect
         * ratio matches the text bounds, then draws the text into it. Example with 1,000,000
         * pixels: aspect 4 gives 2000 x 500. Aspect 9 gives a width of 3000, which is capped to
         * 2048, and the height becomes round(2048 / 9) = 228.
         */
        private fun generateTexture() {
            val loadMaxSize = Math.round(loadCachePixelSize * memoryScaleDown).toDouble()

            assert(textConfig != null)
            // The worker-safe copy of the drawer holds the state pushed by pushStateToWorker, so
            // layout changes on the main thread do not affect this drawing.
            val workerSafeTextDrawer = textInBoundsDrawer.workerSafe.update()

            val realBounds = workerSafeTextDrawer.getRealRectWithBounds()

            val aspect = realBounds.calculateAspect()

            var newTextureWidth = Math.max(sqrt(loadMaxSize * aspect).toInt(), 1)
            var newTextureHeight = Math.max(sqrt(loadMaxSize / aspect).toInt(), 1)
            if (newTextureWidth > MAXIMUM_TEXTURE_SIZE) {
                newTextureWidth = MAXIMUM_TEXTURE_SIZE
                newTextureHeight = Math.round(newTextureWidth / aspect)
            }
            if (newTextureHeight > MAXIMUM_TEXTURE_SIZE) {
                newTextureHeight = MAXIMUM_TEXTURE_SIZE
                newTextureWidth = Math.round(newTextureHeight * aspect)
            }
            // A degenerate aspect can still produce a zero side after capping. In that case the
            // old texture is kept and isInitialTextureRendered stays unchanged.
            if (newTextureWidth < 1 || newTextureHeight < 1)
                return

            glTexture.setSize(newTextureWidth, newTextureHeight)

            try {
                // If no canvas can be locked, the method returns here. The finally block still
                // unlocks the texture, but the bounds are not recycled and the texture is not
                // marked as rendered.
                val canvas = glTexture.lockCanvas() ?: return
                // Clears the previous contents, because the texture is reused across renders and
                // the text bounds can shrink.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                val matrix = Matrix()

                // Maps drawer units onto texture pixels, so the whole text rectangle fills the
                // texture exactly.
                matrix.setScale(newTextureWidth / realBounds.width(),
                        newTextureHeight / realBounds.height())

                canvas.matrix = matrix

                drawTextToCanvas(canvas, textConfig!!, workerSafeTextDrawer)
            } finally {
                glTexture.unlock()
            }

            realBounds.recycle()
            // Stops the invalidateCache and loadCacheTask runnables from re-posting themselves.
            isInitialTextureRendered = true
        }

        /**
         * Clears the loading flag before posting, so a deferred refresh run by
         * setImageDimensionTask can start a new load instead of being deferred again.
         */
        internal fun onPostExecute() {
            isCacheLoading = false
            ThreadUtils.postToMainThread(setImageDimensionTask)
            render()
        }
    }

    /**
     * Main thread task that runs after the cache texture was generated. It calls [setImageDimensions]
     * and a [refresh] that was requested while the cache was loading.
     */
    private val setImageDimensionTask = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            setImageDimensions()
            if (wantRefresh) {
                wantRefresh = false
                refresh()
            }
        }
    }

    /**
     * identityHashCode makes the ID distinct per layer instance, so the render tasks of different
     * text layers are kept apart.
     */
    private val renderTaskID = "TextRenderer" + System.identityHashCode(this)


    private val paint = Paint()
    private val transformationSettings: TransformSettings = settings.getSettingsModel(TransformSettings::class.java)

    /**
     * Scale factor applied to loadCachePixelSize in generateTexture. At 1 the texture pixel count
     * equals the requested one.
     */
    private val memoryScaleDown = 1f
    /**
     * Gesture start state in screen space, rebased on each checkpoint event.
     */
    private var startPos = TransformedVector()
    /**
     * Working vector that turns screen-space results back into relative settings values.
     */
    private var formatPos = TransformedVector()
    /**
     * Screen position of the touched adjust handle and the width at gesture start.
     */
    private var startAdjustWidth = TransformedVector()
    /**
     * Pixel count of the last requested texture. A value of -1 marks it as invalid and forces the
     * next loadBitmapCache to queue a render.
     */
    private var cachePixelSize = -1L
    /**
     * Pixel count that the worker task should render. It is written on the main thread before the
     * task is queued.
     */
    private var loadCachePixelSize = -1L

    private var imageRect = Rect()
    /**
     * Set when refresh is called during a load, and replayed by setImageDimensionTask.
     */
    @Volatile
    private var wantRefresh = false

    /**
     * True from the moment refresh starts a load until loadBitmapCache decides no load is needed,
     * or until the worker task finishes.
     */
    @Volatile
    private var isCacheLoading = false

    /**
     * True while the current gesture drags the width-adjust handle instead of moving the sprite.
     */
    private var isBoundingBoxAdjustMotion = false

    /**
     * When true, every move event re-pins the gesture pivot to the sprite center recorded at the
     * checkpoint.
     */
    private var startMotionWithFixedCenterPoint: Boolean = false

    /**
     * Becomes true once setImageDimensions sees a non-zero image width. Until then, drawing and
     * state events are ignored.
     */
    private var isInitialized = false

    /**
     * True once the cache texture was rendered at least once.
     */
    private var isInitialTextureRendered = false

    /**
     * Created in init, which setImageRect calls. Methods that read it before setImageRect fail on
     * the uninitialized lateinit.
     */
    private lateinit var textInBoundsDrawer: TextInBoundsDrawer

    /**
     * Requests UI drawing for this layer, which draws the snapping guides and the bounding box in
     * onDrawUI.
     */
    init {
        @Suppress("LeakingThis")
        willDrawUi = true
    }

    /**
     * Padding in drawer units, one fifth of a line. Example: a line height of 1200 gives 240 units
     * on each side.
     */
    private val textPadding: Float
        get() = textInBoundsDrawer.lineHeight / 5

    /**
     * Read on every access, so it always reflects the current settings rather than a snapshot.
     */
    private val config
        get() = settings.stickerConfig


    /**
     * Places the bounding box at the sprite center and rotation in screen space, sized by the
     * padded text bounds, so it matches what onDrawLayer draws.
     */
    private fun updateUIElements() {
        val spriteVector = TransformedVector.obtain()
        spriteVector.updateTransformation(imageToScreenUITransformation, imageRect.width(),
                imageRect.height())
        spriteVector.setRelativeSource(
                settings.stickerX,
                settings.stickerY,
                settings.stickerWidth,
                settings.stickerTextSize,
                settings.stickerRotation
        )

        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
        boundingBoxUIElement.setRotation(spriteVector.sourceRotation)

        val screenBounds = obtainSpriteDestinationRect(imageToScreenUITransformation)
        boundingBoxUIElement.setSize(screenBounds.width(), screenBounds.height())
        screenBounds.recycle()

        spriteVector.recycle()
    }

    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Get the sprite vector in relation to a transformation
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(transformation, imageRect.width(), imageRect.height())
        vector.setRelativeSource(settings.stickerX, settings.stickerY, settings.stickerWidth,
                settings.stickerTextSize, settings.stickerRotation)
        return vector
    }

    /**
     * Returns the padded text rectangle, centered on the origin, in the units of the given
     * transformation, without rotation or translation. Example: drawer bounds of 4000 x 1200,
     * padding 240 and a source height of 50 give (4480 x 1680) * 0.05 = 224 x 84.
     */
    @AnyThread
    protected fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val vector = obtainSpriteVector(transformation)

        val scaleToAbsolute = vector.sourceHeight / 1000f
        val bounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())

        // Centers the rectangle on the origin, because the drawer's bounds start at 0,0.
        bounds.offset(-bounds.right / 2, -bounds.bottom / 2)
        bounds.addMargin(textPadding)

        bounds.scaleSize(scaleToAbsolute)

        vector.recycle()

        return bounds
    }

    /**
     * Returns the axis-aligned screen rectangle that the sprite covers, including flip and, if
     * requested, rotation. The snapping helper uses it with and without rotation.
     */
    @AnyThread
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(imageToScreenUITransformation)

        val bounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())
        val scaleToAbsolute = vector.destinationHeight / 1000f

        bounds.offset(-bounds.right / 2, -bounds.bottom / 2)
        bounds.addMargin(textPadding)

        bounds.scaleSize(scaleToAbsolute)

        // The rectangle is centered again after scaling, so that the flip and the rotation pivot
        // around the sprite center.
        bounds.offset(-bounds.centerX(), -bounds.centerY())

        val transformation = Transformation.obtain()

        transformation.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (settings.isHorizontalFlipped()) {
            transformation.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
        }
        if (withRotation) {
            transformation.postRotate(vector.destinationRotation, vector.destinationPositionX, vector.destinationPositionY)
        }

        transformation.mapRect(bounds)

        transformation.recycle()
        vector.recycle()

        return bounds
    }

    /**
     * Builds the sprite's placement in image space: translate to its center, optionally mirror
     * horizontally, then rotate about that center. onDrawLayer and isInBitmap append the view or
     * output transformation to it.
     */
    @AnyThread
    protected fun obtainSpriteMatrix(): Transformation {
        val vector = obtainSpriteVector(null)
        val transformation = Transformation.obtain()
        transformation.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
        if (settings.isHorizontalFlipped()) {
            transformation.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
        }
        transformation.postRotate(vector.sourceRotation, vector.sourcePositionX, vector.sourcePositionY)

        vector.recycle()

        return transformation
    }

    /**
     * Draws only in edit mode. All pooled objects are tied to one RecyclerMark and are released
     * together after the guides are drawn.
     */
    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isInEditMode()) {
            val mark = RecyclerMark.obtain()

            val spriteVector = obtainSpriteVector(imageToScreenUITransformation).setRecycler(mark)
            val visibleImageRegion = showState.obtainVisibleImageRegion().setRecycler(mark)
            snappingHelper.drawSnappingGuides(
                    canvas,
                    spriteVector,
                    obtainSpriteScreenBounds(withRotation = false).setRecycler(mark),
                    obtainSpriteScreenBounds(withRotation = true).setRecycler(mark),
                    visibleImageRegion
            )
            mark.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    @MainThread
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)

        // From now on, settings events reach onStateChangeEvent. The callback is removed again in
        // onDetachedFromUI.
        settings.addCallback(this)
    }

    @MainThread
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Sets the image area and initializes the text drawer.
     *
     * @param rect new image area
     */
    @MainThread
    fun setImageRect(rect: Rect) {
        this.imageRect = rect
        init()
    }

    @MainThread
    override fun onActivated() {
        super.onActivated()
        render()
    }

    @MainThread
    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    /**
     * Creates a fresh drawer with the text size fixed at 1000, so drawer units can be scaled by
     * sprite height / 1000 everywhere. An existing stored width is kept; otherwise the width is
     * fitted to the visible area. The final push gives the worker a consistent copy of the state.
     */
    @MainThread
    private fun init() {
        val textStickerConfig = settings.stickerConfig

        textInBoundsDrawer = TextInBoundsDrawer()
        val textPaint = textInBoundsDrawer.paint
        textPaint.typeface = textStickerConfig.typeface
        textPaint.textSize = 1000f
        textPaint.isAntiAlias = true
        textPaint.textAlign = textStickerConfig.align
        textPaint.isSubpixelText = true
        textPaint.hinting = Paint.HINTING_ON

        textInBoundsDrawer.setText(textStickerConfig.text, false, textPaint)

        setImageDimensions()

        if (settings.stickerWidth > 0) {
            updateDrawerWidth()
        } else {
            setFitSize()
        }

        refresh()

        textInBoundsDrawer.pushStateToWorker()
    }

    /**
     * Marks the layer as initialized and, without a stored position, places the text in the visible image region.
     */
    @AnyThread
    protected fun setImageDimensions() {
        if (imageRect.width() != 0) {
            isInitialized = true
            if (!isInitialTextureRendered) {
                if (!settings.hasInitialPosition()) {
                    val vector = obtainSpriteVector(imageToScreenUITransformation)
                    val visibleArea = showState.obtainVisibleImageRegion()
                    vector.setDestination(
                            visibleArea.centerX(),
                            visibleArea.centerY(),
                            Math.min(visibleArea.width(), visibleArea.height()) * 0.75f,
                            Math.min(visibleArea.width(), visibleArea.height()) * 0.05f,
                            0f)
                    visibleArea.recycle()
                    settings.setPosition(vector.relativeSourcePositionX,
                            vector.relativeSourcePositionY, vector.sourceRotation,
                            vector.relativeSourceHeightShortSide, vector.relativeSourceWidthShortSide)
                    vector.recycle()
                    if (stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped()) {
                        settings.flipVertical()
                    }
                }
                render()
            }
        }
    }

    /**
     * Sets the line width of the text drawer from the sprite width.
     */
    @MainThread
    private fun updateDrawerWidth() {
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        textInBoundsDrawer.setWidth(
                Math.ceil((vector.sourceWidth * 1000f / vector.sourceHeight).toDouble()).toInt())
        vector.recycle()
    }

    /**
     * Sets the width to fit this area.
     */
    @MainThread
    private fun setFitSize() {
        val vector = obtainSpriteVector(imageToScreenUITransformation)

        formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(),
                imageRect.height())

        val bounds = showState.obtainVisibleImageRegion()

        val absoluteSizeFactor = vector.sourceHeight / 1000f

        formatPos.sourceRadius = textInBoundsDrawer.resetBoundsToFitSize((bounds.width / absoluteSizeFactor).roundToInt()) * absoluteSizeFactor

        bounds.recycle()

        settings.stickerWidth = formatPos.relativeSourceRadiusShortSide

        vector.recycle()
    }



    /**
     * This call invalidates the ui and starts renderings of the cache texture. If the cache data are currently rendering
     * only a flag is set. If then the cache is loaded this method will be called again.
     */
    @MainThread
    protected fun refresh() {
        if (isCacheLoading) {
            wantRefresh = true
            return
        }

        isCacheLoading = true
        // Forces loadBitmapCache to queue a new texture even if the pixel count has not changed.
        cachePixelSize = -1 // Invalidates the cache size
        val textPaint = textInBoundsDrawer.paint
        textPaint.textAlign = config.align


        val oldTypeFace = textPaint.typeface

        val newTypeFace = config.typeface
        // A changed typeface or text invalidates the layout, so the width is refitted to the
        // visible area and any stored width is replaced.
        if (oldTypeFace != newTypeFace || textInBoundsDrawer.text != config.text) {
            textInBoundsDrawer.invalidate(true)
            textPaint.typeface = config.typeface
            textPaint.textAlign = config.align
            textInBoundsDrawer.setText(config.text, true)
            setFitSize()
            invalidateCache()
            render()

        } else {
            // A negative stored width means no width was chosen yet, so the width is fitted
            // instead of derived from the settings.
            if (settings.stickerWidth < 0) {
                setFitSize()
                invalidateCache()
                render()
            } else {
                updateDrawerWidth()
                invalidateCache()
                render()
            }
        }
    }

    /**
     * Loads the cache and repeats itself on the main thread until the first texture is rendered.
     */
    private val invalidateCache = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
            if (!isInitialTextureRendered) {
                ThreadUtils.postToMainThread(this)

                render()
            }
        }
    }

    /**
     * Same loop as invalidateCache. glSetup uses it, and preview draws in onDrawLayer use it.
     */
    private val loadCacheTask = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCache()
            if (!isInitialTextureRendered) {
                ThreadUtils.postToMainThread(this)

                render()
            }
        }
    }

    private val loadPictureCacheTask = LoadPictureCacheTask()

    /**
     * Loads the cache texture in the size of the sprite on screen.
     */
    @MainThread
    protected fun loadBitmapCache() {
        if (imageRect.width() > 0) {
            val rect = obtainSpriteDestinationRect(imageToScreenUITransformation)
            loadBitmapCache((rect.width() * rect.height()).roundToLong())
            rect.recycle()
        } else {
            isCacheLoading = false
        }
    }


    /**
     * Like loadBitmapCache() but takes a size parameter. The texture is only reloaded if the
     * size differs enough from the current cache.
     *
     * @param pixelSize the pixel count of the texture to render
     */
    @MainThread
    protected fun loadBitmapCache(pixelSize: Long) {
        // Example: a request of 10,000 pixels is raised to 16,384. A request of 5,000,000 is
        // lowered to 2048 * 2048 = 4,194,304.
        @Suppress("NAME_SHADOWING") var pixelSize = pixelSize

        if (pixelSize < CACHE_THRESHOLD) pixelSize = CACHE_THRESHOLD.toLong()
        if (pixelSize > MAXIMUM_TEXTURE_SIZE.toLong() * MAXIMUM_TEXTURE_SIZE.toLong()) pixelSize = MAXIMUM_TEXTURE_SIZE.toLong() * MAXIMUM_TEXTURE_SIZE.toLong()

        // The threshold is the pixel count of a one-pixel border around the current texture, 2w +
        // 2h + 4. For a 2048 x 2048 texture this is 8196, so CACHE_THRESHOLD of 16,384 sets the
        // minimum change.
        val threshold = if (this::glTexture.isInitialized)
            (glTexture.textureWidth + 2) * (glTexture.textureHeight + 2) - glTexture.textureWidth * glTexture.textureHeight else {
            0
        }

        val validCacheThreshold = if (threshold < CACHE_THRESHOLD) CACHE_THRESHOLD else threshold

        // Reloads if there is no first texture yet, if the cache was invalidated, or if the pixel
        // count moved by at least the threshold. Example: cached 100,000 and requested 110,000
        // differ by 10,000, which is below 16,384, so nothing is reloaded.
        if (!isInitialTextureRendered || cachePixelSize < 0 || Math.abs(pixelSize - cachePixelSize) >= validCacheThreshold) {
            loadCachePixelSize = pixelSize
            cachePixelSize = loadCachePixelSize

            // Gives the worker the current layout before the task is queued.
            textInBoundsDrawer.pushStateToWorker()

            ThreadUtils.worker.addTask(loadPictureCacheTask)
        } else {
            isCacheLoading = false
        }

    }

    @AnyThread
    override fun isRelativeToCrop(): Boolean {
        return false
    }

    /**
     * Screen-space frame with an adjust handle. updateUIElements syncs it before it is drawn or
     * hit-tested.
     */
    private val boundingBoxUIElement = AdjustableBoundingBoxUIElement()

    /**
     * Screen-space sprite center recorded at the gesture checkpoint. It is reapplied as the pivot
     * on every move event while startMotionWithFixedCenterPoint is set.
     */
    private var fixedCenterPointX: Float = 0f
    private var fixedCenterPointY: Float = 0f

    private lateinit var glLayerRect: GlLayerRect

    /**
     * Replaced in glSetup. loadBitmapCache checks isInitialized before reading its size.
     */
    internal lateinit var glTexture: GlCanvasTexture
    private lateinit var glProgramSticker: GlProgramStickerDraw


    /**
     * This method called from the worker for OpenGL setup
     */
    @WorkerThread
    override fun glSetup() {
        // Starts with a 1x1 texture, which generateTexture resizes to the computed size.
        glLayerRect = GlLayerRect()
        glTexture = GlCanvasTexture(1, 1).apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }

        glProgramSticker = GlProgramStickerDraw().apply {
            isUseDynamicInput = true
        }

        loadCacheTask()
        render()
    }

    /**
     * Resets the texture state, so the next load renders the texture fully again.
     */
    override fun onRebound() {
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1
        render()
    }

    /**
     * This method called from the worker for OpenGL draw actions
     * All OpenGL rendering calls have to be in here
     */
    @WorkerThread
    override fun onDrawLayer(requested: Requested) {
        if (!isInitialized)
            return

        val region = requested.region

        val matrix = obtainSpriteMatrix()
        matrix.postConcat(requested.transformation)

        val rect = obtainSpriteDestinationRect(requested.transformation)

        // The fit rectangle is the area that the shader treats as inside. Outside it,
        // OUTSIDE_COLOR_RGBA is used.
        val scaleRegion = transformationSettings.obtainFitRect(requested.transformation)

        glLayerRect.setShape(rect, matrix, region)
        glLayerRect.setBackgroundTexture(rect, matrix, scaleRegion)

        val x = scaleRegion.centerX() / region.width
        val y = scaleRegion.centerY() / region.height

        val aspect = region.width / region.height
        val sx = scaleRegion.width / region.width
        val sy = scaleRegion.height / region.height

        rect.recycle()
        scaleRegion.recycle()


        // Final renders ask for a texture sized to the output rectangle, which can be larger than
        // the screen version. loadBitmapCache skips the load if the size is close enough.
        if (!requested.isPreviewMode) {
            val outputRect = obtainSpriteDestinationRect(requested.transformation)
            loadBitmapCache((outputRect.width() * outputRect.height()).roundToLong())
            outputRect.recycle()
        }

        glLayerRect.enable(glProgramSticker)
        glProgramSticker.uniformImage = glTexture
        glProgramSticker.androidColorMatrix = settings.getColorMatrix()
        glProgramSticker.uniformOutsideLineColor = OUTSIDE_COLOR_RGBA
        glProgramSticker.uniformOutsideLineAspect = aspect
        glProgramSticker.setUniformOutsideRangeRect(x, y, sx, sy)
        glLayerRect.draw()
        glLayerRect.disable()

        // Preview draws ask for a texture sized to the on-screen sprite again.
        if (requested.isPreviewMode) {
            loadCacheTask()
        }
    }

    @AnyThread
    override fun render() {
        super.render()
    }

    /**
     * Does nothing outside edit mode. At a checkpoint event, the current placement becomes the
     * start state and the gesture type is picked from the first touched UI element. Other events
     * apply the difference since the checkpoint to that start state. Release only resets snapping.
     */
    @MainThread
    fun onMotionEvent(event: TransformedMotionEvent) {
        val mark = RecyclerMark.obtain()

        if (settings.isInEditMode()) {
            updateUIElements()
            // The three vectors are rebound each event, because the view transformation may have
            // changed since the last one.
            startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(),
                    imageRect.height())
            formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(),
                    imageRect.height())
            startAdjustWidth.updateTransformation(imageToScreenUITransformation,
                    imageRect.width(), imageRect.height())

            val spriteScreenRect = obtainSpriteScreenBounds().setRecycler(mark)
            val visibleImageRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(mark))
            // Save default center point
            if (event.isCheckpoint) {
                startPos.setRelativeSource(settings.stickerX, settings.stickerY,
                        settings.stickerWidth, settings.stickerTextSize,
                        settings.stickerRotation)

                val diff = event.screenEvent.obtainTransformDifference().setRecycler(mark)
                val distance = diff.distance
                val firstTouchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                // A touch on the adjust handle starts a width drag: the sprite center is pinned,
                // and the handle position and the current width are recorded.
                if (firstTouchedElement != null && firstTouchedElement.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                    isBoundingBoxAdjustMotion = true
                    startMotionWithFixedCenterPoint = true
                    with(boundingBoxUIElement.obtainLocalToWorldTransformedVector()) {
                        setSource(firstTouchedElement.worldX, firstTouchedElement.worldY)
                        startAdjustWidth.setDestination(destinationPositionX,
                                destinationPositionY)
                        recycle()
                    }
                    startAdjustWidth.relativeSourceRadiusShortSide = settings.stickerWidth

                } else {
                    isBoundingBoxAdjustMotion = false
                    // A touch on an edge element pins the center, so scaling and rotation pivot
                    // around it. Any other touch moves the sprite freely.
                    startMotionWithFixedCenterPoint = firstTouchedElement is EdgeUIElement
                }

                if (startMotionWithFixedCenterPoint) {
                    fixedCenterPointX = startPos.destinationPositionX
                    fixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // The start position and rotation are converted into the snapping system, so later
                // mapping back can snap against the visible region.
                startPos.setDestination(snappingHelper.mapXToSnapSystem(startPos
                        .destinationPositionX, visibleImageRegion, spriteScreenRect),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY,
                                visibleImageRegion, spriteScreenRect),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance))
                snappingHelper.reset()
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {

                if (startMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                if (isBoundingBoxAdjustMotion) {
                    val transform = event.screenEvent.obtainTransformDifference()
                    // The distance of the pointer movement from the handle line is doubled, so the
                    // box, whose center stays fixed, gains that distance on each side.
                    val widthChange = 2f * transform.orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY)
                    // The width cannot go below one line height in screen units.
                    val minWidth = textInBoundsDrawer.lineHeight * startPos.destinationHeight / 1000f
                    // Example: a line height of 1200 and a screen height of 50 give a minimum
                    // width of 60 pixels.
                    formatPos.destinationRadius = (startAdjustWidth.destinationRadius + widthChange).butMin(minWidth)
                    settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
                    transform.recycle()
                    updateDrawerWidth()
                } else {
                    formatPos.setDestination(
                            startPos.destinationPositionX,
                            startPos.destinationPositionY,
                            startPos.destinationWidth,
                            startPos.destinationHeight,
                            startPos.destinationRotation)

                    val diff = event.screenEvent.obtainTransformDifference().setRecycler(mark)
                    formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)

                    // Scale applies to width and height alike, so the aspect ratio is kept while
                    // pinching.
                    formatPos.destinationWidth *= diff.scale
                    formatPos.destinationHeight *= diff.scale

                    // Rotation snaps with the multi-touch flag set when more than one pointer is
                    // down or the center is pinned.
                    formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                            formatPos.destinationRotation + diff.angleDiff, diff.distance,
                            event.pointerCount > 1 || startMotionWithFixedCenterPoint)

                    formatPos.setDestinationPosition(
                            snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, visibleImageRegion, spriteScreenRect),
                            snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, visibleImageRegion, spriteScreenRect)
                    )

                    settings.setPosition(formatPos.relativeSourcePositionX,
                            formatPos.relativeSourcePositionY, formatPos.sourceRotation,
                            formatPos.relativeSourceHeightShortSide, formatPos.relativeSourceWidthShortSide)

                    // A non-zero snap offset is added to the start position, so later moves in
                    // this gesture go on from the snapped point.
                    if (!(snappingHelper.appliedOffsetX == 0f && snappingHelper.appliedOffsetY == 0f)) {
                        startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                    }


                }
            }
            render()
        }
        mark.recycle()
    }

    @MainThread
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        // Claims the click only when the touch hits the sprite.
        return isInBitmap(event)
    }

    /**
     * Tests the first pointer against the text rectangle widened by 10 density-scaled units,
     * mapped through the sprite's placement on screen, including rotation and flip.
     */
    @MainThread
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        val mark = RecyclerMark.obtain()
        val bounds = obtainSpriteDestinationRect(imageToScreenUITransformation).apply { addMargin(uiDensity * 10) }.setRecycler(mark)
        val matrix = obtainSpriteMatrix()
        matrix.postConcat(imageToScreenUITransformation)

        val hit = event.isPositionHitting(0,
                bounds,
                matrix.setRecycler(mark))

        mark.recycle()

        return hit
    }

    /**
     * This method called from an other thread then the UI MainThread. So it does not interlock with UI.
     * Do here the draw calls to the [Canvas] a bit expensive.
     *
     * @param canvas    the canvas to draw on
     * @param region    the region to draw, nothing is drawn if it is smaller than one pixel
     * @param fullRange the area of the whole text on the canvas
     */
    @WorkerThread
    fun drawStickerSlice(canvas: Canvas, region: RectF, fullRange: RectF) {
        if (region.width() < 1 || region.height() < 1)
            return


        // Uses the worker-safe copy, so it must follow a pushStateToWorker to see current text.
        val workerSafeTextDrawer = textInBoundsDrawer.workerSafe.update()

        val textConfig: TextStickerConfig = settings.stickerConfig

        val absoluteBounds = workerSafeTextDrawer.getRealRectWithBounds()
        val boundsWidth = Math.ceil(absoluteBounds.width().toDouble()).toInt()

        val scale = boundsWidth / fullRange.width()

        canvas.save()
        canvas.translate(fullRange.left, fullRange.top)

        //Scale the canvas to draw with the correct resolution
        val matrix = Matrix()

        matrix.setScale(1 / scale, 1 / scale)
        canvas.concat(matrix)

        drawTextToCanvas(canvas, textConfig, workerSafeTextDrawer)

        canvas.restore()
    }

    /**
     * Draws the text with its background color on a canvas. The canvas is moved so that the top left corner
     * of the text bounds is at the current origin.
     *
     * @param canvas     the canvas to draw on
     * @param config     the config for the text
     * @param workerSafe the prepared text to draw
     */
    @Synchronized
    @WorkerThread
    protected fun drawTextToCanvas(canvas: Canvas, config: TextStickerConfig, workerSafe: TextInBoundsDrawer.WorkerSafe) {

        val bgPaint = Paint()
        val paint = workerSafe.paint


        // Sets the color on the worker-safe drawer's shared paint, so each draw sets it again from
        // the current config.
        paint.color = config.color
        bgPaint.color = config.backgroundColor


        val bounds = workerSafe.getRealRectWithBounds()
        canvas.save()
        canvas.translate(-bounds.left, -bounds.top)
        canvas.drawRect(bounds, bgPaint)

        bounds.recycle()
        workerSafe.draw(canvas)
        canvas.restore()
    }


    /**
     * Ignored until setImageDimensions has initialized the layer. Placement-only events just
     * re-render, while bounding box, revert and config events go through refresh to rebuild the
     * texture.
     */
    override fun onStateChangeEvent(event: String) {
        if (!isInitialized)
            return

        when (event) {
            "TextLayerSettings.EDIT_MODE",
            "TextLayerSettings.PLACEMENT_INVALID",
            "TextLayerSettings.POSITION",
            "TextLayerSettings.TEXT_SIZE", "TextLayerSettings.FLIP_HORIZONTAL", "TextLayerSettings.FLIP_VERTICAL" -> render()
            "TextLayerSettings.BOUNDING_BOX" -> {
                refresh()
                refresh()
                render()
            }
            "TextLayerSettings.STATE_REVERTED" -> {
                refresh()
                render()
            }
            "TextLayerSettings.CONFIG" -> refresh()
            "TextLayerSettings.COLOR_FILTER" -> {
                // onDrawLayer reads the color matrix from the settings on each draw, so a render
                // is enough to apply the new filter.
                paint.colorFilter = null
                render()
            }
        }
    }

    companion object {
        @JvmField
        val OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255, 24f / 255, 24f / 255, 1f)
        /**
         * Upper limit for each texture side. It also sets the pixel count limit of 2048 * 2048 in
         * loadBitmapCache.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048
        /**
         * Minimum texture pixel count, and the minimum pixel difference that triggers a reload.
         */
        private const val CACHE_THRESHOLD = 128 * 128
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        @JvmField
        var SNAP_PADDING = 0.05f
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }


    /**
     * Initialized last, after the companion values have been read, and used in both onDrawUI and
     * onMotionEvent.
     */
    private val snappingHelper = SnappingHelper(SNAP_RANGE_IN_DP, SNAP_PADDING, SORTED_ROTATION_SNAP_POINTS)

}
