package ly.img.android.pesdk.kotlin_extension

import android.os.Parcelable

/**
 * A [Parcelable] without file descriptors.
 */
interface KParcelable : Parcelable {
    override fun describeContents() = 0
}
