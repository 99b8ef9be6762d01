package ly.img.android.pesdk.backend.decoder

import ly.img.android.pesdk.backend.model.ImageSize

internal class VideoSourceSizeClosure2(
  private val source: VideoSource
): () -> ImageSize {
  /**
   * Any failure while reading the format or rotation yields ImageSize.ZERO, so callers need to
   * handle a zero size.
   */
  override fun invoke(): ImageSize = try {
    ImageSize(
        source.getVideoFormat().getInteger("width"),
        source.getVideoFormat().getInteger("height"),
        source.getRotation()
    )
  } catch (ex: Exception) {
    ImageSize.ZERO
  }
}
