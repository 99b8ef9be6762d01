package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of the runtime state models that a [StateHandler] creates on first use.
 */
abstract class ImglyState : StateObservable<Enum<*>>()
