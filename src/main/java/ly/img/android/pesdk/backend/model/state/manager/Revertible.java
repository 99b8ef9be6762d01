package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A value that saves and restores its own state (RevertStrategy.REVERTIBLE_INTERFACE).
 */
public interface Revertible {
    /**
     * The returned object is handed back unchanged to revertState.
     */
    Object createSaveState();

    void revertState(Object saveState);
}
