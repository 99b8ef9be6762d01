package ly.img.android.pesdk.backend.model.state.manager

/**
 * Estate handler resolves automatically if they are not set.
 * If it is possible, set every time the state model during the init method and NOT use this delegate.
 */
inline fun <reified T : StateObservable<*>>
        StateHandlerBindable.stateHandlerResolve(): Lazy<T> {
    // The lookup is deferred until the first read, so the receiver's state handler must be bound
    // by then; the result is cached afterwards.
    return lazy { stateHandler.getStateModel(T::class.java) }
}

/**
 * Estate handler resolves automatically if they are not set.
 * If it is possible, set every time the state model during the init method and NOT use this delegate.
 *
 * @param settings from a constructor
 */
inline fun <reified T : StateObservable<*>>
        StateHandlerBindable.stateHandlerResolve(settings: T?): Lazy<T> {
    // A non-null settings instance wins over the handler lookup, which then never runs.
    return lazy { settings ?: stateHandler.getStateModel(T::class.java) }
}

/**
 * Estate handler resolves automatically if they are not set.
 * If it is possible, set every time the state model during the init method and NOT use this delegate.
 */
inline fun <reified T : StateObservable<*>>
        StateObservable<*>.stateHandlerResolve(): Lazy<T> {
    // Resolves through this state object's own model lookup instead of a bindable's state handler.
    return lazy { getStateModel(T::class.java) }
}

/**
 * Estate handler resolves automatically if they are not set.
 * If it is possible, set every time the state model during the init method and NOT use this delegate.
 *
 * @param settings from a constructor
 */
inline fun <reified T : StateObservable<*>>
        StateObservable<*>.stateHandlerResolve(settings: T?): Lazy<T> {
    // Falls back to the lookup only when settings is null, and only on first access.
    return lazy { settings ?: getStateModel(T::class.java) }
}
