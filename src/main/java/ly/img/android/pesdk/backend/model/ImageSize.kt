package ly.img.android.pesdk.backend.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.IntRange
import android.support.annotation.Size

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * This class handle the size of an image.
 */
class ImageSize : Parcelable {
    /**
     * The width stores the width of the image. It is always fix foreseeable and must not be updated after
     * creating the [ImageSize] object.
     */
    @JvmField
    @IntRange(from = 0)
    val width: Int
    /**
     * The height stores the height of the image. It is always fix foreseeable and must not be updated after
     * creating the [ImageSize] object.
     */
    @JvmField
    @IntRange(from = 0)
    val height: Int

    /**
     * The real width of the image.
     */
    @JvmField
    @IntRange(from = 0)
    val realWidth: Int

    /**
     * The real height of the image.
     */
    @JvmField
    @IntRange(from = 0)
    var realHeight: Int

    /**
     * The rotation of the image in degree.
     */
    val rotation: Int

    /**
     * The working format of the image.
     */
    @JvmField
    val config: Bitmap.Config

    /**
     * The aspect of the image.
     */
    val aspect: Float
        get() {
            // A zero size reports an aspect of 1 instead of dividing by zero or producing NaN or
            // infinity.
            return if (this.isZero) 1f else width.toFloat() / height
        }

    /**
     * Check if the image is zero size.
     *
     * @return true if zero size.
     */
    val isZero: Boolean
        get() = width <= 0 || height <= 0

    /**
     * This is the class companion. It contains the static vals and methods for handling
     * [ImageSize] object. Normally you will not call much static methods on [ImageSize] Objects.
     */
    companion object {

        /**
         * An empty static ImageSize Object.
         */
        @JvmField
        val ZERO = ImageSize(0, 0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageSize> {
            override fun createFromParcel(source: Parcel): ImageSize {
                return ImageSize(source)
            }

            override fun newArray(size: Int): Array<ImageSize?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * @param width the initial set width of the image.
     * @param height the initial set height of the image.
     * @param config the working format of the image.
     * @param rotation the initial rotation of the image in degree
     */
    @JvmOverloads
    constructor(@IntRange(from = 0) width: Int,
                @IntRange(from = 0) height: Int,
                config: Bitmap.Config = Bitmap.Config.ARGB_8888,
                rotation: Int = 0) {
        this.realWidth = width
        this.realHeight = height
        this.rotation = rotation
        // A rotation of 90 or 270 swaps the width and height, while realWidth and realHeight keep
        // the unrotated values. Example: 400x300 with rotation 90 gives width 300 and height 400.
        // A negative rotation such as -90 gives a remainder of -90, so it does not swap.
        if (rotation % 180 == 90) {
            this.width = height
            this.height = width
        } else {
            this.width = width
            this.height = height
        }
        this.config = config
    }

    constructor(@IntRange(from = 0) width: Int, @IntRange(from = 0) height: Int, rotation: Int = 0) : this(width, height, Bitmap.Config.ARGB_8888, rotation)

    /**
     * Compare two [ImageSize] object on its width height and configuration.
     *
     * @param other the second [ImageSize] object.
     * @return true if they are equal else false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as ImageSize

        if (width != other.width) return false
        if (height != other.height) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        var result = width
        result = 31 * result + height
        result = 31 * result + config.hashCode()
        return result
    }

    constructor(@Size(2) size: IntArray, rotation: Int = 0) : this(size, Bitmap.Config.ARGB_8888, rotation)

    /**
     * This constructor takes an IntArray with size 2 as a parameter.
     * The IntArray can be obtained for example as following:
     * `val array = intArrayOf(width, height)`
     * `val config = Bitmap.Config.ARGB_8888`
     * `val size = ImageSize(array, config)`
     *
     * @param size   the initial size, an IntArray with the size of 2 must be provided.
     * @param config the configuration of the image.
     * @param rotation the given rotation of the image.
     *
     * @see ImageSize
     */
    @JvmOverloads
    constructor(@Size(2) size: IntArray, config: Bitmap.Config = Bitmap.Config.ARGB_8888, rotation: Int = 0) : this(size[0], size[1], config, rotation) {}

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order written here must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.realWidth)
        dest.writeInt(this.realHeight)
        dest.writeInt(this.width)
        dest.writeInt(this.height)
        dest.writeInt(this.rotation)
        dest.writeSerializable(this.config)
    }

    override fun toString(): String {
        return "ImageSize(" +
                "width=$width, " +
                "height=$height, " +
                "realWidth=$realWidth, " +
                "realHeight=$realHeight, " +
                "rotation=$rotation, " +
                "config=$config)"
    }

    /**
     * The width and height are read back as stored instead of being derived again from the
     * rotation, so no second swap happens.
     */
    protected constructor(parcel: Parcel) {
        this.realWidth = parcel.readInt()
        this.realHeight = parcel.readInt()
        this.width = parcel.readInt()
        this.height = parcel.readInt()
        this.rotation = parcel.readInt()
        this.config = parcel.readSerializable() as Bitmap.Config
    }
}
