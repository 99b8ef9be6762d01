@file:JvmName("ImglySettingsKt")

package ly.img.android.pesdk.backend.model.state.manager

/**
 * Fetches the settings model of type T from this list, applies block to it, and returns the list
 * for chaining.
 */
inline fun <reified T : Settings<*>> SettingsList.configure(block: T.() -> Unit): SettingsList {
    val settingsModel: T = this.getSettingsModel(T::class.java)
    settingsModel.block()
    return this
}
