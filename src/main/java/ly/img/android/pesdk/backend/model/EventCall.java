package ly.img.android.pesdk.backend.model;

/**
 * Calls one event on every receiver of an event set; implemented by the generated $EventCall classes.
 */
public interface EventCall {
    /**
     * Delivers this event to each receiver held by the given set.
     */
    void call(EventSetInterface eventCall);

    void callInMainThread(EventSetInterface eventCall);
}
