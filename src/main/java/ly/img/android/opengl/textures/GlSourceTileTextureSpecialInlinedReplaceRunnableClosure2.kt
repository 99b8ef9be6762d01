package ly.img.android.opengl.textures

import kotlin.concurrent.withLock
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.mapToRotatedSource

/**
 * Loads the sharp tile for the currently requested area on a worker thread and hands the result to
 * the texture.
 */
class GlSourceTileTextureSpecialInlinedReplaceRunnableClosure2(
        private val id: String,
        name: String,
        private val texture: GlSourceTileTexture
) : ThreadUtils.ReplaceThreadRunnable(name) {
    override fun run() {
        val c = RecyclerMark.obtain()
        val imageSource = texture.imageSource

        val requestArea = MultiRect.obtainIn(c, texture.sharpTileBufferRectRequest)

        // Scale needed to fit the request into the buffer, capped at 1, so a buffer of 1024 for a
        // 4096-wide area gives 0.25.
        val wantedScale = (texture.sharpTileBufferSize[0] / requestArea.width).butMax(1f)

        // Maps the request back into unrotated source coordinates by applying the negative texture
        // rotation.
        val requestAreaOriginal = MultiRect.obtainIn(c, requestArea).apply {
            mapToRotatedSource(texture.width, texture.height, -texture.rotation)
        }
        val fullRect = MultiRect.obtainIn(c, 0, 0, texture.width, texture.height)
        val requestAreaInBounds = MultiRect.obtainIn(c, requestAreaOriginal)

        // Holding updateLock keeps the buffer bitmap and its rect from changing apart from each
        // other.
        texture.updateLock.withLock {
            val bitmap = imageSource.getBitmap(fullRect, requestAreaInBounds)

            if (bitmap != null) {
                texture.sharpTileBuffer.setBitmapFromWorker(bitmap)

                // The rect is recorded at every scale, so the tile is drawn where it was taken.
                texture.sharpTileBufferRect.set(requestArea)
            } else {
                // An empty rect means no sharp tile area is currently available.
                texture.sharpTileBufferRect.setEmpty()
            }
        }

        // Recycles every MultiRect obtained into c in one call, after the lock is released.
        c.recycle()
        // Listeners are notified even when no bitmap was loaded, so they also see the cleared
        // rect.
        texture.callOnUpdateEvent()
    }
}
