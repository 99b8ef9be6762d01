package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import ly.img.android.pesdk.annotations.ImglyEvents

/**
 * A null parcel builds default settings; a non-null one restores them through SaveSettings.
 */
class PhotoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(parcel) {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoEditorSaveSettings> = object : Parcelable.Creator<PhotoEditorSaveSettings> {
            // Used by Parcelable when unpacking; it must call the parcel constructor so saved
            // values are read back.
            override fun createFromParcel(source: Parcel): PhotoEditorSaveSettings = PhotoEditorSaveSettings(source)
            override fun newArray(size: Int): Array<PhotoEditorSaveSettings?> = arrayOfNulls(size)
        }
    }

    /**
     * A developer can determine the export behavior of properties.
     * For this we have several predetermined SavePolicy in the class [PhotoEditorSaveSettings.SavePolicy].
     */
    object SavePolicy {
        /**
         * These fields are aliases of the SaveSettings.SavePolicy values, so comparing against
         * either gives the same result.
         */
        @JvmField
        val RETURN_ALWAYS_ONLY_OUTPUT = SaveSettings.SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT

        @JvmField
        val RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY = SaveSettings.SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY

        @JvmField
        val KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT = SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT

        @JvmField
        val KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY = SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY

        /**
         * Creates only a setting list out of the source uri without render.
         */
        @JvmField
        val RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST = SaveSettings.SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST
    }

    /**
     * These names use the prefix "EditorSaveSettings", not the class name, so listeners must match
     * these exact strings.
     */
    @ImglyEvents
    object Event {
        /**
         * The output path changed.
         */
        const val OUTPUT_PATH = "EditorSaveSettings.OUTPUT_PATH"

        /**
         * The jpeg quality changed.
         */
        const val JPEG_QUALITY = "EditorSaveSettings.JPEG_QUALITY"

        /**
         * If the size get changed, then this Event is fired
         */
        const val CHANGE_SIZE = "EditorSaveSettings.CHANGE_SIZE"

        /**
         * Mark a moment when Export starts
         */
        const val EXPORT_START = "EditorSaveSettings.EXPORT_START"

        /**
         * Mark a moment when Export ends
         */
        const val EXPORT_DONE = "EditorSaveSettings.EXPORT_DONE"
    }

}
