package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.LayerList
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The layers drawn over the image, bottom first, the selected (active) one and the background
 * colour of the preview.
 *
 * Events:
 *  - [LAYER_LIST][Event.LAYER_LIST]
 *  - [PREVIEW_DIRTY][Event.PREVIEW_DIRTY]
 *  - [BACKGROUND_COLOR][Event.BACKGROUND_COLOR]
 */
open class LayerListSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    @ImglyEvents
    object Event {
        private const val CLASS = "LayerListSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val LAYER_LIST = "$CLASS.LAYER_LIST"
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"
        const val BACKGROUND_COLOR = "$CLASS.BACKGROUND_COLOR"
    }

    /**
     * The layer settings, with the watermark as last entry when the product has one; made on the
     * first bind, when the product is known. Saved and reverted with the other values.
     */
    @field:Settings.RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    lateinit var layerSettingsList: LayerList
        private set

    /** RGBA of the preview background, each 0..1. */
    var backgroundColor: FloatArray by value(floatArrayOf(0f, 0f, 0f, 1f), callOnChange = Event.BACKGROUND_COLOR)

    /** The selected layer that gets the touch events, or null. */
    @Volatile
    var active: LayerSettings? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Kept when already set, so a list made earlier is not replaced.
        if (!::layerSettingsList.isInitialized) layerSettingsList = LayerList(this)
    }

    /** Also true when a layer has non-default values. */
    override fun hasNonDefaults() = super.hasNonDefaults() || layerSettingsList.any { it.hasNonDefaults() }

    fun addLayer(layerSettings: LayerSettings) {
        // Without a handler the layer is only listed; binding and the image rect are skipped.
        settingsHandler?.let {
            // layer is made lazily and checks for a state handler, so binding must come first.
            layerSettings.crossBind(it)
            it.getStateModel(EditorShowState::class.java).imageRect?.let { rect -> layerSettings.layer.setImageRect(rect) }
        }
        layerSettingsList.add(layerSettings)
        dispatchEvent(Event.LAYER_LIST)
    }

    /**
     * Selects a layer, or clears the selection with null; the old layer is deactivated and the new
     * one activated.
     */
    fun setSelected(layerSettings: LayerSettings?) {
        val old = active
        // Selecting the same layer again does nothing and fires no event.
        if (old != layerSettings) {
            // Set before the callbacks, so they already see the new selection.
            active = layerSettings
            // Reading layer creates it if needed, which throws when the settings are not bound.
            old?.layer?.onDeactivated()
            layerSettings?.layer?.onActivated()
            dispatchEvent(Event.PREVIEW_DIRTY)
        }
    }

    /**
     * The settings of one layer; the layer itself is made from them on first use.
     */
    abstract class LayerSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

        /**
         * Kotlin's lazy is synchronized by default, so the layer is made once, on first access.
         */
        val layer: LayerI by lazy {
            // Throws IllegalStateException while unbound; lazy then tries again on the next
            // access.
            check(hasStateHandler()) { "${javaClass.name} is not bound to a StateHandler" }
            createLayer()
        }

        protected abstract fun createLayer(): LayerI

        abstract fun getLayerToolId(): String?

        abstract fun isSingleton(): Boolean

        /** True for settings that are not written into a parcel. */
        open fun excludeInParcel() = false

        /**
         * Binds these settings to the StateHandler of the list they are in.
         */
        fun crossBind(stateHandler: StateHandler) {
            onBind(stateHandler)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LayerListSettings> = object : Parcelable.Creator<LayerListSettings> {
            override fun createFromParcel(source: Parcel): LayerListSettings = LayerListSettings(source)
            override fun newArray(size: Int): Array<LayerListSettings?> = arrayOfNulls(size)
        }
    }
}
