/*
 * Dispatches the VideoState.REQUEST_SEEK event. A static initializer registers one instance in the
 * dispatcher's eventInterfaces map under that name. call and callInMainThread then walk an event
 * set's objects under its read lock and hand each one to the set's matching callback.
 */
package ly.img.android.events;

public class $EventCall_VideoState_REQUEST_SEEK implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        // Runs once when the class is initialized, so this name is only in the map after the class
        // has been loaded.
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("VideoState.REQUEST_SEEK", new $EventCall_VideoState_REQUEST_SEEK());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // If the read lock is refused, nothing is delivered and readUnlock is skipped, because the
        // finally block sits inside this branch.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Indices count up from 0, and the first null returned ends delivery.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoState_REQUEST_SEEK(object);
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
                    ((MainThread) eventCall).$callEvent_VideoState_REQUEST_SEEK_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    /**
     * The event set passed to call must implement this interface, or the cast throws
     * ClassCastException.
     */
    public interface Synchrony<T> {
        void $callEvent_VideoState_REQUEST_SEEK(T object);
    }
    public interface MainThread<T> {
        void $callEvent_VideoState_REQUEST_SEEK_MAIN_TREAD(T object);
    }
}
