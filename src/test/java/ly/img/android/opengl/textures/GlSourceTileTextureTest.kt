/*
 * Writes real JPEGs to temp files with a chosen EXIF orientation and decodes them in native
 * graphics mode. The tests cover region decoding that is clipped to the image and sampled down.
 * They also cover a rotated image's reported size and rotation, with its sharp tile loaded on a
 * worker and uploaded on the next draw. The last case is a tile request wider than the sharp tile
 * buffer.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlSourceTileTextureTest {
    /**
     * The bitmap is written first and the orientation tag is set afterwards, so the stored pixels
     * stay unrotated and only the tag says how to turn them.
     */
    private fun jpeg(width: Int, height: Int, orientation: Int) = File.createTempFile("tile", ".jpg").also { file ->
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
    }

    @Test
    fun regionIsDecodedSampledWithinImage() {
        val source = ImageSource.create(Uri.fromFile(jpeg(400, 200, ExifInterface.ORIENTATION_NORMAL)))
        assertEquals(ImageFileFormat.JPEG, source.imageFormat)
        val full = MultiRect.obtain(0, 0, 200, 100) // the image at half scale
        // In image pixels the request spans 300..500 by 100..200, twice the rect; its right edge
        // is cut at the image's 400.
        val bitmap = source.getBitmap(full, MultiRect.obtain(150, 50, 250, 100), 30)!!
        assertEquals(listOf(25, 25), listOf(bitmap.width, bitmap.height)) // 100x100 pixels clipped to the image, sampled by 4
    }

    @Test
    fun sharpTileOfRotatedImageIsLoadedOnWorker() {
        val texture = GlSourceTileTexture()
        texture.setSource(ImageSource.create(Uri.fromFile(jpeg(1000, 2000, ExifInterface.ORIENTATION_ROTATE_90))))
        // Orientation 90 swaps the file's 1000 × 2000 into a reported 2000 × 1000, and the
        // rotation is kept alongside.
        assertEquals(listOf(2000, 1000, 90), listOf(texture.width, texture.height, texture.rotation))
        val loaded = CountDownLatch(1)
        texture.setOnUpdate { loaded.countDown() }
        val region = MultiRect.obtain(100, 50, 300, 150)
        val target = GlFrameBufferTexture(200, 100)
        // The first load starts the sharp tile on a worker; the latch counts down when setOnUpdate
        // fires.
        texture.loadBufferedTexture(region, target, false)
        // The base texture holds the whole image, decoded unrotated, sampled down.
        val base = GlSourceTileTexture::class.java.getDeclaredField("baseTexture").apply { isAccessible = true }.get(texture) as GlImageTexture
        // Decoded unrotated, the base keeps the file's portrait shape, its height twice its width.
        assertEquals(base.width * 2, base.height)
        assertTrue(loaded.await(5, TimeUnit.SECONDS))
        // Once the worker is done, the buffered rect equals the requested region.
        assertEquals(region, texture.sharpTileBufferRect)
        texture.loadBufferedTexture(region, target, false) // draws and so uploads the tile
        // The uploaded tile is the 200 × 100 region with width and height swapped, matching the
        // unrotated pixels.
        assertEquals(listOf(100, 200), listOf(texture.sharpTileBuffer.width, texture.sharpTileBuffer.height))
    }

    @Test
    fun tileWiderThanTheBufferKeepsItsRectAndOnlyImagePixels() {
        val texture = GlSourceTileTexture()
        texture.setSource(ImageSource.create(Uri.fromFile(jpeg(2000, 1000, ExifInterface.ORIENTATION_NORMAL))))
        // A request twice as wide as the sharp tile buffer.
        val wide = MultiRect.obtain(0, 0, texture.sharpTileBufferSize[0] * 2, 100)
        texture.sharpTileBufferRectRequest.set(wide)
        // Runs the loader directly on the test thread, so its result can be checked right after.
        GlSourceTileTexture.TileLoader("tile", "tile", texture).run()
        assertEquals(wide, texture.sharpTileBufferRect)
        // Read by reflection because the field is private.
        val tile = GlImageTexture::class.java.getDeclaredField("pendingBitmap").apply { isAccessible = true }
            .get(texture.sharpTileBuffer) as Bitmap
        val corners = listOf(0 to 0, tile.width / 2 to tile.height / 2, tile.width - 1 to tile.height - 1)
        // The blank JPEG's pixels read back as black at a corner, at the centre and at the
        // opposite corner.
        assertEquals(corners.map { Color.BLACK }, corners.map { (x, y) -> tile.getPixel(x, y) })
    }
}
