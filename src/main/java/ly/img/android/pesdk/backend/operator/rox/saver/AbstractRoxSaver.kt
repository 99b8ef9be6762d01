package ly.img.android.pesdk.backend.operator.rox.saver

import android.support.annotation.WorkerThread
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Writes the export of a [RoxSaveOperation] on the GL thread: [startExport], then [processChunk]
 * with rising steps until it answers true, then [finishingExport].
 */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) : StateHandlerBindable {
    override val stateHandler: StateHandler get() = saveOperation.stateHandler

    /** A value created on its first use, which is on the GL thread during the export. */
    protected class SetupInit<T>(init: () -> T) : Lazy<T> by lazy(init)

    @WorkerThread
    abstract fun startExport()

    @WorkerThread
    abstract fun startChunkBench()

    @WorkerThread
    abstract fun interruptChunkBench()

    /** Writes the chunk of [iterationStep]; answers true when it was the last one. */
    @WorkerThread
    abstract fun processChunk(iterationStep: Int): Boolean

    @WorkerThread
    abstract fun finishingExport()

    /** Renders the export chain for [region], in result pixels, sampled down by [sampling]. */
    @WorkerThread
    protected fun requestTile(region: MultiRect, sampling: Float = 1f): GlTexture {
        val request = Request.obtain().also {
            it.region = region
            it.sourceSampling = sampling
        }
        val texture = saveOperation.requestSourceAsTexture(request)
        request.recycle()
        return texture
    }

    private val previewProgram by SetupInit { GlProgramShapeDraw() }

    /** Draws the last written [texture] into the preview thumbnail of the source, while the export runs. */
    @WorkerThread
    protected fun updatePreviewTexture(texture: GlTexture) {
        val preview = RoxLoadOperation.previewTexture ?: return
        preview.startRecord(true)
        previewProgram.useDynamicInput = texture.isExternalTexture
        previewProgram.use()
        previewProgram.setUniformImage(texture)
        previewProgram.blitToViewPort()
        preview.stopRecord()
    }
}
