/*
 * Draws a 512×512 texture as a GL layer, centered in the fitted visible region of the image, and
 * ignores touch input. glSetup creates the scissor, shape, texture and shader program, and it must
 * run before onDrawLayer because those fields are lateinit. On its first draw, onDrawLayer loads
 * the texture. On every draw it clips to the visible region, works out the square's corner points,
 * and converts them into texture and vertex coordinates relative to the requested region. It then
 * draws them as a four-vertex triangle strip.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerShape
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

@SuppressLint("ViewConstructor")
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    private var transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)
    /**
     * Unit-square corners in triangle-strip order, so the whole texture is sampled across the
     * quad.
     */
    private val texturePosData = floatArrayOf(
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f)
    /**
     * Scratch buffers of four x,y pairs, reused on every draw so no arrays are allocated per
     * frame.
     */
    private val layerPosData = FloatArray(8)
    private val backgroundTexturePosData = FloatArray(8)
    private val imageRect = Rect()
    private val imageRectF = RectF()

    /**
     * Guards loadTexture so the bitmap is created and uploaded only on the first draw.
     */
    private var isTextureInitialized: Boolean = false

    private lateinit var scissor: GlClearScissor
    private lateinit var layerShape: GlLayerShape
    private lateinit var texture: GlImageTexture
    private lateinit var programLayerDraw: GlProgramShapeDraw

    init {
        willDrawUi = false
    }

    @AnyThread
    fun getTextureDestinationRect(contextRect: RectF): MultiRect {
        val textureSize = 512.0
        val textureWidth = contextRect.width()
        val textureHeight = contextRect.height()
        return MultiRect.generateCenteredRect(
                MultiRect.obtain(), textureSize, textureSize, textureWidth, textureHeight, false)
                .setCenter(contextRect.centerX(), contextRect.centerY())
    }

    override fun glSetup() {
        scissor = GlClearScissor()
        layerShape = GlLayerShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false)

        texture = GlImageTexture()
        texture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

        programLayerDraw = GlProgramShapeDraw()
    }

    @WorkerThread
    override fun onDrawLayer(requested: Requested) {
        if (!isTextureInitialized) {
            loadTexture()
        }

        val visibleRegion = transformSettings.obtainFitRect(requested.transformation)
        // Restricts drawing to the part of the visible region that lies inside the requested
        // region.
        scissor.set(visibleRegion, requested.region).enable()

        val destination = getTextureDestinationRect(visibleRegion)
        destination.getEdges(backgroundTexturePosData)
        destination.recycle()
        visibleRegion.recycle()

        // Maps the edges through a freshly obtained transformation
        Transformation.obtain().apply {
            requested.transformation
            mapPoints(backgroundTexturePosData)
            recycle()
        }

        // The same corner points are needed in two coordinate spaces, so one copy becomes vertex
        // positions and the other becomes background texture coordinates.
        System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, 8)
        GlShape.normalizeToTextureCords(backgroundTexturePosData, requested.region)
        GlShape.normalizeToVertexCords(layerPosData, requested.region)

        layerShape.updateVerticesData(layerPosData, texturePosData, backgroundTexturePosData)
        layerShape.enable(programLayerDraw)
        programLayerDraw.setUniformImage(texture)

        // Four vertices, matching the four points held in each eight-float buffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        layerShape.disable()
        // Disabling the scissor here keeps later drawing from being clipped to this layer's
        // region.
        scissor.disable()
    }

    override fun render() {
        super.render()
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun isRelativeToCrop(): Boolean {
        return false
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    @WorkerThread
    private fun loadTexture() {
        // The 512 size matches textureSize in getTextureDestinationRect, so the square maps onto
        // the full bitmap.
        val emptyRect = MultiRect.obtain(0, 0, 512, 512)
        val bitmap = PESDK.checkFitting(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), emptyRect, 0f, 0f)
        emptyRect.recycle()

        texture.setBitmap(bitmap)

        // The flag is set before render() so the next onDrawLayer does not reload the bitmap.
        isTextureInitialized = true
        render()
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        imageRectF.set(rect)
    }
}
