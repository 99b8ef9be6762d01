/*
 * Dispatches the VideoState.SEEK_STOP event. A static initializer registers one instance in the
 * dispatcher's map under that name. call walks the set's objects through its Synchrony callback
 * and callInMainThread through its MainThread callback, both inside a readLock/readUnlock pair.
 */
package ly.img.android.events;

public class $EventCall_VideoState_SEEK_STOP implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("VideoState.SEEK_STOP", new $EventCall_VideoState_SEEK_STOP());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // Unlocking stays in finally, so an exception thrown by a callback still releases the read
        // lock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Post-increment makes the first read get(0); a null at index 0 means no callback
                // runs.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoState_SEEK_STOP(object);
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
                    ((MainThread) eventCall).$callEvent_VideoState_SEEK_STOP_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_VideoState_SEEK_STOP(T object);
    }
    /**
     * callInMainThread casts the set to this type, so a set that lacks it fails with
     * ClassCastException.
     */
    public interface MainThread<T> {
        void $callEvent_VideoState_SEEK_STOP_MAIN_TREAD(T object);
    }
}
