/*
 * Registers one instance under "LayerListSettings.PREVIEW_DIRTY" at class initialization, separate
 * from the key with the same event name under EditorShowState. Dispatch reads the event set's
 * objects by index until a null and gives each to a handler the set implements through Synchrony
 * or MainThread.
 */
package ly.img.android.events;

public class $EventCall_LayerListSettings_PREVIEW_DIRTY implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("LayerListSettings.PREVIEW_DIRTY", new $EventCall_LayerListSettings_PREVIEW_DIRTY());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // If readLock returns false the method returns at once, without delivering anything or
        // unlocking.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_LayerListSettings_PREVIEW_DIRTY(object);
                }
            } finally {
                // Released in finally so a handler exception cannot leave the read lock held.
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
                    ((MainThread) eventCall).$callEvent_LayerListSettings_PREVIEW_DIRTY_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_LayerListSettings_PREVIEW_DIRTY(T object);
    }
    public interface MainThread<T> {
        void $callEvent_LayerListSettings_PREVIEW_DIRTY_MAIN_TREAD(T object);
    }
}
