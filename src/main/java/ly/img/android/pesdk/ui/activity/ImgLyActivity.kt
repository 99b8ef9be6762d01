package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.os.Bundle
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.EditorPreview

/**
 * Shows the editor preview of the [SettingsList] given as the [SETTINGS_LIST] extra.
 */
open class ImgLyActivity : Activity(), StateHandlerBindable {

    override lateinit var stateHandler: StateHandler
    lateinit var preview: EditorPreview
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        stateHandler = StateHandler(intent.getParcelableExtra<SettingsList>(SETTINGS_LIST)!!)
        preview = EditorPreview(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        preview.onResume()
    }

    override fun onPause() {
        preview.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        preview.onShutdown()
        super.onDestroy()
    }

    companion object {
        const val SETTINGS_LIST = "SETTINGS_LIST"
    }
}
