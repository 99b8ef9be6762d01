package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Resettable
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.roundToInt

/** A pooled, writable [Requested]; region and transformation are copied in, so the caller keeps its own. */
class Request private constructor() : Requested, Recyclable, Resettable {
    override var alsoRecyclable: Recyclable? = null

    override var region: MultiRect = MultiRect.permanent()
        set(value) = field.set(value)
    override var transformation: Transformation = Transformation.permanent()
        set(value) = field.set(value)
    override var sourceSampling = 1f
    private var previewMode = false
    override val isPreviewMode get() = previewMode
    override val width get() = (region.width / sourceSampling).roundToInt()
    override val height get() = (region.height / sourceSampling).roundToInt()

    fun setIsPreviewMode(isPreviewMode: Boolean): Request {
        previewMode = isPreviewMode
        return this
    }

    fun set(requested: Requested): Request {
        region = requested.region
        transformation = requested.transformation
        sourceSampling = requested.sourceSampling
        previewMode = requested.isPreviewMode
        return this
    }

    fun isSame(requested: Requested) = previewMode == requested.isPreviewMode && sourceSampling == requested.sourceSampling &&
            region == requested.region && transformation == requested.transformation

    override fun reset() {
        region.setEmpty()
        transformation.reset()
        sourceSampling = 1f
        previewMode = false
    }

    override fun recycle() = Companion.recycle(this)

    companion object : Recycler<Request>(creator = { Request() }) {
        /** A new request for the source of an operation, asking for the same as [requested]. */
        @JvmStatic
        fun generateSourceRequest(requested: Requested): Request = obtain().set(requested)
    }
}
