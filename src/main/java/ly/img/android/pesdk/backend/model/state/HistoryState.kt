package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * Keeps the initial save state of each settings class, recorded by [Settings.saveInitState].
 */
class HistoryState : ImglyState() {
    internal val initialStates = HashMap<Class<*>, Settings.SaveState>()

    /**
     * Synchronized, because initialStates is a plain HashMap.
     */
    @Synchronized
    fun saveInitialState(settingsClass: Class<*>, saveState: Settings.SaveState) {
        // A later save for the same class replaces the earlier one.
        initialStates[settingsClass] = saveState
    }
}
