package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The model for trim. In this model you set the trim start and end points.
 *
 * Events:
 *  - [STATE_REVERTED][Event.STATE_REVERTED]
 *  - [START_TIME][Event.START_TIME]
 *  - [END_TIME][Event.END_TIME]
 *
 */
open class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Trim settings are only allowed when the license includes the TRIM feature.
     */
    override fun isAllowedWithLicensed(): Boolean
        = hasFeature(Feature.TRIM)

    /**
     * The setting for trim start position in nanoseconds.
     *
     * @see Event.START_TIME
     */
    var startTimeInNanoseconds: Long by value(
        0L,
        callOnChange = Event.START_TIME,
        persistent = true,
        revertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker = true
    )

    /**
     * The setting for trim end position in nanoseconds.
     *
     * @see Event.END_TIME
     */
    var endTimeInNanoseconds: Long by value(
        -1L,
        callOnChange = Event.END_TIME,
        persistent = true,
        revertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker = true
    )

    /**
     * Parcelable creator; each parcel goes through the parcel constructor so that persistent
     * values such as the trim times come back.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel): TrimSettings = TrimSettings(source)
            override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
        }
    }


    @ImglyEvents
    object Event {
        /**
         * Prefix for the event names, for example "TrimSettings.START_TIME".
         */
        private const val CLASS = "TrimSettings"

        /**
         * Will be called when the state was reverted.
         */
        const val STATE_REVERTED = "${CLASS}.STATE_REVERTED"

        /**
         * Will be called when [startTimeInNanoseconds] is changed.
         */
        const val START_TIME = "${CLASS}.START_TIME"

        /**
         * Will be called when [endTimeInNanoseconds] is changed.
         */
        const val END_TIME = "${CLASS}.END_TIME"

    }

}
