package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class RoxSaverJPEGTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun defaultFormatWritesAJpegOfTheExportSizeThroughTheNativeLibrary() {
        val source = tmp.newFile("source.png")
        FileOutputStream(source).use { Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val settingsList = SettingsList()
        settingsList.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(source)
        val saveSettings = settingsList.getSettingsModel(SaveSettings::class.java).setOutputFilePath(File(tmp.root, "result").path)
        val progress = ArrayList<Float>()
        val saved = ArrayList<Uri>()

        saveSettings.saveImage({ _, _, resultUri -> saved.add(resultUri) }, { progress.add(it) })
        shadowOf(Looper.getMainLooper()).idle()

        val result = File(tmp.root, "result.jpg")
        assertEquals(listOf(Uri.fromFile(result)), saved)
        val bitmap = BitmapFactory.decodeFile(result.path)
        // The width is rounded up to a multiple of 8, as RoxSaverJPEG computes it.
        assertEquals(56 to 30, bitmap.width to bitmap.height)
        assertTrue(progress.isNotEmpty())
    }
}
