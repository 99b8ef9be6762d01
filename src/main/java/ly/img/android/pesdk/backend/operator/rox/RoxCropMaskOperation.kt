/*
 * Draws a masked crop over the source image on the GPU when the current aspect setting calls for
 * one. doOperation fetches the source texture, decides from the transform settings and the request
 * whether to mask, and if so renders it through the crop-mask program into a frame buffer texture;
 * otherwise it returns the source texture unchanged. The program and frame buffer are built
 * through SetupInit, and both state models are resolved lazily on first access.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import android.support.annotation.AnyThread

import kotlin.math.min

import ly.img.android.opengl.programs.GlProgramCropMask
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxCropMaskOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor = 1f

    private val cropMaskProgram by SetupInit { GlProgramCropMask() }
    private val transformSettings by stateHandlerResolve<TransformSettings>()
    private val showState by stateHandlerResolve<EditorShowState>()

    private val frameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    @AnyThread
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val request = Request.generateSourceRequest(requested)
        val texture = requestSourceAsTexture(request)
        // The request is only needed to fetch the source, so it is recycled at once.
        request.recycle()

        val aspectAsset = transformSettings.aspectConfig
        var isCropMask = aspectAsset.isMaskedCrop
        isCropMask = isCropMask && (aspectAsset.shouldExportCropMask() || requested.isPreviewMode)
        isCropMask = isCropMask && !transformSettings.isInEditMode
        if (isCropMask) {
            val destination = transformSettings.obtainFitRect(requested.transformation)
            val openGlImageRect = MultiRect.obtain(showState.imageRectF)

            val posX: Float = destination.centerX()
            val posY: Float = destination.centerY()
            val width = destination.width
            val height = destination.height

            // Half the shorter side of the fit rect minus half a pixel, e.g. 800x600 gives 299.5.
            val radius = min(width, height) / 2f - 0.5f
            val gradientSize = 1f


            // Sizes the frame buffer to the source texture before recording into it.
            frameBufferTexture.changeSize(texture)
            frameBufferTexture.startRecord(true)

            // Set before use() so the program matches the source texture's kind, external or not.
            cropMaskProgram.useDynamicInput = texture.isExternalTexture
            frameBufferTexture.startRecord(true)

            cropMaskProgram.apply {
                use()
                setChunkWorldCords(requested.region, openGlImageRect,
                        frameBufferTexture.width,
                        frameBufferTexture.height)
                setUniformBgColor(transformSettings.cropMaskColor)
                setUniformTexSize(frameBufferTexture.width, frameBufferTexture.height)
                setUniformSize(radius)
                setUniformGradientSize(gradientSize)
                setUniformStartPosition(posX, posY)
                setUniformImage(texture)
                blitToViewPort()
            }

            frameBufferTexture.stopRecord()

            // Restore the state
            frameBufferTexture.stopRecord()

            // Returns the pooled copy of the image rect once the uniforms are set.
            openGlImageRect.recycle()

            return frameBufferTexture
        }
        return texture
    }

}
