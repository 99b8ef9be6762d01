/*
 * Composes the editor frame on the GPU from the source image chunk, clipped by the crop, and each
 * layer in list order, drawn into one of two framebuffer textures. When a layer needs a backdrop,
 * the buffer drawn so far is closed and handed to that layer, and recording moves to the other
 * buffer at the same size. The three state objects are resolved lazily and read on every call, so
 * the result follows the current crop, show state and layer list. The buffer that is current after
 * the last layer is returned.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import android.support.annotation.AnyThread
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.base.GlBackdropLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.BitmapFactoryUtils

class RoxLayerCombineOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 1f

    private val showState by stateHandlerResolve<EditorShowState>()
    private val listSettings by stateHandlerResolve<LayerListSettings>()
    private val transformSettings by stateHandlerResolve<TransformSettings>()

    /**
     * A pair of buffers used alternately; currentBufferIndex picks the one being recorded, and the
     * other holds the previous result while a backdrop layer reads it.
     */
    private val bufferTexture by SetupInit { listOf(GlFrameBufferTexture(), GlFrameBufferTexture()) }

    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }

    private val glScissor by SetupInit { GlClearScissor() }

    private val imageShape by SetupInit { GlRect() }

    private val stageShape by SetupInit { GlRect() }

    /**
     * Repeating tile texture whose bitmap is 60 by 80 density units, for example 120 by 160 pixels
     * at a uiDensity of 2.
     */
    private val transparentIdentityTexture by SetupInit {
        GlImageTexture().apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_REPEAT)
            setBitmap(
                BitmapFactoryUtils.drawResource(
                    PESDK.getAppResource(),
                    R.drawable.imgly_transparent_identity,
                    (60 * uiDensity).roundToInt(),
                    (80 * uiDensity).roundToInt()
                )
            )
        }
    }


    init {
        canCache = false
    }

    /**
     * Always 0 or 1, because getAndSwapBackdrop advances it modulo the list size of two.
     */
    private var currentBufferIndex = 0

    /**
     * Marks this operation as dirty and the result cache of this operation is invalid
     */
    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Layers that need no backdrop get null and cause no buffer swap.
     */
    private fun getBackdrop(layer: GlBackdropLayer) =
        if (layer.needBackdrop()) getAndSwapBackdrop() else null

    /**
     * Stops the current buffer, advances the index (0 becomes 1, 1 becomes 0), gives the next
     * buffer the same size and starts recording into it. The stopped buffer is returned so the
     * layer can read everything drawn before it.
     */
    private fun getAndSwapBackdrop(): GlFrameBufferTexture {
        val lastBuffer = bufferTexture[currentBufferIndex]
        currentBufferIndex = (currentBufferIndex + 1) % bufferTexture.size
        val nextBuffer = bufferTexture[currentBufferIndex]
        lastBuffer.stopRecord()

        nextBuffer.changeSize(lastBuffer)
        nextBuffer.startRecord()
        return lastBuffer
    }

    override fun doOperation(requested: Requested): GlTexture? {
        // Recycled at the end of doOperation, after all layers have used it.
        val imageGlTransformation = transformSettings.obtainImageTransformation()

        val isPreview = requested.isPreviewMode

        // Draw Transparent. Will not be Out transformed Cropped.
        val hasTransparency = isPreview && showState.imageHasTransparencySupport()
        // The transparency pattern is drawn only in preview and only when the show state reports
        // transparency support.
        if (hasTransparency) {
            stageShape.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(transparentIdentityTexture)
            stageShape.draw()
            stageShape.disable()
        }

        // Condition if the crop should get applied
        val isCropEnabled = isPreview && !showState.hasCanvasMode(16)
        val isStaticLayerDisable = isPreview && showState.hasCanvasMode(32)

        // Sized to the requested output, so the image and every layer draw into a target of that
        // size.
        bufferTexture[currentBufferIndex].apply {
            changeSize(requested.width, requested.height)
            startRecord(true)
        }

        // Image Part
        val imageTexture: GlTexture
        val imageCropRect: MultiRect
        val imageChunkRect: MultiRect

        // block to scope the mark and invertedTransform
        RecyclerMark.obtain().let {
            val invertedTransform = imageGlTransformation.obtainInvertedIn(it)

            // cropRect
            val rotationExtendedCropRect: MultiRect
            if (isCropEnabled) {
                imageCropRect = transformSettings.getCropRect(MultiRect.obtainIn(it))
                // Mapping the crop rect through the inverted transform gives its extent in
                // source-image space, widened to cover any rotation.
                rotationExtendedCropRect = MultiRect.obtainIn(it, imageCropRect).mapRectWith(invertedTransform)
            } else {
                imageCropRect = showState.imageRectF
                rotationExtendedCropRect = showState.imageRectF
            }

            // The requested region is taken back into image space, cut to the crop and rounded out
            // to whole pixels, so only the needed part of the source is requested.
            imageChunkRect = MultiRect.obtainIn(it, requested.region).apply {
                mapRectWith(invertedTransform)
                intersect(rotationExtendedCropRect)
                roundOut()
            }

            val sourceRequest = Request.generateSourceRequest(requested).apply {
                region = imageChunkRect
            }
            imageTexture = requestSourceAsTexture(sourceRequest)
            sourceRequest.recycle()

            // draw the image texture
            if (isCropEnabled) {
                // The scissor keeps image pixels outside the crop, as placed inside the requested
                // region, from being written.
                glScissor.set(imageCropRect, requested.region).enable()
            }

            imageShape.setShape(imageChunkRect, imageGlTransformation, requested.region)
            imageShape.enable(shapeDrawProgram)

            shapeDrawProgram.setUniformImage(imageTexture)
            imageShape.draw()

            imageShape.disable()
            if (isCropEnabled) {
                glScissor.disable()
            }

            it.recycle()
        }
        // End Image

        // Layers
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blending suits premultiplied colours: the source is added and the destination is scaled
        // by one minus the source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val layerSettingsList = listSettings.layerSettingsList
        val layerRequest = Request.generateSourceRequest(requested).apply {
            transformation = imageGlTransformation
        }

        val layerSettingsListSize = layerSettingsList.size
        for (i in 0 until layerSettingsListSize) {
            try {
                val settings = layerSettingsList[i]
                val layer = settings.layer
                // Layers marked relative to the crop are skipped in preview when canvas mode 32 is
                // set.
                if (!(layer.isRelativeToCrop && isStaticLayerDisable)) {
                    if (layer is GlLayer) {
                        layer.glDrawLayer(layerRequest)
                    } else if (layer is GlBackdropLayer) {
                        layer.glDrawLayer(layerRequest, getBackdrop(layer))
                    }
                }
                // Restored after each layer so a blend function set by one layer does not carry
                // over to the next.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            } catch (e: Exception) {
                // A failing layer is logged and skipped, and the remaining layers are still drawn.
                e.printStackTrace()
            }
        }
        // End Layers

        layerRequest.recycle()
        imageGlTransformation.recycle()

        // After any backdrop swaps this may be the other buffer, and it holds the final composite.
        return bufferTexture[currentBufferIndex].apply {
            stopRecord()
        }
    }


}
