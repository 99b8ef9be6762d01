package ly.img.android.pesdk.backend.model;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The receivers of one class, as held by its generated $…_EventAccessor.
 */
public interface EventSetInterface {
    void add(Object o);

    boolean remove(Object o);

    boolean readLock();

    Object get(int index);

    void readUnlock();

    /**
     * initStates names the events already fired, so a receiver added later can catch up, as the
     * LoadState accessor does for IS_READY.
     */
    void setHandler(StateHandler handler, HashSet<String> initStates);

    String[] getSyncronEventNames();

    String[] getMainThreadEventNames();
}
