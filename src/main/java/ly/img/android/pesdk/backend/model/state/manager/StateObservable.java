package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.CallSet;
import ly.img.android.utils.ParcelGuard;

/**
 * This is the basic implementation of a state that is notifying {@link ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface}
 * about setting changes.
 *
 * Instances of sub classes might need a {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler} to notify other EventListeners
 * about changes to itself, see {@link StateHandler#dispatchEvent(String)}.
 */
public abstract class StateObservable<EventEnum extends Enum> {
    /**
     * Weak so a bound model never keeps its holder alive; once the holder is collected,
     * getSettingsHolder returns null and the model acts as unbound.
     */
    @NonNull
    private WeakReference<SettingsHolderInterface> settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);

    /**
     * Set only by the SettingsHolderInterface overload of onBind, never by the StateHandler one.
     */
    protected boolean isConfigObject = false;

    private EventCallSet eventCallSet = new EventCallSet();

    /**
     * You should not use this constructor
     * @param eventEnumClass the event enum class, it is ignored
     */
    @Deprecated
    public StateObservable(Class<? extends Enum> eventEnumClass) {
    }

    public StateObservable() {
    }

    /**
     * Restores the state object from a {@link Parcel}.
     */
    protected StateObservable(Parcel parcel) {
        // A null parcel leaves product at UNKNOWN, so the product is taken from the holder later.
        if (parcel != null) {
            // Must come before any read so the guard checks this class against the order
            // writeToParcel used.
            ParcelGuard.startReadOf(getClass(), parcel);

            // Read in the same position writeToParcel writes it; subclasses read their own fields
            // after this.
            product = (IMGLYProduct) parcel.readSerializable();
        }
    }

    /**
     * Writes the state object into a {@link Parcel}.
     *
     * @param dest  the destination {@link Parcel}
     * @param flags the parcel flags
     */
    @CallSuper
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors startReadOf in the Parcel constructor; subclasses must call super first so the
        // order matches.
        ParcelGuard.startWriteOf(getClass(), dest);

        dest.writeSerializable(this.product);
    }

    public int describeContents() {
        return 0;
    }

    public boolean isFrozen() {
        return false;
    }

    /**
     * UNKNOWN means not yet fixed; the first bind or parcel restore sets it, and any later bind
     * must match it.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;

    /**
     * Binding to a StateHandler: a product already set must equal the handler's, otherwise mixing
     * settings of two products throws before anything is attached.
     */
    protected void onBind(@NonNull StateHandler stateHandler) {
        final IMGLYProduct oldProduct = product;
        product = stateHandler.getProduct();

        if (oldProduct != IMGLYProduct.UNKNOWN && product != oldProduct) {
            throw new IllegalArgumentException(
                    "Mixed Settings, found " + oldProduct +
                            " Settings in " + product + " config");
        }

        // The holder is stored before onCreate so subclasses can reach other models from onCreate.
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(stateHandler);
        onCreate();

        // Registered only after onCreate, so no events reach a half-initialised model.
        stateHandler.registerSettingsEventListener(this);
    }

    /**
     * Binds a config object to a settings holder.
     *
     * @param settingsList The new settingsList the config object should attach to
     */
    @CallSuper
    protected void onBind(@NonNull SettingsHolderInterface settingsList) {
        // Null is tolerated despite the annotation; the call then does nothing.
        if (settingsList != null) {
            final IMGLYProduct oldProduct = product;
            product = settingsList.getProduct();

            if (oldProduct != IMGLYProduct.UNKNOWN && product != oldProduct) {
                throw new IllegalArgumentException(
                        "Mixed Settings, found " + oldProduct +
                                " Settings in " + product + " config");
            }

            // Unlike the StateHandler overload, no event listener is registered here, so config
            // objects get no dispatched events.
            isConfigObject = true;

            settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsList);
            onCreate();
        }
    }

    @CallSuper
    protected void onCreate() {
    }

    /**
     * Add a callback to this settings
     *
     * @param eventListener A callback to get event if something change within this settings
     */
    public synchronized void addCallback(EventListenerInterface eventListener) {
        // Frozen objects silently refuse listeners, but removeCallback throws for them.
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }
        eventCallSet.add(eventListener);
    }

    /**
     * Remove a callback from this settings
     *
     * @param eventListener A callback to remove from notify if something change within this settings
     */
    public synchronized void removeCallback(EventListenerInterface eventListener) {
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
        }
        eventCallSet.remove(eventListener);
    }

    /**
     * Dispatches an event through the {@link StateHandler} and to the callbacks of this object.
     * Nothing is dispatched if no StateHandler is bound.
     *
     * @param event the id of the event to dispatch
     */
    protected void dispatchEvent(String event) {
        // Frozen models never dispatch, not even to their own callbacks.
        if (isFrozen()) {
            return;
        }
        StateHandler stateHandler = getSettingsHandler();

        // Without a StateHandler, for example when bound as a config object or unbound, the
        // object's own callbacks are skipped too.
        if (stateHandler != null) {
            stateHandler.dispatchEvent(event);
            eventCallSet.notifyPropertyChanged(event);
        }
    }

    protected final boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }

    /**
     * Falls back to the holder while unbound to a product; with no holder this throws
     * NullPointerException.
     */
    public final IMGLYProduct getProduct() {
        if(product != IMGLYProduct.UNKNOWN){
            return product;
        } else {
            return getSettingsHolder().getProduct();
        }
    }

    /**
     * @return the StateHandler/null for this model;
     */
    @Nullable
    protected StateHandler getSettingsHandler() {
        SettingsHolderInterface holder = getSettingsHolder();
        return holder instanceof StateHandler ? (StateHandler) holder : null;
    }

    protected boolean hasStateHandler() {
        return getSettingsHolder() instanceof StateHandler;
    }

    @Nullable
    protected SettingsHolderInterface getSettingsHolder() {
        return settingsHolderWeakReference.get();
    }

    @NonNull
    public <StateClass extends StateObservable> StateClass getStateModel(@NonNull Class<StateClass> stateClass) throws StateUnbindedException {
        // Resolution order: a StateHandler gives the shared model, a plain holder gives Settings
        // models, and anything else gets a fresh, unshared instance.
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        if (holder == null) {
            throw new StateUnbindedException();
        } else if(holder instanceof StateHandler) {
            return ((StateHandler)holder).getStateModel(stateClass);
        } else if (Settings.class.isAssignableFrom(stateClass) ) {
            return holder.getSettingsModel(stateClass);
        } else {
            try {
                // Needs an accessible no-arg constructor; if reflection fails, the error is
                // printed and the call ends in StateUnbindedException.
                return stateClass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            throw new StateUnbindedException();
        }
    }

    @NonNull
    public StateObservable getStateModel(@Nullable String stateClass) throws StateUnbindedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        if (holder == null) {
            throw new StateUnbindedException();
        } else if(holder instanceof StateHandler) {
            return ((StateHandler)holder).getStateModel(stateClass);
        }
        // Returns null, despite the annotation, when the holder exists but is not a StateHandler.
        return null;
    }

    protected boolean hasModelNonDefaultValue(@NonNull String stateName) throws StateUnbindedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        if (holder == null) {
            throw new StateUnbindedException();
        } else if(holder instanceof StateHandler) {
            return  ((StateHandler)holder).hasModelNonDefaultValues(stateName);
        }
        // Without a StateHandler, values always count as default.
        return false;
    }

    protected boolean hasModelNonDefaultValue(@NonNull Class<? extends Settings<?>> stateClass) throws StateUnbindedException {
        SettingsHolderInterface holder = settingsHolderWeakReference.get();
        if (holder == null) {
            throw new StateUnbindedException();
        } else if(holder instanceof StateHandler) {
            return  ((StateHandler)holder).hasModelNonDefaultValues(stateClass);
        }
        return false;
    }


    /**
     * Thrown if the model is not attached to a settings holder and a method was called on it
     * that needs one.
     */
    public static class StateUnbindedException extends RuntimeException {
        StateUnbindedException() {
            super("This stateClass model must be attach to a StateHandler before you can call this action");
        }
    }

    /**
     * Notifies in the set's iteration order with the raw event name, for example
     * "TransformSettings.ASPECT".
     */
    private static final class EventCallSet extends CallSet<EventListenerInterface> {
        public void notifyPropertyChanged(final String imgLyEvent) {
            for (EventListenerInterface stateListener : this) {
                stateListener.onStateChangeEvent(imgLyEvent);
            }
        }
    }


}
