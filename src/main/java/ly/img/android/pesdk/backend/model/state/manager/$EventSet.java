/*
 * Base for event receivers that keeps registered objects in a WeakSet and passes add, get, remove
 * and the read lock straight to it. It also stores the StateHandler and init-state names given by
 * setHandler, which getStateModel then uses to look up models.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.support.annotation.NonNull;

import java.util.HashSet;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.WeakSet;

public abstract class $EventSet implements EventSetInterface {

    private WeakSet<Object> weakSet;
    private StateHandler handler;

    protected HashSet<String> initStates;

    public $EventSet() {
        weakSet = new WeakSet<>();
    }

    @Override
    public void add(Object o) {
        weakSet.addOnceStrict(o);
    }

    @Override
    public boolean readLock() {
        return weakSet.readLock();
    }

    @Override
    public Object get(int index) {
        return weakSet.get(index);
    }

    @Override
    public boolean remove(Object o) {
        return weakSet.remove(o);
    }

    @Override
    public void readUnlock() {
        weakSet.readUnlock();
    }

    @Override
    public void setHandler(StateHandler handler, HashSet<String> initStates) {
        // Set by EventCaller when this set is registered; until then handler is null, so
        // getStateModel would throw a NullPointerException.
        this.handler = handler;
        this.initStates = initStates;
    }

    /**
     * Returns the requested state model from the bound {@link StateHandler}.
     *
     * @param modelClass StateClass
     */

    public <StateClass extends StateObservable> StateClass getStateModel(@NonNull Class<StateClass> modelClass) {
        // The lookup is done by the bound handler, so the same class returns whatever model that
        // handler holds for it.
        return handler.getStateModel(modelClass);
    }
}
