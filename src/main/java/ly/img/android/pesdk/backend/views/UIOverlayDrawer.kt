package ly.img.android.pesdk.backend.views

import android.graphics.Canvas
import android.support.annotation.MainThread

/**
 * Something that draws UI over the preview, see [ly.img.android.pesdk.backend.model.state.EditorShowState.enableUiDrawback].
 */
interface UIOverlayDrawer {
    @MainThread
    fun onDrawUI(canvas: Canvas)
}
