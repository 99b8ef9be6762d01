/*
 * Sends an EventCall to registered EventSetInterface objects. Each is bound to the caller's
 * StateHandler and init states, then kept in one of two WeakSets. callAll first runs
 * eventCall.call on every object in the plain set on the calling thread. It then schedules at most
 * one pending main-thread run, which calls callInMainThread on the second set. Because of that,
 * several callAll calls made before the run starts lead to a single main-thread pass.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.WeakSet;

public class EventCaller {

    private WeakSet<EventSetInterface> objects;
    protected EventCall eventCall;
    protected StateHandler stateHandler;
    protected HashSet<String> initStates;

    public EventCaller(StateHandler handler, HashSet<String> initStates, EventCall eventCall) {
        stateHandler = handler;
        this.eventCall = eventCall;
        this.initStates = initStates;
        objects = new WeakSet<>();
        mainThreadObjects = new WeakSet<>();
    }

    public void add(EventSetInterface eventSetInterface) {
        // Binding happens before the object is stored, so it already holds the handler when
        // callAll first reaches it.
        eventSetInterface.setHandler(stateHandler, initStates);
        objects.addOnceStrict(eventSetInterface);
    }

    /**
     * Will add this eventSetInterface to the call list that some methods will be called in the
     * main thread. The method {@link EventCall#callInMainThread(EventSetInterface)} schould be implemented
     * in your {@link EventCall}.
     *
     * CAUTION. this callInMainThread was not guaranteed to called for every {@link #callAll()}.
     * Pending main thread calls are merged into a single run.
     *
     * @param eventSetInterface
     */

    public void addInMainThread(EventSetInterface eventSetInterface) {
        eventSetInterface.setHandler(stateHandler, initStates);
        mainThreadObjects.addOnceStrict(eventSetInterface);
    }

    public void callAll() {
        // If the read lock is not granted, the plain objects are skipped for this call, but the
        // main-thread run is still scheduled below.
        if (objects.readLock()) {
            try {
                int index = 0;
                while (true) {
                    // The loop stops at the first null from get, so it ends when the index passes
                    // the last stored object.
                    EventSetInterface eventSetInterface = objects.get(index++);
                    if (eventSetInterface == null) {
                        break;
                    }
                    eventCall.call(eventSetInterface);
                }
            } finally {
                objects.readUnlock();
            }
        }
        // Only the call that flips false to true posts the runnable. For example, three callAll
        // calls before the main thread runs post it once.
        if (waitForCalled.compareAndSet(false, true)) {
            ThreadUtils.runOnMainThread(mainThreadRunnable);
        }
    }

    private AtomicBoolean waitForCalled = new AtomicBoolean(false);
    private WeakSet<EventSetInterface> mainThreadObjects;

    private ThreadUtils.MainThreadRunnable mainThreadRunnable = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            // Clearing the flag before the loop means a callAll made while the loop runs schedules
            // a new run instead of being merged into this one.
            waitForCalled.set(false);
            if (mainThreadObjects.readLock()) {
                try {
                    int index = 0;
                    while (true) {
                        EventSetInterface eventSetInterface = mainThreadObjects.get(index++);
                        if (eventSetInterface == null) {
                            break;
                        }
                        eventCall.callInMainThread(eventSetInterface);
                    }
                } finally {
                    mainThreadObjects.readUnlock();
                }
            }
        }
    };
}
