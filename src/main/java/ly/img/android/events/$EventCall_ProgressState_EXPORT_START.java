/*
 * Binds "ProgressState.EXPORT_START" to a single instance when this class initializes and relays
 * that event through an event set. Each dispatch holds the set's read lock while handing the set's
 * objects, in index order up to a null, to a handler the set itself implements.
 */
package ly.img.android.events;

public class $EventCall_ProgressState_EXPORT_START implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("ProgressState.EXPORT_START", new $EventCall_ProgressState_EXPORT_START());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // An event set with no objects returns null at index 0, so no handler runs and the
                // cast never happens.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_ProgressState_EXPORT_START(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // A refused lock skips both the loop and the unlock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_ProgressState_EXPORT_START_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_ProgressState_EXPORT_START(T object);
    }
    public interface MainThread<T> {
        void $callEvent_ProgressState_EXPORT_START_MAIN_TREAD(T object);
    }
}
