package ly.img.android.pesdk.backend.layer.base

import android.support.annotation.WorkerThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** A GL layer that may read what is drawn below it, the backdrop. */
abstract class GlBackdropLayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    /** Whether [glDrawLayer] needs the backdrop. */
    abstract fun needBackdrop(): Boolean

    /** Draws the layer for [requested]; [backdrop] holds everything drawn below it, when [needBackdrop]. */
    @WorkerThread
    abstract fun glDrawLayer(requested: Requested, backdrop: GlTexture?)
}
