package ly.img.android.pesdk.backend.layer.base

import android.support.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** A layer drawn with GL into the result of the layer combine operation. */
abstract class GlLayer(stateHandler: StateHandler) : UILayer(stateHandler) {
    private var needSetup = true

    /** Prepares the GL objects of the layer, once, on the GL thread before the first draw. */
    @WorkerThread
    protected abstract fun glSetup()

    /** Draws the layer for [requested] into the bound frame buffer. */
    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)

    @WorkerThread
    fun glDrawLayer(requested: Requested) {
        // Setup runs at the first draw, on the drawing GL thread. The flag is cleared only after
        // glSetup returns, so a setup that throws runs again on the next draw.
        if (needSetup) {
            glSetup()
            needSetup = false
        }
        onDrawLayer(requested)
    }
}
