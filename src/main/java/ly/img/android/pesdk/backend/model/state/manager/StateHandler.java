package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * The live holder of every model of one editor. Settings come from its {@link SettingsList},
 * state models are created on first use; each model is bound once. Events go from
 * {@link #dispatchEvent(String)} to the objects registered through their generated
 * {@code $<Class>_EventAccessor}.
 */
public class StateHandler implements SettingsHolderInterface {

    /**
     * Example: "VideoState.REQUEST_SEEK" is looked up as
     * "ly.img.android.events.$EventCall_VideoState_REQUEST_SEEK".
     */
    private static final String EVENT_CALL_PREFIX = "ly.img.android.events.$EventCall_";
    /**
     * Static and shared by all handlers. A null value records that a class has no accessor, so
     * Class.forName is not tried again.
     */
    private static final Map<Class<?>, Class<?>> accessorClasses = new HashMap<>();

    private final SettingsList settingsList;
    private final Map<Class<?>, StateObservable> models = new HashMap<>();
    /**
     * Keyed by identity, so a model reached through two classes (a Settings subclass asked for by
     * super and subclass) is bound only once.
     */
    private final Map<StateObservable, Boolean> boundModels = new IdentityHashMap<>();
    private final Map<Class<?>, EventSetInterface> accessors = new HashMap<>();
    private final Map<String, EventCaller> callers = new HashMap<>();
    /**
     * Every event name dispatched so far. Shared with accessors and callers.
     */
    private final HashSet<String> initStates = new HashSet<>();

    public StateHandler() {
        this(new SettingsList());
    }

    public StateHandler(@NonNull SettingsList settingsList) {
        this.settingsList = settingsList;
    }

    /**
     * The StateHandler of the Activity a view lives in: the first context in the wrapper chain that
     * is a {@link StateHandlerBindable}.
     */
    @NonNull
    public static StateHandler findInViewContext(Context context) throws StateHandlerNotFoundException {
        while (context != null) {
            if (context instanceof StateHandlerBindable) {
                return ((StateHandlerBindable) context).getStateHandler();
            }
            // Walks down the ContextWrapper chain. A context that is no wrapper ends the search.
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        throw new StateHandlerNotFoundException();
    }

    @NonNull
    @Override
    public IMGLYProduct getProduct() {
        return settingsList.getProduct();
    }

    @NonNull
    @Override
    public <StateClass extends StateObservable> StateClass getSettingsModel(@NonNull Class<StateClass> modelClass) {
        return getStateModel(modelClass);
    }

    /**
     * The model of this class; a {@link Settings} class is taken from the settings list, any other
     * model is created. Either is bound to this handler once.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <StateClass extends StateObservable> StateClass getStateModel(@NonNull Class<StateClass> modelClass) {
        // Cached per requested class, so requests for a superclass and a subclass may map to one
        // instance.
        StateClass model = (StateClass) models.get(modelClass);
        if (model == null) {
            // Settings instances are shared with the settings list. Other models are new to this
            // handler.
            model = Settings.class.isAssignableFrom(modelClass) ? settingsList.getSettingsModel(modelClass) : createModel(modelClass);
            models.put(modelClass, model);
            // put returns null only the first time this instance is seen.
            if (boundModels.put(model, true) == null) {
                model.isConfigObject = false;
                model.onBind(this);
            }
        }
        return model;
    }

    /**
     * The model of the named class, or null when this class does not exist.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public StateObservable getStateModel(@Nullable String className) {
        Class<?> modelClass = findClass(className);
        return modelClass != null ? getStateModel((Class<StateObservable>) modelClass) : null;
    }

    /**
     * True when the named settings have non default values; a class that does not exist counts as
     * default.
     */
    @SuppressWarnings("unchecked")
    public boolean hasModelNonDefaultValues(@NonNull String className) {
        Class<?> modelClass = findClass(className);
        // A class that is not a Settings gives false rather than a failed cast.
        return modelClass != null && Settings.class.isAssignableFrom(modelClass)
                && hasModelNonDefaultValues((Class<? extends Settings<?>>) modelClass);
    }

    public boolean hasModelNonDefaultValues(@NonNull Class<? extends Settings<?>> settingsClass) {
        // Creates and binds the model if this handler has not used it yet.
        return getStateModel(settingsClass).hasNonDefaults();
    }

    /**
     * Records the event in the initial states and calls everything registered for it.
     */
    public void dispatchEvent(@NonNull String event) {
        synchronized (initStates) {
            // Recorded even when no caller exists for the event.
            initStates.add(event);
        }
        // Null when no generated EventCall exists for the event; then nothing is called.
        EventCaller caller = getEventCaller(event);
        if (caller != null) {
            caller.callAll();
        }
    }

    /**
     * Registers the object for the events its class and superclasses have an accessor for.
     */
    public void registerSettingsEventListener(@NonNull Object listener) {
        // Walks up to Object, so a listener also gets the events its superclasses have accessors
        // for.
        for (Class<?> clazz = listener.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            EventSetInterface accessor = getAccessor(clazz);
            if (accessor != null) {
                accessor.add(listener);
            }
        }
    }

    public void unregisterSettingsEventListener(@NonNull Object listener) {
        for (Class<?> clazz = listener.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            EventSetInterface accessor;
            synchronized (accessors) {
                // Uses only accessors already created; unregistering never loads accessor classes.
                accessor = accessors.get(clazz);
            }
            if (accessor != null) {
                accessor.remove(listener);
            }
        }
    }

    @Nullable
    private EventSetInterface getAccessor(Class<?> clazz) {
        synchronized (accessors) {
            // containsKey rather than a null check, because null is cached for classes without an
            // accessor.
            if (accessors.containsKey(clazz)) {
                return accessors.get(clazz);
            }
            EventSetInterface accessor = null;
            Class<?> accessorClass = findAccessorClass(clazz);
            if (accessorClass != null) {
                // One accessor per class and handler, shared by every listener of that class.
                accessor = (EventSetInterface) createModel(accessorClass);
                accessor.setHandler(this, initStates);
                for (String event : accessor.getSyncronEventNames()) {
                    EventCaller caller = getEventCaller(event);
                    // Events without a generated EventCall have no caller and are skipped.
                    if (caller != null) caller.add(accessor);
                }
                for (String event : accessor.getMainThreadEventNames()) {
                    EventCaller caller = getEventCaller(event);
                    if (caller != null) caller.addInMainThread(accessor);
                }
            }
            accessors.put(clazz, accessor);
            return accessor;
        }
    }

    @Nullable
    private EventCaller getEventCaller(String event) {
        synchronized (callers) {
            // A null caller is cached too, so a missing EventCall class is searched only once per
            // handler.
            if (callers.containsKey(event)) {
                return callers.get(event);
            }
            EventCall eventCall = findEventCall(event);
            EventCaller caller = eventCall != null ? new EventCaller(this, initStates, eventCall) : null;
            callers.put(event, caller);
            return caller;
        }
    }

    /** The EventCall of the event: "Class.EVENT" is served by {@code $EventCall_Class_EVENT}. */
    @Nullable
    private static EventCall findEventCall(String event) {
        EventCall eventCall = ImglyEventDispatcher.eventInterfaces.get(event);
        int dot = event.indexOf('.');
        // On a miss, loading $EventCall_<Class>_<EVENT> runs its static init, which adds it to
        // eventInterfaces; the map is then read again. Names with no dot, or a leading one, are
        // not searched.
        if (eventCall == null && dot > 0 && findClass(EVENT_CALL_PREFIX + event.substring(0, dot) + "_" + event.substring(dot + 1)) != null) {
            eventCall = ImglyEventDispatcher.eventInterfaces.get(event);
        }
        return eventCall;
    }

    @Nullable
    private static Class<?> findAccessorClass(Class<?> clazz) {
        synchronized (accessorClasses) {
            if (!accessorClasses.containsKey(clazz)) {
                Package pkg = clazz.getPackage();
                String prefix = pkg != null ? pkg.getName() + "." : "";
                // Example: RoxLoadOperation in ly.img.android.pesdk.backend.operator.rox maps to
                // "ly.img.android.pesdk.backend.operator.rox.$RoxLoadOperation_EventAccessor". A
                // missing class is cached as null.
                accessorClasses.put(clazz, findClass(prefix + "$" + clazz.getSimpleName() + "_EventAccessor"));
            }
            return accessorClasses.get(clazz);
        }
    }

    @Nullable
    private static Class<?> findClass(@Nullable String className) {
        if (className == null) return null;
        try {
            // Class.forName also initialises the class, which findEventCall relies on.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** A new instance by the no-argument constructor. */
    static <T> T createModel(Class<T> modelClass) {
        try {
            java.lang.reflect.Constructor<T> constructor = modelClass.getDeclaredConstructor();
            // Allows non-public no-argument constructors.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Any failure (no such constructor, abstract class, a throwing constructor) becomes an
            // unchecked exception.
            throw new RuntimeException("Can not create " + modelClass.getName(), e);
        }
    }

    /**
     * Thrown by {@link #findInViewContext(Context)} when no context in the chain holds a
     * StateHandler.
     */
    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException() {
            super("No StateHandler found in this context");
        }
    }
}
