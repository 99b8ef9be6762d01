/*
 * Checks settings models. A configured SettingsList survives a Parcel round trip with its values
 * and concrete subclasses, and a StateHandler built on it serves those same instances. Saved
 * states can be reverted, subclass events use the parent's names, frozen copies ignore writes, and
 * licence-locked settings reject changes. parcelled writes the list as a Parcelable, rewinds,
 * reads it back with the list's class loader and recycles the parcel.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.net.Uri
import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.CropMaskSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import java.io.File
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsModelTest {
    private val uri = Uri.parse("file:///sdcard/a.jpg")

    private fun parcelled(list: SettingsList): SettingsList {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(list, 0)
        parcel.setDataPosition(0)
        // The class loader lets readParcelable find SettingsList, and the not-null assertion fails
        // the test if it returns null.
        return parcel.readParcelable<SettingsList>(SettingsList::class.java.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun configuredSettingsSurviveTheParcelAndAreServedByTheHandler() {
        // Each configure block sets up the list's model of that type, and the calls chain.
        val list = SettingsList()
            .configure<LoadSettings> { setSource(uri, false) }
            .configure<CropMaskSettings> { radius = 7 }
            .configure<PhotoEditorSaveSettings> {
                // The second argument is expected back as isAlwaysUseImgLyEncoder.
                setJpegQuality(90, true)
                setSavePolicy(SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY)
                setExportFormat(SaveSettings.FORMAT.PNG)
                // A .jpg path combined with PNG format, which the copy is expected to turn into a
                // path ending in .png.
                setOutputFilePath(File(System.getProperty("java.io.tmpdir"), "h1/out.jpg").path)
            }
        val copy = parcelled(list)
        assertNotSame(list, copy)
        val load = copy.getSettingsModel(LoadSettings::class.java)
        assertEquals(uri, load.source)
        assertEquals(false, load.isDeleteProtectedSource)
        assertEquals(7, copy.getSettingsModel(CropMaskSettings::class.java).radius)

        val save = copy.getSettingsModel(SaveSettings::class.java)
        // The copy keeps the PhotoEditorSaveSettings subclass even when asked for SaveSettings.
        assertEquals(PhotoEditorSaveSettings::class.java, save.javaClass)
        assertEquals(90, save.jpegQuality)
        assertEquals(true, save.isAlwaysUseImgLyEncoder)
        assertEquals(SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY, save.savePolicy)
        assertEquals(SaveSettings.FORMAT.PNG, save.exportFormat)
        assertEquals(File(System.getProperty("java.io.tmpdir"), "h1/out.png").absolutePath, save.generateOutputFilePath())
        // The copy reports ExifModeCopyAll, though no mode was configured.
        assertEquals(ExifModeCopyAll::class.java, save.exifMode.javaClass)

        val handler = StateHandler(copy)
        // The handler serves the list's own instance, both as a state model and as a settings
        // model.
        assertSame(load, handler.getStateModel(LoadSettings::class.java))
        assertSame(load, handler.getSettingsModel(LoadSettings::class.java))
    }

    @Test
    fun saveRevertAndChanges() {
        val handler = StateHandler(SettingsList())
        val crop = handler.getStateModel(CropMaskSettings::class.java)
        val events = ArrayList<String>()
        crop.addCallback { events.add(it) }

        crop.saveInitState()
        // The init state is stored in HistoryState's initialStates under the model's class.
        assertSame(crop.initState, handler.getStateModel(HistoryState::class.java).initialStates[CropMaskSettings::class.java])
        assertEquals(false, crop.hasChanges())
        assertEquals(false, crop.hasNonDefaults())

        // saveState records radius 0 as the point revertState returns to.
        crop.saveState()
        crop.radius = 5
        assertEquals(true, crop.hasChanges())
        assertEquals(true, crop.hasNonDefaults())
        // A snapshot with radius 5, used by revertState(atFive) at the end.
        val atFive = crop.createSaveState()
        events.clear()
        crop.revertState()
        assertEquals(0, crop.radius)
        // Reverting fires RADIUS for the changed value, then STATE_REVERTED.
        assertEquals(listOf(CropMaskSettings.Event.RADIUS, "CropMaskSettings.STATE_REVERTED"), events)
        assertEquals(false, crop.hasChanges())

        crop.revertState(atFive)
        assertEquals(5, crop.radius)
    }

    /**
     * A subclass whose class name is longer than TransformSettings.
     */
    class ExtendedTransformSettings : TransformSettings()

    @Test
    fun aSubclassWithALongerNameDispatchesItsParentsEvents() {
        val handler = StateHandler(SettingsList())
        val settings = handler.getStateModel(ExtendedTransformSettings::class.java)
        val events = ArrayList<String>()
        settings.addCallback { events.add(it) }
        /**
         * The change is made through the TransformSettings lookup, yet the subclass model's
         * callback gets ASPECT under the parent's name.
         */
        handler.getStateModel(TransformSettings::class.java).aspectConfig = TransformSettings.AspectConfig(2, 1)
        assertEquals(listOf(TransformSettings.Event.ASPECT), events)
    }

    @Test
    fun frozenCopyRefusesChangesAndEvents() {
        val handler = StateHandler(SettingsList())
        val crop = handler.getStateModel(CropMaskSettings::class.java).apply { radius = 3 }
        val events = ArrayList<String>()
        crop.addCallback { events.add(it) }
        // The frozen copy keeps radius 3. Writing 9 to it is ignored and fires no event, and the
        // original stays 3.
        val frozen = crop.getFrozenSettings<CropMaskSettings>()
        frozen.radius = 9
        assertEquals(3, crop.radius)
        assertEquals(3, frozen.radius)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun licenceLocksTrimButNotUnlockedSettings() {
        // Every product reports no features but does report watermark and branding, so the
        // licensed settings stay locked.
        IMGLYProduct.values().forEach { product ->
            Feature.values().forEach { assertEquals(false, product.hasFeature(it)) }
            assertEquals(true, product.hasWatermark())
            assertEquals(true, product.hasBranding())
        }
        val list = SettingsList()
            .configure<TrimSettings> { startTimeInNanoseconds = 5; endTimeInNanoseconds = 8 }
            .configure<LoadSettings> { source = uri }
        val handler = StateHandler(list)
        val trim = handler.getStateModel(TrimSettings::class.java)
        val events = ArrayList<String>()
        trim.addCallback { events.add(it) }
        trim.startTimeInNanoseconds = 3
        // Despite 5, 8 and 3 being set, start reads 0 and end -1 and no event fires, while the
        // unlocked LoadSettings keeps its source.
        assertEquals(0L, trim.startTimeInNanoseconds)
        assertEquals(-1L, trim.endTimeInNanoseconds)
        assertEquals(emptyList<String>(), events)
        assertEquals(uri, handler.getStateModel(LoadSettings::class.java).source)
    }
}
