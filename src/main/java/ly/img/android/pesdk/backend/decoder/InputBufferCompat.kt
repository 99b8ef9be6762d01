package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import java.nio.ByteBuffer

/** Input buffers of a started codec, looked up by the index that dequeueInputBuffer gave. */
class InputBufferCompat(private val codec: MediaCodec) {
    /**
     * Null for an index that isn't a dequeued input buffer.
     */
    operator fun get(index: Int): ByteBuffer? = codec.getInputBuffer(index)
}
