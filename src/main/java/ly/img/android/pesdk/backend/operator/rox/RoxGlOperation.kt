package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI

/**
 * A [RoxOperation] whose result is rendered with OpenGL as a [GlTexture].
 */
abstract class RoxGlOperation : RoxOperation() {

    private val glClearScissor: GlClearScissor by SetupInit { GlClearScissor() }

    override fun setup() {
        // Every GL operation runs its GL preparation through this single setup hook.
        glSetup()
    }

    /**
     * Called from [setup] to prepare the [RoxOperation]
     * for working with GL
     */
    protected open fun glSetup() {}

    /**
     * Passes the texture of [doOperation] to the result, if there is one.
     */
    override fun doOperation(requested: Requested, result: ResultI) {
        // A null texture leaves the result unset rather than clearing it.
        doOperation(requested)?.let {
            result.setResult(it)
        }
    }

    /**
     * @param requested the details about what the operation needs to calculate
     * @return the resulting texture, or null if there is no result
     */
    protected abstract fun doOperation(requested: Requested): GlTexture?

    override fun toString(): String {
        // Uses the runtime class name, so subclasses report their own name.
        return StringBuilder("RoxGlOperation{")
                .append("id=").append(javaClass.name).append('}')
                .toString()
    }
}
