/*
 * Maps the first bytes of a file to an image format. Each case compares a fixed byte run at an
 * offset, the first match wins, and anything else is UNSUPPORTED.
 */
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat {
    JPEG, PNG, GIF, WEBP, BMP, UNSUPPORTED;

    companion object {
        /** Reads the format from the first bytes (the magic number) of a file. */
        @JvmStatic
        fun fromHeader(header: ByteArray): ImageFileFormat {
            // Yields false when the header is too short to hold the run. A truncated header
            // therefore never indexes out of range and falls through to UNSUPPORTED.
            fun at(offset: Int, vararg bytes: Int) =
                header.size >= offset + bytes.size && bytes.indices.all { header[offset + it] == bytes[it].toByte() }
            return when {
                at(0, 0xFF, 0xD8, 0xFF) -> JPEG
                at(0, 0x89, 'P'.code, 'N'.code, 'G'.code) -> PNG
                at(0, 'G'.code, 'I'.code, 'F'.code, '8'.code) -> GIF
                at(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && at(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> WEBP
                at(0, 'B'.code, 'M'.code) -> BMP
                else -> UNSUPPORTED
            }
        }
    }
}
