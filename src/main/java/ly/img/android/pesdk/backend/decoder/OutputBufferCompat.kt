package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import java.nio.ByteBuffer

/** Output buffers of a started codec, looked up by the index that dequeueOutputBuffer gave. */
class OutputBufferCompat(private val codec: MediaCodec) {
    /**
     * Null for an index not dequeued, or when output goes to a Surface.
     */
    operator fun get(index: Int): ByteBuffer? = codec.getOutputBuffer(index)
}
