/*
 * Maps "LayerListSettings.LAYER_LIST" to a single stateless instance when this class initializes
 * and dispatches that event across an event set. Both methods take the set's read lock, pass each
 * object it returns until a null to the set's own handler, and release the lock in finally.
 */
package ly.img.android.events;

public class $EventCall_LayerListSettings_LAYER_LIST implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("LayerListSettings.LAYER_LIST", new $EventCall_LayerListSettings_LAYER_LIST());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                // The cast targets the set, not the object; a set lacking Synchrony throws
                // ClassCastException on the first object, while an empty set never reaches it.
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_LayerListSettings_LAYER_LIST(object);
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
                    ((MainThread) eventCall).$callEvent_LayerListSettings_LAYER_LIST_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LayerListSettings_LAYER_LIST(T object);
    }
    public interface MainThread<T> {
        void $callEvent_LayerListSettings_LAYER_LIST_MAIN_TREAD(T object);
    }
}
