/*
 * Dispatches the VideoState.VIDEO_STOP event. A static initializer adds one instance to the
 * dispatcher's name-keyed map. call and callInMainThread each loop over the event set's objects
 * under its read lock and pass them to the Synchrony or MainThread callback that the set
 * implements.
 */
package ly.img.android.events;

public class $EventCall_VideoState_VIDEO_STOP implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("VideoState.VIDEO_STOP", new $EventCall_VideoState_VIDEO_STOP());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // readUnlock is reached only through this branch, which pairs every successful readLock
        // with exactly one unlock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Iteration ends at the first null from get, and any entries after it are not
                // visited.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoState_VIDEO_STOP(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_VideoState_VIDEO_STOP(T object);
    }
    /**
     * This is the callback that callInMainThread invokes on the set for each object.
     */
    public interface MainThread<T> {
        void $callEvent_VideoState_VIDEO_STOP_MAIN_TREAD(T object);
    }
}
