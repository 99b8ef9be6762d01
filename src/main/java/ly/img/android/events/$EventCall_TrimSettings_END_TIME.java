/*
 * Maps "TrimSettings.END_TIME" to a single instance at class initialization and relays that event
 * to the listeners of an event set. Objects are read from the set by rising index until a null,
 * and each goes to the set's own handler via Synchrony or MainThread, all while holding its read
 * lock.
 */
package ly.img.android.events;

public class $EventCall_TrimSettings_END_TIME implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TrimSettings.END_TIME", new $EventCall_TrimSettings_END_TIME());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // Three entries yield three handler calls; get(3) returning null ends the loop.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TrimSettings_END_TIME(object);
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
                    ((MainThread) eventCall).$callEvent_TrimSettings_END_TIME_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_TrimSettings_END_TIME(T object);
    }
    public interface MainThread<T> {
        void $callEvent_TrimSettings_END_TIME_MAIN_TREAD(T object);
    }
}
