package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {

    /**
     * Known events of this state object.
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "LoadSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        /**
         * Type [android.net.Uri]
         */
        const val SOURCE = "$CLASS.SOURCE"
    }

    /**
     * Sets or gets the source URI.
     */
    var source by ValueImp<Uri?>(null, Uri::class.java, RevertStrategy.PRIMITIVE, false, arrayOf(Event.SOURCE))

    /**
     * Delete-protection flag of the [source], `true` by default.
     */
    var isDeleteProtectedSource by
        ValueImp(true, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false)

    constructor() : super()
    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Utility method for setting [source] and [isDeleteProtectedSource] in a single call.
     *
     * @param source A URI that points to an image
     * @param deleteProtectedSource The value for [isDeleteProtectedSource]
     *
     * @return self reference
     */
    fun setSource(source: Uri, deleteProtectedSource: Boolean): LoadSettings {
        // The source is assigned before the flag, so a listener of Event.SOURCE still sees the
        // previous flag value.
        this.source = source
        this.isDeleteProtectedSource = deleteProtectedSource
        return this
    }

    /**
     * Always false, so these settings never count as a non-default change, even after a source is
     * set.
     */
    override fun hasNonDefaults(): Boolean = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            // Uses the protected parcel constructor, the only way to rebuild the state from a
            // Parcel.
            override fun createFromParcel(source: Parcel): LoadSettings = LoadSettings(source)

            override fun newArray(size: Int): Array<LoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
