/*
 * Exports the edited image as a JPEG tile by tile, so the full image never has to sit in one
 * texture or in memory at once. startExport reads the crop area and sizes the output and the tile
 * grid from the texture size limit and free memory. It then creates the output file and passes the
 * sizes to the native writeHeader. processChunk runs once per step: it maps the step to a source
 * rectangle, requests that rendered tile and converts it to YUV in an offscreen frame buffer,
 * which native code then reads. finishingExport closes the file through writeEOF, and processChunk
 * depends on the fields startExport sets, so startExport must run first.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.opengl.GLES20
import android.util.Log

import java.io.File
import java.io.FileOutputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility

/**
 * This class saves a photo chunk wise as JPEG
 * @see AbstractRoxSaver
 */
class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
    private val transformSettings: TransformSettings by stateHandlerResolve()
    private val saveSettings: SaveSettings by stateHandlerResolve()
    private val progressState: ProgressState by stateHandlerResolve()

    /**
     * Offscreen target for the YUV-converted tile; its frame buffer is bound while the native
     * reader pulls the pixels.
     */
    private val prepareTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture()
    }
    private val colorShiftGlProgram: GlProgramShiftOrderAndConvertToYUV by SetupInit {
        GlProgramShiftOrderAndConvertToYUV()
    }

    /**
     * Used both to create the output file and as the path the native writer opens.
     */
    private val exportPath: String by SetupInit { saveSettings.generateOutputFilePath() }

    private lateinit var cropRect: MultiRect
    private lateinit var outputFile: File
    private lateinit var outputStream: FileOutputStream
    private var exportQuality = 0
    private var exportWidth = 0
    private var exportHeight = 0
    private var chunkWidth = 0
    private var chunkHeight = 0
    private var chunksPerLine = 0
    private var chunksLineCount = 0
    /**
     * Source units per output pixel; obtainChunkSource scales tile sizes by it to find where each
     * tile lies inside cropRect.
     */
    private var sampling = 1f

    /**
     * Total number of tiles; progress is reported against it and processChunk ends the export at
     * stepCount - 1.
     */
    private var stepCount = 0

    /**
     * Reading this property loads the library on the first access only, so repeated exports do not
     * load it again.
     */
    private val lazyLoadNativeLib by lazy {
        System.loadLibrary("native-jpeg")
    }

    override fun startExport() {
        // Touched before any external call so writeHeader and the other native methods are bound.
        lazyLoadNativeLib

        cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())
        // Memory budget is one fifth of free memory; it decides how many tile rows the image is
        // split into.
        val maxMemoryByteSize = MemoryUtility.getMaxFreeMemory() / 5
        val maxTex = GlTexture.getMaxTextureSize()
        val halfMaxTextureArea = maxTex * maxTex / 2.0
        // For a 4096 texture limit: 4096 * 4096 / 2 = 8388608, whose square root floors to 2896,
        // halved to 1448.
        val maxSafeChunkWidth = floor(sqrt(halfMaxTextureArea)) / 2.0

        outputFile = File(exportPath)
        outputStream = FileOutputStream(outputFile)
        // The stream only creates the file; the native writer opens it by its path.
        outputStream.close()
        exportQuality = saveSettings.jpegQuality

        if (transformSettings.aspectConfig.isHasFixedSize) {
            sampling = exportWidth.toFloat() /
                    transformSettings.aspectConfig.cropWidth.toFloat()
            // Widths are rounded up to a multiple of 8
            exportWidth = transformSettings.aspectConfig.cropWidth.let {
                // Rounds up to a multiple of 8: 1001 has mod 1, adds 7 and gives 1008; 1000 has
                // mod 0, adds (8 - 0) % 8 = 0.
                val mod = it % 8
                (it + ((8 - mod) % 8))
            }

            exportHeight = transformSettings.aspectConfig.cropHeight
            chunksPerLine = ceil(exportWidth / maxSafeChunkWidth).toInt().butMin(3)
            // Estimates the whole image at 4 bytes per pixel and divides it by the memory budget
            // to get the number of tile rows.
            chunksLineCount = ceil(exportWidth * exportHeight * 4.0 / maxMemoryByteSize).toInt().butMin(3)
            chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
            // With a height of 1000 and 3 rows, 333.33 becomes 334 and then 336, so the rows
            // together cover 1008 lines, more than exportHeight.
            chunkHeight = ceil(exportHeight.toFloat() / chunksLineCount).toInt().let {
                val mod = it % 8
                (it + ((8 - mod) % 8))
            }
            // The real pixels the crop has is different to the export dimensions
            sampling = cropRect.width.roundToInt().let {
                val mod = it % 8
                (it + ((8 - mod) % 8))
            }.toFloat() / exportWidth.toFloat()
        } else {
            sampling = 1f
            exportWidth = cropRect.width.roundToInt().let {
                val mod = it % 8
                (it + ((8 - mod) % 8))
            }
            exportHeight = cropRect.height.roundToInt()
            chunksLineCount = ceil(exportWidth * exportHeight * 4.0 / maxMemoryByteSize).toInt().butMin(3)
            chunksPerLine = ceil(exportWidth / maxSafeChunkWidth).toInt().butMin(3)
            chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
            chunkHeight = ceil(exportHeight.toFloat() / chunksLineCount).toInt().let {
                val mod = it % 8
                (it + ((8 - mod) % 8))
            }
        }

        // Steps are numbered row by row, from 0 to stepCount - 1.
        stepCount = chunksLineCount * chunksPerLine

        writeHeader(
            exportPath,
            exportWidth,
            exportHeight,
            chunkWidth,
            chunkHeight,
            exportQuality
        )
    }

    private external fun writeHeader(
        filePath: String,
        width: Int,
        height: Int,
        chunkWidth: Int,
        chunkHeight: Int,
        quality: Int
    )

    /**
     * For example, with 3 tiles per line, step 5 gives column 2 and row 1.
     */
    private fun obtainChunkSource(iterationStep: Int): MultiRect {
        val widthIndex = iterationStep % chunksPerLine
        val heightTextureIndex = iterationStep / chunksPerLine

        val basisWidth = widthIndex * (chunkWidth * sampling)
        val basisHeight = heightTextureIndex * (chunkHeight * sampling)

        return MultiRect.obtain(
            cropRect.left + basisWidth,
            cropRect.top + basisHeight,
            cropRect.left + basisWidth + chunkWidth * sampling,
            cropRect.top + basisHeight + chunkHeight * sampling
        )
    }

    override fun startChunkBench() {}

    override fun interruptChunkBench() {}

    private fun isLastBufferInLine(iterationStep: Int): Boolean {
        // True for the rightmost column: with 3 tiles per line, steps 2, 5, 8 and so on.
        return iterationStep % chunksPerLine == chunksPerLine - 1
    }

    override fun processChunk(iterationStep: Int): Boolean {
        val copyRect = obtainChunkSource(iterationStep)
        Log.i("IMGLY-1", "requestTile: $copyRect")
        val texture = requestTile(copyRect, sampling)
        // The rectangle is only needed for the request, so it is returned to its pool right away.
        copyRect.recycle()

        prepareTexture.changeSize(chunkHeight, chunkWidth)
        prepareTexture.startRecord(true)
        colorShiftGlProgram.use()
        colorShiftGlProgram.setUniformImage(texture)
        colorShiftGlProgram.blitToViewPort()
        prepareTexture.stopRecord()

        // Reports the number of finished tiles, which is one more than the zero-based step.
        progressState.setExportProgress(0, stepCount, iterationStep.inc())

        updatePreviewTexture(texture)

        // The converted tile must be in the bound frame buffer, and glFinish waits for rendering
        // to end, before the native code reads the pixels.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferId)
        prepareTexture.glViewport.enable(prepareTexture.textureWidth, prepareTexture.textureHeight)
        GLES20.glFinish()

        readChunkInSwappedOrder()

        EGLLogWrapper.readGlError()

        // Restores the default frame buffer so later rendering does not draw into the export
        // texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        prepareTexture.glViewport.disable()

        // Returns true only for the final tile.
        return iterationStep >= stepCount - 1
    }

    private external fun readChunkInSwappedOrder()

    override fun finishingExport() {
        // Finishes the JPEG after every tile has been written.
        writeEOF()
    }

    private external fun writeEOF()
}
