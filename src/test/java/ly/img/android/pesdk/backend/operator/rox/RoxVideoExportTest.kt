/*
 * Exports a fake AVC clip to an MP4 in a temporary folder, then checks the callback, the progress
 * reports and the file size. The decoder and encoder shadows both copy input bytes unchanged, and
 * the encoder buffers are sized to one 16×8 frame. So the test expects the file length to be
 * exactly FRAMES times that frame size, which means one sample per decoded frame. Progress is read
 * from ProgressState at each EXPORT_PROGRESS event. It must arrive FRAMES + 1 times, never go
 * down, and end at 1.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.TimedExtractorShadow
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedExtractorShadow::class])
class RoxVideoExportTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test(timeout = 60_000)
    fun writesOneSamplePerDecodedFrameIntoAnMp4() {
        // A frame rate is set in addition to the duration.
        TimedExtractorShadow.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            setLong(MediaFormat.KEY_DURATION, TimedExtractorShadow.FRAMES * TimedExtractorShadow.STEP_US)
        }
        // 16 × 8 × 3 / 2 = 192 bytes, the size of one 16×8 frame at 12 bits per pixel (YUV 4:2:0).
        val frameSize = 16 * 8 * 3 / 2
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })
        // The encoder's input and output buffers hold exactly one frame, and its lambda copies
        // bytes unchanged, so each encoded sample is 192 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameSize, frameSize) { input, output -> output.put(input) })

        // LoadState shows a video source's info to the video product only.
        val handler = StateHandler(SettingsList(IMGLYProduct.VESDK))
        val source = Uri.fromFile(File(tmp.root, "clip.mp4")) // read by the extractor shadow only
        handler.getStateModel(LoadSettings::class.java).source = source
        handler.getStateModel(LoadState::class.java).loadSourceInfo()
        // No extension is given; the assertions expect out/video.mp4.
        val save = handler.getStateModel(SaveSettings::class.java).setOutputFilePath(File(tmp.root, "out/video").path)
        val progressState = handler.getStateModel(ProgressState::class.java)
        val progress = ArrayList<Float>()
        // The value is read at the moment each EXPORT_PROGRESS event fires, so the list keeps the
        // order of the reports.
        progressState.addCallback { if (it == ProgressState.Event.EXPORT_PROGRESS) progress.add(progressState.exportProgress) }
        val saved = ArrayList<Pair<Uri?, Uri?>>()

        save.saveImage { _, sourceUri, resultUri -> saved.add(sourceUri to resultUri) }
        // Draining the main looper lets the export and its callback finish before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        val output = File(tmp.root, "out/video.mp4")
        // Exactly one callback, with the source and the .mp4 result.
        assertEquals(listOf(source to Uri.fromFile(output)), saved)
        // The test expects one more progress report than there are frames.
        assertEquals(TimedExtractorShadow.FRAMES + 1, progress.size)
        assertEquals(progress.sorted(), progress)
        assertEquals(1f, progress.last(), 0f)
        // With 192-byte samples, the expected length is FRAMES × 192.
        assertEquals(TimedExtractorShadow.FRAMES * frameSize.toLong(), output.length())
    }
}
