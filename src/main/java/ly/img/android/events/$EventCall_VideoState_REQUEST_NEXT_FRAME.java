/*
 * Binds "VideoState.REQUEST_NEXT_FRAME" to a single stateless instance when this class initializes
 * and forwards that event across an event set. Each dispatch passes the set's objects, in index
 * order up to the first null, to a handler the set implements, and only while the set grants its
 * read lock.
 */
package ly.img.android.events;

public class $EventCall_VideoState_REQUEST_NEXT_FRAME implements ly.img.android.pesdk.backend.model.EventCall {

    static {
        ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher.eventInterfaces.put("VideoState.REQUEST_NEXT_FRAME", new $EventCall_VideoState_REQUEST_NEXT_FRAME());
    }

    @Override
    public void call(ly.img.android.pesdk.backend.model.EventSetInterface eventCall) {
        // A false readLock ends the call with nothing delivered and no unlock, since the try block
        // is never entered.
        if (eventCall.readLock()) {
            try {
                int i = 0;
                Object object;
                while ((object = eventCall.get(i++)) != null) {
                    ((Synchrony) eventCall).$callEvent_VideoState_REQUEST_NEXT_FRAME(object);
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
                    ((MainThread) eventCall).$callEvent_VideoState_REQUEST_NEXT_FRAME_MAIN_TREAD(object);
                }
            } finally {
                eventCall.readUnlock();
            }
        }
    }

    public interface Synchrony<T> {
        void $callEvent_VideoState_REQUEST_NEXT_FRAME(T object);
    }
    public interface MainThread<T> {
        void $callEvent_VideoState_REQUEST_NEXT_FRAME_MAIN_TREAD(T object);
    }
}
