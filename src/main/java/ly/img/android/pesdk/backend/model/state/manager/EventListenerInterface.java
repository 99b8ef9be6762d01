package ly.img.android.pesdk.backend.model.state.manager;

/**
 * A callback added with {@link StateObservable#addCallback(EventListenerInterface)}.
 */
public interface EventListenerInterface {
    /**
     * event is the full "Class.EVENT" name.
     */
    void onStateChangeEvent(String event);
}
