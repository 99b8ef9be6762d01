package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo

/** The last operation of the export chain: writes the result of the chain with the saver of the export format. */
class RoxSaveOperation : RoxOperation() {
    override val estimatedMemoryConsumptionFactor = 0f

    private val saveSettings: SaveSettings by stateHandlerResolve()
    private val progressState: ProgressState by stateHandlerResolve()

    init {
        canCache = false
    }

    override fun setup() {}

    override fun doOperation(requested: Requested, result: ResultI) {
        if (!saveSettings.isInExportMode) return

        val saver: AbstractRoxSaver = when (saveSettings.determinedExportFormat()) {
            SaveSettings.FORMAT.VIDEO -> RoxSaverVideo(this)
            SaveSettings.FORMAT.PNG -> RoxSaverPNG(this)
            else -> RoxSaverJPEG(this)
        }
        progressState.notifyExportStart()
        saver.startExport()
        saver.startChunkBench()
        var step = 0
        do {
            val done = saver.processChunk(step++)
        } while (!done)
        saver.finishingExport()
        progressState.setExportProgress(0, 1, 1)
        progressState.notifyExportFinish()
        saveSettings.notifyExportDone()
    }
}
