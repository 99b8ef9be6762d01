/*
 * Checks TransformSettings on a loaded 40x30 PNG. With no aspect the crop is the whole image. A
 * fixed aspect narrows the crop around its centre, a crop rect that is set gets fitted to that
 * aspect, and obtainFitRect maps the crop through a transformation. The source is set in the
 * SettingsList before the handler exists and loadSourceInfo runs first, so the image size is
 * known.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import java.io.FileOutputStream
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformSettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun cropIsTheWholeImageNarrowedToAFixedAspectAndMapsToTheFitRect() {
        val file = tmp.newFile("source.png")
        FileOutputStream(file).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val settingsList = SettingsList().apply { getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(file) }
        val handler = StateHandler(settingsList)
        handler.getStateModel(LoadState::class.java).loadSourceInfo()
        val settings = handler.getStateModel(TransformSettings::class.java)
        val events = ArrayList<String>()
        settings.addCallback { events.add(it) }

        assertEquals(RectF(0f, 0f, 40f, 30f), RectF(settings.obtainCropRect()))
        settings.aspectConfig = TransformSettings.AspectConfig(20, 10)
        // Aspect 20:10 is 2:1. On 40x30 the full width 40 gives height 20, centred vertically at
        // 5..25.
        assertEquals(RectF(0f, 5f, 40f, 25f), RectF(settings.obtainCropRect()))
        settings.setCropRect(RectF(10f, 0f, 20f, 30f))
        // The 10x30 rect is fitted to 2:1 inside itself. Width 10 gives height 5, centred on y 15,
        // so 12.5..17.5.
        assertEquals(RectF(10f, 12.5f, 20f, 17.5f), RectF(settings.obtainCropRect()))
        assertEquals(listOf(TransformSettings.Event.ASPECT, TransformSettings.Event.CROP_RECT_TRANSLATE), events)

        val half = Transformation.permanent().apply { setScale(.5f, .5f) }
        // Scaling by 0.5 halves each crop edge: 10, 12.5, 20 and 17.5 become 5, 6.25, 10 and 8.75.
        assertEquals(RectF(5f, 6.25f, 10f, 8.75f), RectF(settings.obtainFitRect(half)))
    }
}
