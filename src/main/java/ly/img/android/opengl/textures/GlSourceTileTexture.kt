package ly.img.android.opengl.textures

import android.graphics.RectF
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.mapToRotatedSource

/**
 * The source of the render chain. An image is held as a downscaled base texture of the whole image
 * plus a sharp tile of the requested area, loaded on the worker; a video plays in a [GlVideoTexture].
 * Areas are given in pixels of the source as shown, that is with its rotation.
 */
class GlSourceTileTexture {
    lateinit var imageSource: ImageSource
        private set
    private var isVideo = false
    private val videoTexture = GlVideoTexture()

    /** Size of the source as shown and its rotation against the decoded pixels. */
    var width = 1
        private set
    var height = 1
        private set
    var rotation = 0
        private set

    val updateLock = ReentrantLock()
    val sharpTileBuffer = GlImageTexture().also { it.setBehave(GLES20.GL_LINEAR) }
    val sharpTileBufferRect: MultiRect = MultiRect.permanent()
    val sharpTileBufferRectRequest: MultiRect = MultiRect.permanent()
    /**
     * Square tile limit of the longer display side; for example, a 1080 x 1920 display gives 1920
     * x 1920.
     */
    val sharpTileBufferSize = PESDK.getAppResource().displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }.let { intArrayOf(it, it) }

    private val baseTexture = GlImageTexture().also { it.setBehave(GLES20.GL_LINEAR) }
    /**
     * Base bitmap size against the source; for example, a source 4000 wide decoded to 1920 gives
     * 0.48.
     */
    private var baseScale = 1f
    /**
     * Lazy, as only synchronous loads use it.
     */
    private val syncTexture by lazy { GlImageTexture().also { it.setBehave(GLES20.GL_LINEAR) } }
    private val shape = SourceShape()
    private val program = GlProgramShapeDraw()
    private val identity = Transformation.permanent()
    private val tileLoader = TileLoader(
        "sharpTile", "GlSourceTileTexture" + System.identityHashCode(this), this
    )
    private var onUpdate: (() -> Unit)? = null

    init {
        // A new video frame triggers the same update callback as a loaded tile.
        videoTexture.onUpdate = { callOnUpdateEvent() }
    }

    fun setOnUpdate(onUpdate: () -> Unit) {
        this.onUpdate = onUpdate
    }

    fun callOnUpdateEvent() {
        onUpdate?.invoke()
    }

    fun hasSource() = isVideo || this::imageSource.isInitialized

    /** Takes the image and decodes its base texture, fitting the screen; the upload follows on the GL thread. */
    fun setSource(source: ImageSource) {
        // Switching to an image drops the video source.
        if (isVideo) {
            videoTexture.releaseSource()
            isVideo = false
        }
        val size = source.size
        updateLock.withLock {
            imageSource = source
            // At least 1, so the divisions by width and height never divide by zero.
            width = size.width.coerceAtLeast(1)
            height = size.height.coerceAtLeast(1)
            rotation = size.rotation
            // The old tile belongs to the previous source, so its rect is cleared under the lock
            // the loader uses.
            sharpTileBufferRect.setEmpty()
        }
        val full = MultiRect.obtain(0, 0, width, height)
        // Decoding works on unrotated pixels, so the area is turned back by the rotation.
        val original = MultiRect.obtain(full).also { it.mapToRotatedSource(width, height, -rotation) }
        // Decodes on the calling thread; a null bitmap keeps the old base texture and baseScale.
        source.getBitmap(full, original, sharpTileBufferSize[0])?.also {
            baseScale = maxOf(it.width, it.height) / maxOf(width, height).toFloat()
            baseTexture.setBitmapFromWorker(it)
        }
        full.recycle()
        original.recycle()
    }

    fun setSource(source: VideoSource) {
        width = source.width.coerceAtLeast(1)
        height = source.height.coerceAtLeast(1)
        rotation = 0
        isVideo = true
        videoTexture.setSource(source)
    }

    /**
     * Draws [region] of the source into [target]. With [loadSync] an image region is decoded in full
     * resolution right now, else the base texture is drawn with the sharp tile over it and a missing
     * sharp tile is requested from the worker.
     */
    fun loadBufferedTexture(region: MultiRect, target: GlFrameBufferTexture, loadSync: Boolean) {
        // Cleared first, so parts of the region outside the source stay transparent.
        target.startRecord(true)
        when {
            isVideo -> {
                // The video texture is external, so the OES variant is used, then reset for
                // images.
                program.useDynamicInput = true
                draw(videoTexture, 0f, 0f, width.toFloat(), height.toFloat(), region)
                program.useDynamicInput = false
            }
            // Without a source, the target stays cleared.
            !this::imageSource.isInitialized -> Unit
            loadSync -> {
                // Clipped, as only pixels inside the source can be decoded.
                val area = MultiRect.obtain(region).also { clipToSource(it) }
                val original = MultiRect.obtain(area).also { it.mapToRotatedSource(width, height, -rotation) }
                val full = MultiRect.obtain(0, 0, width, height)
                // Decodes at full resolution on this thread; a null bitmap draws nothing.
                imageSource.getBitmap(full, original)?.also {
                    syncTexture.setBitmap(it)
                    draw(syncTexture, area.left, area.top, area.right, area.bottom, region)
                }
                area.recycle()
                original.recycle()
                full.recycle()
            }
            else -> {
                // The base is drawn first, so the sharp tile covers it where they overlap.
                draw(baseTexture, 0f, 0f, width.toFloat(), height.toFloat(), region)
                // Held while the tile rect and the request are read and set, so the loader cannot
                // change them midway. The loader decodes while holding it, so this can wait for a
                // decode.
                updateLock.withLock {
                    val tile = sharpTileBufferRect
                    if (!tile.isEmpty && RectF.intersects(tile, region)) {
                        draw(sharpTileBuffer, tile.left, tile.top, tile.right, tile.bottom, region)
                    }
                    val area = MultiRect.obtain(region).also { clipToSource(it) }
                    // A tile is needed when the target shows more pixels per source pixel than the
                    // base has, the area fits the tile buffer and the tile does not cover it yet.
                    // Example: 1000 target pixels over a region 500 wide is 2, above a baseScale
                    // of 0.48.
                    val needsSharpTile = target.width / region.width > baseScale && area.width <= sharpTileBufferSize[0] &&
                        area.height <= sharpTileBufferSize[1] && !tile.contains(area)
                    // The same area is not requested twice in a row.
                    if (needsSharpTile && area != sharpTileBufferRectRequest) {
                        sharpTileBufferRectRequest.set(area)
                        ThreadUtils.getWorker().addTask(tileLoader)
                    }
                    area.recycle()
                }
            }
        }
        target.stopRecord()
    }

    private fun clipToSource(rect: MultiRect) {
        // With no overlap, intersect leaves the rect unchanged, so it is emptied here.
        if (!rect.intersect(0f, 0f, width.toFloat(), height.toFloat())) rect.setEmpty()
    }

    /** Draws [texture], which shows the source area left, top, right, bottom, into the viewport showing [region]. */
    private fun draw(texture: GlTexture, left: Float, top: Float, right: Float, bottom: Float, region: MultiRect) {
        // The source area is placed in region coordinates; identity keeps it in source pixels.
        val rect = MultiRect.obtain(left, top, right, bottom)
        shape.setShape(rect, identity, region, texture)
        rect.recycle()
        shape.enable(program)
        program.setUniformImage(texture)
        shape.draw()
        shape.disable()
    }

    /** A quad whose texture corners follow the source rotation, or the SurfaceTexture transform of a video. */
    private inner class SourceShape : GlShape(
        arrayOf(ATTRIBUTE_POSITION, ATTRIBUTE_TEXTURE_COORDINATE), arrayOf(FILL_VIEWPORT_VERTICES_DATA, FILL_TEXTURE_DATA), false
    ) {
        private val points = FloatArray(8)

        fun setShape(rect: MultiRect, transformation: Transformation, region: MultiRect, texture: GlTexture) {
            rect.getEdges(points)
            transformation.mapPoints(points)
            normalizeToVertexCords(points, region)
            setAttributeData(0, points)
            if (texture is GlSurfaceTexture) {
                // The SurfaceTexture matrix is a column-major 4 x 4; applied to (s, t, 0, 1), only
                // its 2D part and translation matter.
                val m = texture.transformMatrix
                for (i in 0 until 4) {
                    val s = VIDEO_CORNERS[i * 2]
                    val t = VIDEO_CORNERS[i * 2 + 1]
                    points[i * 2] = m[0] * s + m[4] * t + m[12]
                    points[i * 2 + 1] = m[1] * s + m[5] * t + m[13]
                }
            } else {
                // Corners clockwise from top left get the bitmap corners turned back by the rotation.
                val turn = (((rotation / 90) % 4) + 4) % 4
                STRIP_ORDER.forEachIndexed { i, corner ->
                    val c = (corner - turn + 4) % 4
                    points[i * 2] = BITMAP_CORNERS[c * 2]
                    points[i * 2 + 1] = BITMAP_CORNERS[c * 2 + 1]
                }
            }
            // points now holds texture coordinates; attribute 0 was copied out before they
            // replaced the positions.
            setAttributeData(1, points)
        }
    }

    fun setVideoAndAudioFrame(timeInNanoseconds: Long, isPlaying: Boolean) = videoTexture.playVideoAndAudio(timeInNanoseconds, isPlaying)
    fun seekTo(timeInNanoseconds: Long) = videoTexture.seekTo(timeInNanoseconds)
    fun seekStart() = videoTexture.seekStart()
    fun seekStop() = videoTexture.seekStop()
    /** Ends a stop and resumes a decoder that was set up paused (see [setVideoAndAudioFrame]). */
    fun startVideo() = videoTexture.run { startVideo(); playVideoAndAudio(presentationTimeInNanoseconds, true) }
    fun stopVideo() = videoTexture.stopVideo()
    fun stopVideoAndAudioDecoding() = videoTexture.stopVideoAndAudioDecoding()
    fun startFrameByFrameMode(startAtNanosecond: Long) = videoTexture.startFrameByFrameMode(startAtNanosecond)

    /** Bounds the frames to play; 0 as end means to the end of the video. */
    fun setTimeRange(startInNanoseconds: Long, endInNanoseconds: Long) {
        videoTexture.minFrameTimeInNanoseconds = startInNanoseconds
        videoTexture.maxFrameTimeInNanoseconds = endInNanoseconds
    }

    /** Waits until the next video frame is drawn; false when there is none (or the source is no video). Attaching starts decoding. */
    fun waitForNextFrame() = isVideo && videoTexture.textureHandle.let { videoTexture.waitForNextFrame() }

    val presentationTimeInNanoseconds: Long
        get() = if (isVideo) videoTexture.presentationTimeInNanoseconds else 0L

    /**
     * Loads the sharp tile for the currently requested area on a worker thread and hands the result to
     * the texture.
     */
    class TileLoader(
            private val id: String,
            name: String,
            private val texture: GlSourceTileTexture
    ) : ThreadUtils.ReplaceThreadRunnable(name) {
        override fun run() {
            val mark = RecyclerMark.obtain()
            // Read once, so a source set during this run is not used by it.
            val imageSource = texture.imageSource

            // Copied, so a newer request made while decoding does not change the area recorded
            // with this tile.
            val requestArea = MultiRect.obtainIn(mark, texture.sharpTileBufferRectRequest)

            // Maps the request back into unrotated source coordinates by applying the negative texture
            // rotation.
            val requestAreaOriginal = MultiRect.obtainIn(mark, requestArea).apply {
                mapToRotatedSource(texture.width, texture.height, -texture.rotation)
            }
            val fullRect = MultiRect.obtainIn(mark, 0, 0, texture.width, texture.height)
            val requestAreaInBounds = MultiRect.obtainIn(mark, requestAreaOriginal)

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

            // Recycles every MultiRect obtained into mark in one call, after the lock is released.
            mark.recycle()
            // Listeners are notified even when no bitmap was loaded, so they also see the cleared
            // rect.
            texture.callOnUpdateEvent()
        }
    }

    private companion object {
        /** Bitmap texture corners (t = bitmap row) clockwise from top left. */
        val BITMAP_CORNERS = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        /** Clockwise corner index of each strip point: left-top, left-bottom, right-top, right-bottom. */
        val STRIP_ORDER = intArrayOf(0, 3, 1, 2)
        /** Video texture corners in strip order; the top of a frame is t = 1 before the transform. */
        val VIDEO_CORNERS = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
    }
}
