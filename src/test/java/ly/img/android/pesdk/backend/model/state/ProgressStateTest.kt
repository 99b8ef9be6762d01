/*
 * Checks ProgressState. Repeated export start and finish calls each report one event,
 * setExportProgress values combine into exportProgress, preview busy events fire only on change,
 * and the save-progress callback is posted to the main looper. events is filled by a callback
 * registered when the test object is built.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Looper
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressStateTest {
    private val progress = StateHandler(SettingsList()).getStateModel(ProgressState::class.java)
    private val events = ArrayList<String>().also { list -> progress.addCallback { list.add(it) } }

    @Test
    fun exportEventsAndCombinedProgress() {
        progress.notifyExportStart()
        // The second start adds no event, so only one EXPORT_START is expected.
        progress.notifyExportStart()
        // The expected results are 0.25 for (0,4,1), 0.375 for (1,2,1) and 0.5 for (0,4,2). Each
        // call adds one EXPORT_PROGRESS.
        progress.setExportProgress(0, 4, 1)
        assertEquals(0.25f, progress.exportProgress, 1e-6f)
        progress.setExportProgress(1, 2, 1)
        assertEquals(0.375f, progress.exportProgress, 1e-6f)
        progress.setExportProgress(0, 4, 2)
        assertEquals(0.5f, progress.exportProgress, 1e-6f)
        progress.notifyExportFinish()
        // Finish resets progress to 0 and ends the run. The repeated call adds no second
        // EXPORT_FINISH.
        progress.notifyExportFinish()
        assertEquals(0f, progress.exportProgress, 0f)
        assertEquals(false, progress.isExportRunning)
        with(ProgressState.Event.EXPORT_PROGRESS) {
            assertEquals(listOf(ProgressState.Event.EXPORT_START, this, this, this, ProgressState.Event.EXPORT_FINISH), events)
        }
    }

    @Test
    fun previewBusyOnlyOnChange() {
        // False at the start is no change, so only the switch to true and the switch back yield
        // events.
        progress.setPreviewBusy(false)
        progress.setPreviewBusy(true)
        progress.setPreviewBusy(true)
        progress.setPreviewBusy(false)
        assertEquals(listOf(ProgressState.Event.PREVIEW_BUSY, ProgressState.Event.PREVIEW_IDLE), events)
    }

    @Test
    fun saveProgressCallbackRunsOnTheMainThread() {
        val calls = ArrayList<Pair<Float, Thread>>()
        progress.setOnImageSaveProgressCallback { calls.add(it to Thread.currentThread()) }
        // Progress set on a background thread does not reach the callback directly. The callback
        // runs only once the main looper is idled, and then on the main thread.
        Thread { progress.setExportProgress(0, 2, 1) }.apply { start(); join() }
        assertEquals(0, calls.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0.5f to Looper.getMainLooper().thread), calls)
    }
}
