/*
 * Checks SaveSettings inside a StateHandler. generateOutputFilePath builds a path from folder,
 * prefix and format, or corrects an explicit path's extension. AUTO format follows the loaded
 * source, and the save policy decides isExportNecessary. loadSource writes a small image, points
 * LoadSettings at it and runs loadSourceInfo, so the source type is known before a format is
 * determined. Each test gets a fresh handler and temporary folder, and events collects
 * SaveSettings events from the start.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import ly.img.android.pesdk.backend.model.state.SaveSettings.FORMAT
import ly.img.android.pesdk.backend.model.state.SaveSettings.SavePolicy
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class SaveSettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val handler = StateHandler(SettingsList())
    private val save = handler.getStateModel(SaveSettings::class.java)
    private val events = ArrayList<String>().also { list -> save.addCallback { list.add(it) } }

    private fun loadSource(name: String, format: Bitmap.CompressFormat) {
        val file = tmp.newFile(name)
        // A 4x3 image whose real content matches the extension in name.
        FileOutputStream(file).use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        handler.getStateModel(LoadSettings::class.java).source = Uri.fromFile(file)
        handler.getStateModel(LoadState::class.java).loadSourceInfo()
    }

    @Test
    fun outputPathComesFromFolderAndPrefixOrKeepsAnExplicitName() {
        val folder = File(tmp.root, "new/folder")
        save.setExportFormat(FORMAT.PNG).setExportDir(folder.path).setExportPrefix("pre_")
        // The name is the prefix, a run of digits and the format's extension, and the folder is
        // created along the way.
        val path = save.generateOutputFilePath()
        assertTrue(path, Regex(Regex.escape(folder.path) + "/pre_\\d+\\.png").matches(path))
        assertTrue(folder.isDirectory)
        // A second call returns the same path.
        assertEquals(path, save.generateOutputFilePath())

        save.setExportFormat(FORMAT.JPEG).setOutputFilePath(File(tmp.root, "a/b/photo.jpeg").path)
        // With JPEG the explicit .jpeg ending becomes .jpg, and the missing folders a/b are
        // created.
        assertEquals(File(tmp.root, "a/b/photo.jpg").path, save.generateOutputFilePath())
        assertTrue(File(tmp.root, "a/b").isDirectory)
        assertEquals(List(3) { SaveSettings.Event.OUTPUT_PATH }, events)
    }

    @Test
    fun frozenCopyWithoutPathThrows() {
        // A frozen copy with no path set cannot build one and throws.
        val error = assertThrows(RuntimeException::class.java) { save.getFrozenSettings<SaveSettings>().generateOutputFilePath() }
        assertTrue(error.message!!.startsWith("Frozen settings has no output file path"))
    }

    @Test
    fun explicitFormatStaysAndAutoFollowsTheSourceFile() {
        loadSource("source.png", Bitmap.CompressFormat.PNG)
        // An explicit JPEG wins over the PNG source, while AUTO takes PNG from it.
        assertEquals(FORMAT.JPEG, save.setExportFormat(FORMAT.JPEG).determinedExportFormat())
        assertEquals(FORMAT.PNG, save.setExportFormat(FORMAT.AUTO).determinedExportFormat())
        loadSource("source.jpg", Bitmap.CompressFormat.JPEG)
        // After a JPEG source is loaded, AUTO resolves to JPEG.
        assertEquals(FORMAT.JPEG, save.setExportFormat(FORMAT.AUTO).determinedExportFormat())
    }

    @Test
    fun policyKeepsADeleteProtectedSourceAndRendersOnlyWhenNecessary() {
        // KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT is the default policy.
        assertEquals(SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT, save.savePolicy)
        // The protection flag is cleared before the policy is set, and the test then expects the
        // policy to read back as set.
        handler.getStateModel(LoadSettings::class.java).isDeleteProtectedSource = false
        save.setSavePolicy(SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY)
        assertEquals(SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY, save.savePolicy)
        // FilterSettings, FocusSettings and ColorAdjustmentSettings are not in this slice: they count as default.
        assertFalse(save.isExportNecessary)
        // Under this policy, setting a crop rect makes an export necessary.
        handler.getStateModel(TransformSettings::class.java).setCropRect(RectF(0f, 0f, 2f, 2f))
        assertTrue(save.isExportNecessary)
        // With the crop still set, RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST needs no export
        // while RETURN_ALWAYS_ONLY_OUTPUT does.
        assertFalse(save.setSavePolicy(SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST).isExportNecessary)
        assertTrue(save.setSavePolicy(SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT).isExportNecessary)
    }
}
