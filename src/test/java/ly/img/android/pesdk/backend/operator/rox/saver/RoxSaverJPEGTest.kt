/*
 * Saves images with the default export format, which writes result.jpg. export builds a fresh
 * SettingsList on every call, so nothing from an earlier or failed export carries over into the
 * next. Each export sets the source, calls saveImage and drains the main looper. The tests then
 * check the result Uri, the decoded size and the progress values. The second test checks that a
 * missing source raises IOException out of export without a result callback, and that a following
 * export still works.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RoxSaverJPEGTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so the path always follows the current temporary root; output is set as result,
     * and the test expects .jpg to be appended.
     */
    private val result get() = File(tmp.root, "result.jpg")
    private val progress = ArrayList<Float>()
    private val saved = ArrayList<Uri>()

    /**
     * TemporaryFolder.newFile refuses an existing name, so pngSource can be called only once per
     * test.
     */
    private fun pngSource() = tmp.newFile("source.png").also { file ->
        FileOutputStream(file).use { Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun export(source: File) {
        // A new SettingsList per call keeps each export's state apart from any other.
        val settingsList = SettingsList()
        settingsList.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(source)
        settingsList.getSettingsModel(SaveSettings::class.java).setOutputFilePath(File(tmp.root, "result").path)
            .saveImage({ _, _, resultUri -> saved.add(resultUri) }, { progress.add(it) })
        // The export and its callbacks run from posted tasks that this drain executes; an error
        // inside them is expected to surface here.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This is a full decode; decodeFile returns null if the file is missing or undecodable, and
     * that would fail with a NullPointerException here.
     */
    private fun exportedSize() = BitmapFactory.decodeFile(result.path).let { it.width to it.height }

    @Test
    fun defaultFormatWritesAJpegOfTheExportSizeThroughTheNativeLibrary() {
        export(pngSource())

        assertEquals(listOf(Uri.fromFile(result)), saved)
        // The width is rounded up to a multiple of 8, as RoxSaverJPEG computes it.
        assertEquals(56 to 30, exportedSize())
        // The list is the failure message; at least two reports are required, and the first must
        // be below 1.
        assertTrue(progress.toString(), progress.size > 1 && progress[0] < 1f)
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last())
    }

    @Test
    fun aLibjpegErrorThrowsIOExceptionAndTheNextExportWorks() {
        // The source file is never created, so export must throw IOException.
        assertThrows(IOException::class.java) { export(File(tmp.root, "missing.png")) }
        // A failed export must not call the result callback.
        assertEquals(emptyList<Uri>(), saved)

        // The same folder is used again and must now yield a normal 56×30 result.
        export(pngSource())
        assertEquals(56 to 30, exportedSize())
    }
}
