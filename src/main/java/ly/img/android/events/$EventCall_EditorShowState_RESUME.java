/*
 * Stores one instance for "EditorShowState.RESUME" once the class initializes and dispatches that
 * event over an event set. Under the set's read lock, call and callInMainThread each pass the
 * objects from index 0 to the first null into the set's handler, via Synchrony or MainThread
 * respectively.
 */
package ly.img.android.events;

public class $EventCall_EditorShowState_RESUME implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("EditorShowState.RESUME", new $EventCall_EditorShowState_RESUME());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_EditorShowState_RESUME(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    @Override
    public void callInMainThread(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // A refused read lock makes this a no-op, with no handler call and no unlock; a granted
        // one is released in finally.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((MainThread) eventCall).$callEvent_EditorShowState_RESUME_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_EditorShowState_RESUME(T object);
    }
    public interface MainThread<T> {
        void $callEvent_EditorShowState_RESUME_MAIN_TREAD(T object);
    }
}
