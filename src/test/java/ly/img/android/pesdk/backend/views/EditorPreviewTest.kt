/*
 * Drives a real ImgLyActivity under Robolectric with a 400×100 PNG source and records every
 * EditorShowState event. waitFor pumps the main looper until a condition holds, with a 10 s limit,
 * and then calls glIdle. glIdle queues a runnable on ThreadUtils.glRender and waits until it runs,
 * so any GL work queued before it has finished. touch turns lists of coordinates into MotionEvents
 * for the preview view. The tests cover offscreen render sizes, no renders while paused, clamped
 * pinch zoom, panning that stops at the image edge, click selection and double tap, UI overlay
 * drawing, and that saving produces one result.
 */
package ly.img.android.pesdk.backend.views

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EditorPreviewTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Passed to the activity in the intent, so it must be configured before start is called.
     */
    private val settingsList = SettingsList()
    private lateinit var controller: ActivityController<ImgLyActivity>
    /**
     * These getters go through controller on every call and can only be used after start.
     */
    private val preview get() = controller.get().preview
    private val handler get() = controller.get().stateHandler
    private val showState get() = handler.getStateModel(EditorShowState::class.java)
    /**
     * A CopyOnWriteArrayList, so callbacks may append from another thread while the test iterates
     * it.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * The downTime of the current gesture; it is set on ACTION_DOWN and reused for every later
     * event, so they all count as one gesture.
     */
    private var time = 0L

    private fun start() {
        val file = tmp.newFile("source.png")
        FileOutputStream(file).use { Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        settingsList.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(file)
        val intent = Intent(RuntimeEnvironment.getApplication(), ImgLyActivity::class.java).putExtra(ImgLyActivity.SETTINGS_LIST, settingsList)
        // Listens before the view is attached (it renders only then), so no frame is missed.
        controller = Robolectric.buildActivity(ImgLyActivity::class.java, intent).create()
        // The callback is added after create and before the activity is made visible.
        showState.addCallback { events.add(it) }
        controller.start().postCreate(null).resume().visible()
        // Waits for the first rendered frame and for a laid-out view width.
        waitFor { rendered() > 0 && preview.width > 0 }
    }

    private fun rendered() = events.count { it == EditorShowState.Event.PREVIEW_RENDERED }

    /**
     * Checks the condition before each pump; after 10 s, check throws IllegalStateException with
     * the message timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // Runs once the condition holds, so GL work triggered by the last pump is done too.
        glIdle()
    }

    private fun glIdle() {
        val latch = CountDownLatch(1)
        // The GL thread runs queued events in order, so reaching this runnable means everything
        // queued before it has run.
        ThreadUtils.glRender.queueEvent(Runnable { latch.countDown() })
        latch.await()
        // Delivers anything the GL thread posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun touch(action: Int, vararg xy: Float) {
        if (action == MotionEvent.ACTION_DOWN) time = SystemClock.uptimeMillis()
        // xy holds x,y pairs, so two values make one pointer; an odd trailing value is ignored.
        val n = xy.size / 2
        // Pointer ids are 0..n-1, all fingers.
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }
        // Every event in a gesture shares the downTime in time; the event time is 10 ms after it.
        preview.onTouchEvent(MotionEvent.obtain(time, time + 10, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The default pause of 1000 ms keeps taps apart; only tap(pause = false) is expected to
     * produce LAYER_DOUBLE_TAPPED.
     */
    private fun tap(x: Float, y: Float, pause: Boolean = true) {
        if (pause) SystemClock.sleep(1000)
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /** The crop mapped to the screen. */
    private fun cropOnScreen(): MultiRect = handler.getStateModel(TransformSettings::class.java).obtainCropRect()
        .mapRectWith(showState.obtainWorldTransformation())

    @Test
    fun rendersOffscreenTheVisibleRegionAndStopsWhilePaused() {
        start()
        // The stage size must equal the view size.
        assertEquals(preview.width to preview.height, showState.stageWidth to showState.stageHeight)
        val crop = cropOnScreen()
        var bitmaps: List<Bitmap> = emptyList()
        // renderOffscreen is called off the main thread; true is expected to give a crop-sized
        // bitmap and false the whole view.
        Thread { bitmaps = listOf(preview.renderOffscreen(true), preview.renderOffscreen(false)) }.apply { start(); join(10000) }
        // Expects the crop's screen size rounded to whole pixels.
        assertEquals(Math.round(crop.width()) to Math.round(crop.height()), bitmaps[0].width to bitmaps[0].height)
        assertEquals(preview.width to preview.height, bitmaps[1].width to bitmaps[1].height)

        // While paused, marking the preview dirty must not render a frame; after resume, rendering
        // must start again.
        controller.pause()
        glIdle()
        val count = rendered()
        showState.callPreviewDirty()
        glIdle()
        assertEquals(count, rendered())
        controller.resume()
        waitFor { rendered() > count }
    }

    @Test
    fun zoomIsClampedAndPanStopsAtTheImageEdge() {
        // The first gesture spreads two fingers from 10 px apart to 1010 px apart, a factor of
        // 101, and expects the scale to clamp at MAX_ZOOM. It then pinches to 5 px apart and
        // expects the scale to clamp at 1.
        start()
        val fit = cropOnScreen()
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // 1 shl ACTION_POINTER_INDEX_SHIFT encodes pointer index 1 into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 110f, 100f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 1110f, 100f)
        assertEquals(GlGround.MAX_ZOOM, showState.scale, 0.01f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 105f, 100f)
        assertEquals(1f, showState.scale, 0.001f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 105f, 100f)
        // Panning by 50,20 at scale 1 must leave the crop exactly where it was.
        touch(MotionEvent.ACTION_MOVE, 150f, 120f)
        touch(MotionEvent.ACTION_UP, 150f, 120f)
        assertEquals(fit, cropOnScreen())

        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 110f, 100f)
        // From 10 px to 30 px apart is a factor of 3, matching the asserted scale.
        touch(MotionEvent.ACTION_MOVE, 100f, 100f, 130f, 100f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 130f, 100f)
        // A 4900 px drag to the right must stop with the crop's left edge at screen x 0.
        touch(MotionEvent.ACTION_MOVE, 5000f, 100f)
        touch(MotionEvent.ACTION_UP, 5000f, 100f)
        assertEquals(3f, showState.scale, 0.001f)
        assertEquals(0f, cropOnScreen().left, 0.01f)
    }

    @Test
    fun clickSelectsTheTopmostRespondingLayerAndOtherTouchesGoToIt() {
        start()
        val layers = handler.getStateModel(LayerListSettings::class.java)
        // Layers are added bottom to top. The top layer does not respond, so the first tap is
        // expected to pick upper, the topmost layer that does.
        val lower = TestSettings(respond = true).also { layers.addLayer(it) }
        val upper = TestSettings(respond = true).also { layers.addLayer(it) }
        TestSettings(respond = false).also { layers.addLayer(it) }
        tap(50f, 50f)
        assertSame(upper, layers.active)
        (upper.layer as TestLayer).respond = false
        // Once upper stops responding, the same tap must fall through to lower.
        tap(50f, 50f)
        assertSame(lower, layers.active)
        (lower.layer as TestLayer).respond = false
        tap(50f, 50f)
        // With no responding layer left, nothing is selected.
        assertNull(layers.active)
        assertEquals(0, events.count { it == EditorShowState.Event.LAYER_DOUBLE_TAPPED })
        // With no pause since the last tap, this second tap must count as a double tap.
        tap(50f, 50f, pause = false)
        assertEquals(1, events.count { it == EditorShowState.Event.LAYER_DOUBLE_TAPPED })

        layers.setSelected(lower)
        // With lower selected and canvasMode set to 4, each event of the drag (down, move, up) is
        // expected at lower's onMotionEvent, for three in all.
        showState.canvasMode = 4
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 30f, 10f)
        touch(MotionEvent.ACTION_UP, 30f, 10f)
        assertEquals(3, (lower.layer as TestLayer).moves)
        // A single drag must raise exactly one LAYER_TOUCH_START and one LAYER_TOUCH_END.
        assertEquals(listOf(EditorShowState.Event.LAYER_TOUCH_START, EditorShowState.Event.LAYER_TOUCH_END),
            events.filter { it.startsWith("EditorShowState.LAYER_TOUCH") })
    }

    @Test
    fun drawsTheLayersThatDrawUiThroughTheOverlayDrawers() {
        start()
        val layers = handler.getStateModel(LayerListSettings::class.java)
        val drawing = TestSettings(respond = false).also { layers.addLayer(it) }
        val silent = TestSettings(respond = false, drawUi = false).also { layers.addLayer(it) }
        // A layer with willDrawUi is expected among uiOverlayDrawers. Drawing the preview must
        // call onDrawUI once for it and never for the silent one.
        assertTrue(showState.uiOverlayDrawers.contains(drawing.layer as UIOverlayDrawer))
        preview.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        assertEquals(1 to 0, (drawing.layer as TestLayer).draws to (silent.layer as TestLayer).draws)
    }

    @Test
    fun savesThroughThePreviewOnce() {
        // Set before start, because the settings list reaches the activity through the intent.
        settingsList.getSettingsModel(SaveSettings::class.java).setExportFormat(SaveSettings.FORMAT.PNG)
            .setOutputFilePath(File(tmp.root, "out/result").path)
        start()
        val saved = CopyOnWriteArrayList<Pair<Uri?, Uri?>>()
        handler.getStateModel(SaveSettings::class.java).saveImage { _, source, result -> saved.add(source to result) }
        // The save completes through the preview's rendering, so the test waits on the callback
        // instead of draining once.
        waitFor { saved.isNotEmpty() }
        // One more render after saving must not start a second save; the list must still hold a
        // single entry.
        showState.callPreviewDirty()
        waitFor { true }
        val out = File(tmp.root, "out/result.png")
        assertEquals(listOf(settingsList.getSettingsModel(LoadSettings::class.java).source to Uri.fromFile(out)), saved)
        assertTrue(out.length() > 0)
    }

    /**
     * respond can be changed after creation, so a test can make a layer stop answering clicks;
     * willDrawUi comes from the constructor.
     */
    class TestLayer(stateHandler: StateHandler, var respond: Boolean, drawUi: Boolean) : UILayer(stateHandler) {
        var draws = 0
        var moves = 0

        init {
            willDrawUi = drawUi
        }

        override fun onDrawUI(canvas: Canvas) {
            draws++
        }

        override fun onMotionEvent(event: TransformedMotionEvent) {
            moves++
        }

        override fun setImageRect(rect: Rect) {}
        override fun isRelativeToCrop() = false
        override fun doRespondOnClick(event: TransformedMotionEvent) = respond
    }

    class TestSettings(private val respond: Boolean, private val drawUi: Boolean = true) : LayerListSettings.LayerSettings() {
        /**
         * createLayer dereferences settingsHandler with !!, so the layer can only be created after
         * the settings are attached to a handler.
         */
        override fun createLayer(): LayerI = TestLayer(settingsHandler!!, respond, drawUi)
        override fun getLayerToolId(): String? = null
        override fun isSingleton() = false
    }
}
