package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** What an operation is asked to render: a [region] sampled down by [sourceSampling] into [width] x [height]. */
interface Requested {
    val region: MultiRect
    val sourceSampling: Float
    val transformation: Transformation
    val isPreviewMode: Boolean
    val width: Int
    val height: Int
}
