package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The crop of the image: the crop rect in image pixels (the whole image until one is set) and
 * the crop aspect.
 *
 * Events:
 *  - [ASPECT][Event.ASPECT]
 *  - [CROP_RECT_TRANSLATE][Event.CROP_RECT_TRANSLATE]
 */
open class TransformSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Each name is "<CLASS>.<EVENT>". StateHandler splits it at the first dot to find the
     * generated class, so CLASS must hold no dot and must match the class name.
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "TransformSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val ASPECT = "$CLASS.ASPECT"
        const val CROP_RECT_TRANSLATE = "$CLASS.CROP_RECT_TRANSLATE"
    }

    /**
     * A crop aspect. With a crop size the crop keeps its ratio and the export gets exactly that
     * size; a masked crop is exported through the round crop mask if [shouldExportCropMask].
     */
    class AspectConfig @JvmOverloads constructor(
        val cropWidth: Int = 0,
        val cropHeight: Int = 0,
        val isMaskedCrop: Boolean = false,
        private val exportCropMask: Boolean = true
    ) : Serializable {
        /**
         * Both sides must be positive. The default 0 x 0 means a free aspect with no fixed ratio.
         */
        val isHasFixedSize: Boolean
            get() = cropWidth > 0 && cropHeight > 0

        fun shouldExportCropMask() = exportCropMask
    }

    /**
     * Assigning a new config dispatches ASPECT.
     */
    var aspectConfig: AspectConfig by value(AspectConfig(), callOnChange = Event.ASPECT)

    /**
     * Null means the whole source image. Setting it dispatches CROP_RECT_TRANSLATE.
     */
    private var crop: RectF? by value(null as RectF?, revertStrategy = RevertStrategy.CLONE_REVERT, callOnChange = Event.CROP_RECT_TRANSLATE)

    /** RGBA (each 0..1) outside a masked crop. */
    var cropMaskColor: FloatArray by value(floatArrayOf(0f, 0f, 0f, 0f))

    /** True while the crop is edited; the crop mask is then not drawn. */
    var isInEditMode: Boolean by value(false, persistent = false, revertStrategy = RevertStrategy.NONE, isHasChangesMarker = false)

    /**
     * Sets the crop rect in image pixels.
     */
    fun setCropRect(rect: RectF) {
        // Stores a copy, so the caller may reuse or change rect later without moving the stored
        // crop.
        crop = RectF(rect)
    }

    /**
     * Writes the crop rect in image pixels into [rect]: the set crop rect or the whole image,
     * narrowed to the centred rect of the aspect's ratio when the aspect has a fixed size.
     */
    fun getCropRect(rect: MultiRect): MultiRect {
        val base = crop
        if (base != null) {
            rect.set(base)
        } else {
            // With no crop set, the full source size from LoadState is the crop.
            val size = getStateModel(LoadState::class.java).sourceSize
            rect.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
        }
        val aspect = aspectConfig
        // A rect with no positive height is returned as it is, not narrowed.
        if (aspect.isHasFixedSize && rect.height() > 0) {
            // The crop is narrowed to the largest centred rect of the aspect ratio. Example: 1000
            // x 500 with a 1:1 aspect gives ratio 1, width min(1000, 500) = 500, height 500, x
            // from 250 to 750. 1000 x 1000 with 16:9 keeps width 1000 and height 562.5.
            val ratio = aspect.cropWidth.toFloat() / aspect.cropHeight
            val width = Math.min(rect.width(), rect.height() * ratio)
            val height = width / ratio
            val centerX = rect.centerX()
            val centerY = rect.centerY()
            rect.set(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f)
        }
        return rect
    }

    /**
     * Fills a MultiRect taken from MultiRect.obtain().
     */
    fun obtainCropRect(): MultiRect = getCropRect(MultiRect.obtain())

    /**
     * The crop rect mapped through [transformation], for example into the coordinates of a request.
     */
    fun obtainFitRect(transformation: Transformation): MultiRect = obtainCropRect().apply { mapRectWith(transformation) }

    /**
     * The transformation from source pixels into the transformed image. There is no rotation or
     * flip, so it is the identity.
     */
    fun obtainImageTransformation(): Transformation = Transformation.obtain().apply { reset() }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            // Reads back the values written by ImglySettings when parcelled.
            override fun createFromParcel(source: Parcel): TransformSettings = TransformSettings(source)
            override fun newArray(size: Int): Array<TransformSettings?> = arrayOfNulls(size)
        }
    }
}
