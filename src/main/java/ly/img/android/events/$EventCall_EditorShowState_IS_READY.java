/*
 * On class initialization, stores one shared instance under the key "EditorShowState.IS_READY";
 * either dispatch method then hands the set's objects to a handler method on the set itself. That
 * set must also implement Synchrony for call or MainThread for callInMainThread, or the cast
 * throws ClassCastException.
 */
package ly.img.android.events;

/**
 * Same dispatch pattern as the other generated calls, for "EditorShowState.IS_READY".
 */
public class $EventCall_EditorShowState_IS_READY implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("EditorShowState.IS_READY", new $EventCall_EditorShowState_IS_READY());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // When readLock returns false, no handler runs and readUnlock is skipped, so an unlock
        // only ever pairs with a granted lock.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_IS_READY(object);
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
                // Handlers still run on the calling thread; this method switches no threads
                // itself.
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_IS_READY_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorShowState_IS_READY(T object);
    }
    public interface MainThread<T> {
        void $callEvent_EditorShowState_IS_READY_MAIN_TREAD(T object);
    }
}
