package ly.img.android.pesdk.backend.exif.modes

import android.os.Parcelable

/** How the EXIF data of the source is carried into the export. */
abstract class ExifMode : Parcelable {
    /**
     * No file descriptors are written to the parcel, so this is always 0.
     */
    override fun describeContents() = 0
}
