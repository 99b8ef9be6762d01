package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.WorkerThread
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.ceil
import kotlin.math.floor
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** An image file, content uri or drawable/raw resource, read with Android's decoders. */
class ImageSource private constructor(private val uri: Uri?, @DrawableRes private val resourceId: Int) {

    /**
     * A uri without a scheme is taken as a plain file path.
     */
    private val isFile get() = resourceId == 0 && uri != null && (uri.scheme == null || uri.scheme == "file")

    private fun openStream(): InputStream? = try {
        when {
            resourceId != 0 -> PESDK.getAppResource().openRawResource(resourceId)
            uri == null -> null
            isFile -> FileInputStream(uri.path)
            else -> PESDK.getAppContext().contentResolver.openInputStream(uri)
        }
    } catch (e: Exception) {
        // Any failure to open yields null, which callers treat as an unreadable source.
        null
    }

    /** The format read from the file header. */
    val imageFormat: ImageFileFormat by lazy {
        openStream()?.use {
            val header = ByteArray(12)
            // Only the bytes actually read are matched. A short file can't match on unfilled
            // zeros, and -1 from an empty stream becomes an empty header.
            ImageFileFormat.fromHeader(header.copyOf(it.read(header).coerceAtLeast(0)))
        } ?: ImageFileFormat.UNSUPPORTED
    }

    /** Unrotated width and height as BitmapFactory reads them; 0 when it can not read the file. */
    private val bounds: IntArray by lazy {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream()?.use { BitmapFactory.decodeStream(it, null, options) }
        // outWidth and outHeight are negative when decoding fails. They are clamped to 0 so
        // isSupportedImage turns false.
        intArrayOf(options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
    }

    /** Rotation in degrees from the EXIF orientation tag. */
    private val rotation: Int by lazy {
        try {
            val exif = when {
                isFile -> ExifInterface(uri!!.path!!)
                // ExifInterface reads a stream only from API N. Before that, non-file sources get
                // rotation 0.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> openStream()?.use { ExifInterface(it) }
                else -> null
            }
            when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    val isSupportedImage: Boolean
        get() = bounds[0] > 0 && bounds[1] > 0

    /** Size with the EXIF rotation, ImageSize.ZERO when the image is not readable. */
    val size: ImageSize by lazy {
        if (isSupportedImage) ImageSize(bounds[0], bounds[1], rotation) else ImageSize.ZERO
    }

    /**
     * Decodes [region] of the unrotated image. [fullRect] stands for the whole image as shown (with its
     * rotation) and so gives the scale of [region]. The result is sampled down by powers of two until its
     * longer side fits [maxSideLength].
     */
    @WorkerThread
    fun getBitmap(fullRect: MultiRect, region: MultiRect, maxSideLength: Int = Int.MAX_VALUE): Bitmap? {
        if (!isSupportedImage) return null
        // Maps region from fullRect units to image pixels, e.g. an image 4000 wide under a
        // fullRect 1000 wide gives 4.
        val scale = size.width / fullRect.width
        val rect = Rect(
            floor(region.left * scale).toInt(), floor(region.top * scale).toInt(),
            ceil(region.right * scale).toInt(), ceil(region.bottom * scale).toInt()
        )
        // Clips to the unrotated image. A region wholly outside it gives null.
        if (!rect.intersect(0, 0, bounds[0], bounds[1])) return null
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Example: a rect 5000 wide with maxSideLength 2048 takes 5000, then 2500, then 1250, so
        // inSampleSize is 4.
        while (maxOf(rect.width(), rect.height()) / options.inSampleSize > maxSideLength) options.inSampleSize *= 2
        return openStream()?.use {
            try {
                @Suppress("DEPRECATION")
                BitmapRegionDecoder.newInstance(it, false)?.run {
                    try {
                        decodeRegion(rect, options)
                    } finally {
                        // The decoder is recycled after every decode, also when decodeRegion
                        // throws.
                        recycle()
                    }
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(uri: Uri?) = ImageSource(uri, 0)

        @JvmStatic
        fun create(@DrawableRes resourceId: Int) = ImageSource(null, resourceId)
    }
}
