/*
 * Runs still-image exports from start to finish under Robolectric. Each test writes a 40×30 PNG
 * source, points LoadSettings and SaveSettings at files in a temporary folder, then calls
 * saveImage. It drains the main looper so the callbacks have run before any assertion. Results are
 * checked by decoding only the bounds of out/result.png, and through the (handler, source, result)
 * triples and progress values that the callbacks record. One test drives a StateHandler with a
 * fixed crop and test layers and checks the order of events. Another builds a RoxOperator chain
 * from small operations declared here to see when RoxCropMaskOperation renders its source again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
class RoxExportTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every test configures this one list; export and the StateHandler built in later tests read
     * their models from it.
     */
    private val settingsList = SettingsList()
    private val saveSettings = settingsList.getSettingsModel(SaveSettings::class.java)
    /**
     * One entry per finished-export callback: the handler, the source Uri and the result Uri.
     */
    private val saved = ArrayList<Triple<StateHandler, Uri?, Uri?>>()
    private val progress = ArrayList<Float>()
    /**
     * Assigned only by setUpSource.
     */
    private lateinit var source: Uri

    private fun setUpSource() {
        val file = tmp.newFile("source.png")
        // Written at PNG quality 100; 40×30 is the export size expected when no crop is set.
        FileOutputStream(file).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        source = Uri.fromFile(file)
        settingsList.getSettingsModel(LoadSettings::class.java).source = source
        // The path has no extension, yet the tests read out/result.png, so the saver is expected
        // to append the format's extension.
        saveSettings.setExportFormat(SaveSettings.FORMAT.PNG).setOutputFilePath(File(tmp.root, "out/result").path)
    }

    private fun export() {
        saveSettings.saveImage({ handler, sourceUri, resultUri -> saved.add(Triple(handler, sourceUri, resultUri)) }, { progress.add(it) })
        // saveImage's callbacks arrive through posted tasks; without draining the looper, saved
        // and progress would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun exportedSize(): Pair<Int, Int> {
        // inJustDecodeBounds reads only the header into outWidth and outHeight without allocating
        // pixels; if the file cannot be decoded both are set to -1.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(tmp.root, "out/result.png").path, options)
        return options.outWidth to options.outHeight
    }

    @Test
    fun exportsPngOfTheImageSizeWithoutPreview() {
        setUpSource()
        export()
        assertEquals(40 to 30, exportedSize())
        assertEquals(1, saved.size)
        assertEquals(source, saved[0].second)
        assertEquals(Uri.fromFile(File(tmp.root, "out/result.png")), saved[0].third)
        assertTrue(progress.isNotEmpty())
        // The export must leave export mode once it has finished.
        assertEquals(false, saveSettings.isInExportMode)
    }

    @Test
    fun autoFormatFollowsThePngSource() {
        setUpSource()
        // With AUTO and a PNG source, the output is still expected at out/result.png with the
        // source size.
        saveSettings.setExportFormat(SaveSettings.FORMAT.AUTO)
        export()
        assertEquals(40 to 30, exportedSize())
    }

    @Test
    fun exportsTheFixedCropSizeWithEventsAndEveryWorkingLayer() {
        setUpSource()
        // The handler is built on the same settingsList, so saveImage works with the models
        // configured here.
        val handler = StateHandler(settingsList)
        handler.getStateModel(SaveSettings::class.java)
        handler.getStateModel(LoadState::class.java).loadSourceInfo()
        // The export is still expected at the 20×10 crop size, independent of this preview size.
        handler.getStateModel(EditorShowState::class.java).setPreviewSize(0, 0, 100, 100)
        // A fixed 20:10 crop on the 40×30 source; the asserted output is exactly 20×10 pixels.
        handler.getStateModel(TransformSettings::class.java).aspectConfig = TransformSettings.AspectConfig(20, 10)
        val layers = handler.getStateModel(LayerListSettings::class.java)
        // The broken layer throws in onDrawLayer, yet the export must still finish with the
        // working layer drawn once, so one failing layer does not abort the others.
        val broken = TestLayerSettings(fail = true).also { layers.addLayer(it) }
        val working = TestLayerSettings(fail = false).also { layers.addLayer(it) }
        val events = ArrayList<String>()
        // Both models append to the same list, so the assertion sees their events interleaved in
        // the order they fired.
        saveSettings.addCallback { events.add(it) }
        handler.getStateModel(ProgressState::class.java).addCallback { events.add(it) }

        export()

        assertEquals(20 to 10, exportedSize())
        assertEquals(1, saved.size)
        assertSame(handler, saved[0].first)
        assertEquals(1, (broken.layer as TestLayer).draws)
        assertEquals(1, (working.layer as TestLayer).draws)
        // The last layer in the list is expected to be a WatermarkGlLayer; its private
        // isTextureInitialized flag, read by reflection, shows its setup ran during the export.
        val watermark = layers.layerSettingsList[layers.layerSettingsList.size - 1].layer as WatermarkGlLayer
        assertTrue(WatermarkGlLayer::class.java.getDeclaredField("isTextureInitialized").apply { isAccessible = true }.getBoolean(watermark))
        // OUTPUT_PATH is filtered out so the expected order does not depend on how often or where
        // that event fires.
        assertEquals(
            listOf(SaveSettings.Event.EXPORT_START, ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_PROGRESS,
                ProgressState.Event.EXPORT_FINISH, SaveSettings.Event.EXPORT_DONE),
            events.filter { it != SaveSettings.Event.OUTPUT_PATH }
        )
    }

    @Test
    fun cropMaskRendersThroughTheMaskOnlyForAMaskedAspectAndAgainAfterItsEvents() {
        val handler = StateHandler(settingsList)
        // FixedSource produces the texture, RoxCropMaskOperation sits in the middle, and Capture
        // requests its source, so Capture sees exactly what the crop mask passes on.
        val operator = RoxOperator(handler)
        operator.setOperations(FixedSource::class.java, RoxCropMaskOperation::class.java, Capture::class.java)
        // Each call renders the chain once and returns the texture that reached Capture.
        fun render() = operator.render(false).let { Capture.last!! }

        // Without a masked aspect, the mask passes the source through as the same instance. A
        // second render must not run FixedSource again, so renders stays at 1.
        assertSame(FixedSource.texture, render())
        render()
        assertEquals(1, FixedSource.renders)

        // A masked crop must yield a new texture of the source's 8×6 size and must render the
        // source one more time.
        handler.getStateModel(TransformSettings::class.java).aspectConfig = TransformSettings.AspectConfig(isMaskedCrop = true)
        val masked = render()
        assertNotSame(FixedSource.texture, masked)
        assertEquals(8 to 6, masked.width to masked.height)
        assertEquals(2, FixedSource.renders)

        // Starting an export must also make the next render fetch the source again.
        handler.getStateModel(ProgressState::class.java).notifyExportStart()
        render()
        assertEquals(3, FixedSource.renders)
    }

    /**
     * Always yields the one 8×6 companion texture and counts how often doOperation ran; canCache
     * is switched off in init.
     */
    class FixedSource : RoxOperation() {
        override val estimatedMemoryConsumptionFactor = 1f
        init {
            canCache = false
        }
        override fun setup() {}
        override fun doOperation(requested: Requested, result: ResultI) {
            renders++
            result.setResult(texture)
        }

        companion object {
            val texture = GlFrameBufferTexture(8, 6)
            var renders = 0
        }
    }

    /**
     * Requests its source with a request generated from the one it received, and keeps the result
     * in last for the test to read.
     */
    class Capture : RoxOperation() {
        override val estimatedMemoryConsumptionFactor = 1f
        init {
            canCache = false
        }
        override fun setup() {}
        override fun doOperation(requested: Requested, result: ResultI) {
            last = requestSourceAsTexture(Request.generateSourceRequest(requested))
        }

        companion object {
            var last: GlTexture? = null
        }
    }

    /**
     * Counts draw calls before throwing, so a failing layer still shows that it was drawn.
     */
    class TestLayer(stateHandler: StateHandler, private val fail: Boolean) : GlLayer(stateHandler) {
        var draws = 0
        override fun glSetup() {}
        override fun onDrawLayer(requested: Requested) {
            draws++
            if (fail) throw IllegalStateException("a broken layer")
        }
        override fun setImageRect(rect: Rect) {}
        override fun isRelativeToCrop() = false
        override fun doRespondOnClick(event: TransformedMotionEvent) = false
    }

    /**
     * createLayer dereferences settingsHandler with !!, so the layer may only be created after the
     * settings are attached to a handler; isSingleton false lets two instances sit in one list.
     */
    class TestLayerSettings(private val fail: Boolean) : LayerListSettings.LayerSettings() {
        override fun createLayer(): LayerI = TestLayer(settingsHandler!!, fail)
        override fun getLayerToolId(): String? = null
        override fun isSingleton() = false
    }
}
