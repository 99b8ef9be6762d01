package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.pesdk.backend.model.EventCall;

/**
 * Event name to its {@link EventCall}; each generated $EventCall class puts itself here when loaded.
 */
public final class ImglyEventDispatcher {
    /**
     * Concurrent, since generated classes register here while being loaded, which can happen on
     * any thread calling StateHandler.
     */
    public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();

    /**
     * Holds only the static map; never instantiated.
     */
    private ImglyEventDispatcher() {
    }
}
