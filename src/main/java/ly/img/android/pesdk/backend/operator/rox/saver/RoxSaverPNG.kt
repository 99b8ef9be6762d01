/*
 * Writes the edited image to a PNG file in a single pass. startExport works out the output size
 * and opens the output stream. processChunk fetches the crop area as one tile, draws it through
 * the PNG preparation program into a framebuffer texture, reads the pixels back into an ARGB
 * bitmap and compresses that into the stream. startExport must run before processChunk, because it
 * sets the size and the stream.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

import kotlin.math.roundToInt

/**
 * Representing a PNG save operation.
 *
 * @param saveOperation The initial save operation
 * @see RoxSaveOperation
 */
class RoxSaverPNG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val showState: EditorShowState by stateHandlerResolve()
    private val transformSettings: TransformSettings by stateHandlerResolve()
    private val saveSettings: SaveSettings by stateHandlerResolve()

    private val exportPath: String by SetupInit {
        saveSettings.generateOutputFilePath()
    }
    private var exportWidth: Int = 0
    private var exportHeight: Int = 0

    private val prepareTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture()
    }

    private val colorShiftGlProgram: GlProgramPreparePNGData by SetupInit {
        GlProgramPreparePNGData()
    }

    private var outputFile: File? = null
    private var outputStream: FileOutputStream? = null

    override fun startExport() {

        // The crop region is taken from the show state, while the tile is later requested from the
        // transform settings' crop rect.
        val cropRect = showState.getCropRegion(MultiRect.obtain())
        // Each side is capped at the largest framebuffer size the GL context allows. For example,
        // with a 4096 limit, a 6000x3000 crop passes 4096 and 3000 as the bounds.
        val maxRect = MultiRect.generateCenteredRect(cropRect.width, cropRect.height,
                cropRect.width.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble()),
                cropRect.height.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble())
        )

        // A fixed-size aspect uses its crop size as it stands, without the framebuffer cap.
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
        } else {
            exportWidth = maxRect.width.roundToInt()
            exportHeight = maxRect.height.roundToInt()
        }

        // Both rects go back to their pool only after their sizes have been copied into the export
        // fields.
        maxRect.recycle()
        cropRect.recycle()

        outputFile = File(exportPath)
        outputStream = FileOutputStream(outputFile!!)

    }

    override fun startChunkBench() {
    }

    override fun processChunk(iterationStep: Int): Boolean {
        val cropRect = MultiRect.obtain()

        val newTexture = requestTile(transformSettings.getCropRect(cropRect))
        updatePreviewTexture(newTexture)

        prepareTexture.changeSize(exportWidth, exportHeight)
        prepareTexture.startRecord(true)
        colorShiftGlProgram.use()
        colorShiftGlProgram.setUniformImage(newTexture)
        colorShiftGlProgram.blitToViewPort()
        prepareTexture.stopRecord()

        // use closes the stream once the PNG is written, even if compression throws.
        outputStream!!.use {
            val bitmap = Bitmap.createBitmap(
                    prepareTexture.copyToRaw().data, exportWidth, exportHeight, Bitmap.Config.ARGB_8888)

            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            bitmap.recycle()
        }

        return true
    }

    override fun interruptChunkBench() {
    }

    override fun finishingExport() {
        // The stream is already closed by processChunk, so only the references are dropped here.
        outputFile = null
        outputStream = null
    }
}
