package ly.img.android.pesdk.backend.decoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

internal class AudioSourceAudioTrackReferanceClosure2(
    private val source: AudioSource
): () -> AudioTrack {
    /**
     * The buffer size is the platform minimum for this sample rate and channel mode with 16-bit
     * PCM.
     */
    override fun invoke(): AudioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC,
        source.sampleRate,
        source.channelMode,
        AudioFormat.ENCODING_PCM_16BIT,
        AudioTrack.getMinBufferSize(source.sampleRate, source.channelMode, AudioFormat.ENCODING_PCM_16BIT),
        AudioTrack.MODE_STREAM
    )
}
