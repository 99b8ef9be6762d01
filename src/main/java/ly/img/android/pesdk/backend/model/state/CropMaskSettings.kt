/*
 * Holds a crop mask radius as a settings state that is written to and rebuilt from a Parcel
 * through CREATOR, with the RADIUS event name given to its value holder.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class CropMaskSettings : ImglySettings {

    object Event {
        private const val CLASS = "CropMaskSettings"
        /**
         * The class-name prefix gives the event string "CropMaskSettings.RADIUS".
         */
        const val RADIUS = "$CLASS.RADIUS"
    }

    /**
     * Starts at 0, and the boxed Integer class is passed because the value holder takes the
     * value's Java object type.
     */
    var radius by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.RADIUS))

    /** @suppress */
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            // Passes the Parcel to the constructor, which hands it on to ImglySettings.
            override fun createFromParcel(source: Parcel): CropMaskSettings = CropMaskSettings(source)

            override fun newArray(size: Int): Array<CropMaskSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
