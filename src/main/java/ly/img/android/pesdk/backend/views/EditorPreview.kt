package ly.img.android.pesdk.backend.views

import android.content.Context
import android.util.AttributeSet

/**
 * This preview view is a GlGround view with preview state handling
 */
class EditorPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        GlGround(context, attrs) {

    override fun onSizeChanged(width: Int, height: Int, oldViewWidth: Int, oldViewHeight: Int) {
        super.onSizeChanged(width, height, oldViewWidth, oldViewHeight)

        // getLocationOnScreen fills this two-element array with the view's x and y in screen
        // pixels.
        val globalPos = IntArray(2)

        getLocationOnScreen(globalPos)

        // The preview rectangle uses screen coordinates, not view-local ones, so state consumers
        // can map it against other on-screen views.
        showState.setPreviewSize(globalPos[0], globalPos[1], width, height)
        // Marking the preview dirty after the size update makes the next frame use the new bounds.
        showState.callPreviewDirty()
    }

    /**
     * Call this method when the UI will be paused and resumed, ensure that the same time the
     * Activity is paused or resumed.
     *
     * @see EditorShowState.notifyOnPause
     */
    fun onPause() {
        showState.notifyOnPause()
    }

    /**
     * Call this method when the UI will resume and be paused, ensure that the same time the
     * Activity is resumed or paused.
     *
     * @see EditorShowState.notifyOnResume
     */
    fun onResume() {
        showState.notifyOnResume()
    }

    /**
     * Call this method to shutdown the editor.
     *
     * @see EditorShowState.notifyOnShutdown
     */
    fun onShutdown() {
        showState.notifyOnShutdown()
    }

    /**
     * Signals readiness once per instance, during construction, before any size change arrives.
     */
    init {
        showState.callReady()
    }
}
