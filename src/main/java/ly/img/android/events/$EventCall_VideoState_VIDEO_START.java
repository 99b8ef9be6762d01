/*
 * Dispatches the VideoState.VIDEO_START event. Loading the class registers one instance in the
 * dispatcher's eventInterfaces map. A call then iterates the event set under its read lock and
 * forwards each stored object to the callback the set implements for this event.
 */
package ly.img.android.events;

public class $EventCall_VideoState_VIDEO_START implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("VideoState.VIDEO_START", new $EventCall_VideoState_VIDEO_START());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // Delivery happens only when the read lock is granted. Otherwise the call returns
        // silently.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // The loop has no size bound, so it relies on get returning null past the last
                // entry.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoState_VIDEO_START(object);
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
                    ((MainThread) eventCall).$callEvent_VideoState_VIDEO_START_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * This is the callback an event set implements to receive VIDEO_START on the calling thread.
     */
    public interface Synchrony<T> {
        void $callEvent_VideoState_VIDEO_START(T object);
    }
    public interface MainThread<T> {
        void $callEvent_VideoState_VIDEO_START_MAIN_TREAD(T object);
    }
}
