package ly.img.android.pesdk.backend.model.state.manager

/**
 * An object bound to a [StateHandler], see [stateHandlerResolve].
 */
interface StateHandlerBindable {
    /**
     * Set before the object is used; RoxOperator assigns it while building a chain.
     */
    val stateHandler: StateHandler
}
