package ly.img.android.pesdk.backend.model.constant;

/**
 * How a revertible settings value is saved and restored.
 */
public enum RevertStrategy {
    /** Not saved. */
    NONE,
    /** The value itself is kept (immutable values). */
    PRIMITIVE,
    /** A parcel copy is kept and copied back. */
    CLONE_REVERT,
    /** A list of layer settings, each with its own save state. */
    SETTINGS_LIST_REVERT,
    /** The value implements {@link ly.img.android.pesdk.backend.model.state.manager.Revertible}. */
    REVERTIBLE_INTERFACE
}
