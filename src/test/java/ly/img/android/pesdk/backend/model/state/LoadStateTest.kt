/*
 * Checks how LoadState reads the source set in LoadSettings. loadSourceInfo sorts it into IMAGE,
 * VIDEO or BROKEN, fills sourceSize including the EXIF rotation, and reports events to callbacks.
 * Native graphics mode makes bitmaps actually encode and decode, and the shadow MediaExtractor
 * supplies a fake video track. load sets the source, registers the listener, then runs
 * loadSourceInfo, so the listener sees every event of that load. The last test instead triggers
 * loading through EditorShowState.callReady and waits on a latch.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadStateTest {
    private val handler = StateHandler()
    /**
     * Synchronized because events may be added from a thread other than the test's.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val listener = EventListenerInterface { events.add(it) }

    private fun load(source: Uri?): LoadState {
        handler.getStateModel(LoadSettings::class.java).source = source
        return handler.getStateModel(LoadState::class.java).also {
            it.addCallback(listener)
            it.loadSourceInfo()
        }
    }

    private fun file(name: String) = File.createTempFile("load", name)

    @Test
    fun imageGivesImageTypeRotatedSizeAndReady() {
        val jpg = file(".jpg")
        // A 40x20 JPEG, which the EXIF orientation written next marks as turned by 90 degrees.
        jpg.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(jpg.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val state = load(Uri.fromFile(jpg))
        assertEquals(LoadState.SourceType.IMAGE, state.sourceType)
        // The expected size keeps the stored 40x20 together with rotation 90, so width reads 20.
        assertEquals(ImageSize(40, 20, 90), state.sourceSize)
        assertEquals(20, state.sourceSize.width)
        assertEquals(listOf(LoadState.Event.IS_READY), events)
    }

    @Test
    fun videoContainerGivesVideoType() {
        val uri = Uri.fromFile(file(".mp4").apply { writeBytes(ByteArray(64)) })
        val format = MediaFormat.createVideoFormat("video/avc", 32, 16)
        // Registering a track for this data source makes the shadow extractor report a video/avc
        // stream for the file of zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), format, ByteArray(64))
        assertEquals(LoadState.SourceType.VIDEO, load(uri).sourceType)
        assertEquals(listOf(LoadState.Event.IS_READY), events)
    }

    @Test
    fun unreadableFileIsBroken() {
        // Text in a .jpg does not decode, so the type is BROKEN and IMAGE_IS_BROKEN follows
        // IS_READY.
        val state = load(Uri.fromFile(file(".jpg").apply { writeText("no image") }))
        assertEquals(LoadState.SourceType.BROKEN, state.sourceType)
        assertEquals(listOf(LoadState.Event.IS_READY, LoadState.Event.IMAGE_IS_BROKEN), events)
    }

    @Test
    fun missingSourceIsBrokenWithoutEvents() {
        // With no source the type is BROKEN and no event fires, not even IS_READY.
        val state = load(null)
        assertEquals(LoadState.SourceType.BROKEN, state.sourceType)
        assertTrue(events.isEmpty())
    }

    @Test
    fun editorReadyLoadsOnWorkerAndDispatchesSourceInfo() {
        val png = file(".png")
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        handler.getStateModel(LoadSettings::class.java).source = Uri.fromFile(png)
        val state = handler.getStateModel(LoadState::class.java)
        val done = CountDownLatch(1)
        state.addCallback(listener)
        state.addCallback { if (it == LoadState.Event.SOURCE_INFO) done.countDown() }
        // Source info is not read before the editor reports ready.
        assertFalse(state.isSourceInfoReady())
        // callReady starts the load. The latch waits up to 5 seconds for SOURCE_INFO, so a hang
        // fails the test instead of blocking it.
        handler.getStateModel(EditorShowState::class.java).callReady()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(LoadState.SourceType.IMAGE, state.sourceType)
        assertEquals(ImageSize(8, 6), state.sourceSize)
        // Here SOURCE_INFO follows IS_READY, whereas the direct loadSourceInfo calls above report
        // only IS_READY.
        assertEquals(listOf(LoadState.Event.IS_READY, LoadState.Event.SOURCE_INFO), events)
    }
}
