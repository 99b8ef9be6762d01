/*
 * Registers a single instance under "TransformSettings.ASPECT" as the class initializes and
 * dispatches that event across an event set. Under a read lock, objects from get(0) onward, until
 * a null, go one at a time to the set's own handler, reached by casting the set to Synchrony or
 * MainThread.
 */
package ly.img.android.events;

public class $EventCall_TransformSettings_ASPECT implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("TransformSettings.ASPECT", new $EventCall_TransformSettings_ASPECT());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // Unlock happens in finally and only on this granted branch, keeping lock and unlock
        // paired even if a handler throws.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_TransformSettings_ASPECT(object);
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
                    ((MainThread) eventCall).$callEvent_TransformSettings_ASPECT_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_TransformSettings_ASPECT(T object);
    }
    public interface MainThread<T> {
        void $callEvent_TransformSettings_ASPECT_MAIN_TREAD(T object);
    }
}
