/*
 * Carries no fields, so nothing is written to the parcel and CREATOR builds a fresh instance
 * without reading anything from it.
 */
package ly.img.android.pesdk.backend.exif.modes

import android.os.Parcel
import android.os.Parcelable

/** Copies every EXIF tag of the source into the export. */
class ExifModeCopyAll() : ExifMode() {
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExifModeCopyAll> {
            override fun createFromParcel(source: Parcel) = ExifModeCopyAll()
            override fun newArray(size: Int): Array<ExifModeCopyAll?> = arrayOfNulls(size)
        }
    }
}
