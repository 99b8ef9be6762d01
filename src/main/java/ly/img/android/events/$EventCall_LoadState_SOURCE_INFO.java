/*
 * Stores one stateless instance for "LoadState.SOURCE_INFO" once the class initializes and
 * forwards that event over an event set. The set's objects are walked from index 0 to the first
 * null under its read lock, each passed to the set's Synchrony or MainThread handler depending on
 * the method called.
 */
package ly.img.android.events;

public class $EventCall_LoadState_SOURCE_INFO implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("LoadState.SOURCE_INFO", new $EventCall_LoadState_SOURCE_INFO());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_LoadState_SOURCE_INFO(object);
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
                // Same loop as call, but through MainThread; it runs on the caller's thread, which
                // this code does not change.
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_LoadState_SOURCE_INFO_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LoadState_SOURCE_INFO(T object);
    }
    public interface MainThread<T> {
        void $callEvent_LoadState_SOURCE_INFO_MAIN_TREAD(T object);
    }
}
