package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NotImplementedError;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * This class is a {@link StateObservable} and this implements the base for all Settings Classes.
 * In this Settings class you find the base behavior to revert and save the state of the Settings
 * class and its data.
 */

public abstract class Settings<EventEnum extends Enum>
        extends StateObservable<EventEnum>
        implements Cloneable, Parcelable {

    /**
     * This annotations can add to every field in a {@link Settings} class and let this
     * field revertible.
     * For example:
     * <code>
     *
     * @RevertibleField private RectF rect;
     * </code>
     * Then {@link Settings#saveState()} will save the whole state of this class and
     * {@link Settings#revertState()} restores it exactly the same.
     * IN LIFE CYCLE SECTION IS JUST A POINT TO REMEMBER:
     * This annotations is for EDITOR DATA ONLY, never bind this field as view / container /
     * context / activity reference, because the revert data sets will hold this data too.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @Keep
    public @interface RevertibleField {
        /**
         * The Strategy for save and revert this field.
         *
         * @see RevertStrategy
         */
        RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

        /**
         * When true, this field is ignored while comparing states in {@link Settings#hasChanges()}.
         *
         * @see Settings#hasChanges()
         */
        boolean isNonHasChangesMarker() default false;

        /**
         * Setting this to true means this value gets saved deep but not for reverting.
         */
        boolean isOnlyHasChangesMarker() default false;
    }

    private static final boolean DEBUG_HAS_CHANGES = false;

    public static final String STATE_REVERTED = "STATE_REVERTED";
    private String eventPrefix;
    private String revertEvent;
    private boolean isRevertible;

    protected Map<Field, RevertibleField> revertibleFields = new ConcurrentHashMap<>();

    {
        // Events of this class start with its simple name. The revert event is that name plus
        // ".STATE_REVERTED".
        eventPrefix = this.getClass().getSimpleName();
        revertEvent = eventPrefix + "." + STATE_REVERTED;
    }

    /**
     * Searches the class for Revertible fields {@link RevertibleField }
     */

    public Settings() {
        // Fields are scanned with getDeclaredFields, so only fields declared directly on the
        // concrete subclass are found. Fields inherited from superclasses are not included.
        this.isRevertible = searchRevertibleFields();
    }

    public Settings(Class<? extends Enum> eventsClass) {
        super(eventsClass);
        this.isRevertible = searchRevertibleFields();
    }

    protected Settings(Parcel parcel) {
        super(parcel);
        isRevertible = searchRevertibleFields();
    }

    /**
     * This represent the the state, if the class also revertible or not
     *
     * @return true if the class is revertible
     */
    public boolean isRevertible() {
        return isRevertible;
    }

    @Override
    protected void onBind(@NonNull StateHandler stateHandler) {
        super.onBind(stateHandler);
        // Rescans after binding, because ImglySettings may only report revertible values once
        // bound. The map is keyed by Field, so a rescan does not duplicate entries.
        isRevertible = searchRevertibleFields();
    }

    private boolean searchRevertibleFields() {
        // Search for "Revertible Fields"
        Class clazz = this.getClass();
        Field[] declaredFields = clazz.getDeclaredFields();

        for (Field declaredField : declaredFields) {
            try {
                boolean isRevertible = false;
                RevertibleField revertibleFieldInstance = null;
                Annotation[] declaredAnnotations = declaredField.getDeclaredAnnotations();
                for (Annotation annotation : declaredAnnotations) {
                    Class<? extends Annotation> annotationClass = annotation.annotationType();
                    if (annotationClass == RevertibleField.class) {
                        isRevertible = true;
                        revertibleFieldInstance = (RevertibleField) annotation;
                        break;
                    }
                }

                if (isRevertible) {
                    declaredField.setAccessible(true);
                    revertibleFields.put(declaredField, revertibleFieldInstance);
                }
            } catch (Exception ex) {
                // A field that fails, for example when setAccessible is refused, is logged and
                // skipped, and the scan continues.
                Log.w("Settings", "ValueField \"" + declaredField.getName() + "\" is not revertible.", ex);
            }
        }
        // The class is revertible when it has annotated fields or ImglySettings revertible values.
        return revertibleFields.size() > 0
                || this instanceof ImglySettings && ((ImglySettings) this).getHasRevertibleValues();
    }


    // ___ frozen ___

    private boolean isFrozen = false;

    @Override
    public boolean isFrozen() {
        return isFrozen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    // _____ Save States _____

    private SaveState saveState;

    protected void saveState() {
        if (isFrozen) {
            return;
        }
        // Replaces any earlier save state. Only the latest one is kept.
        saveState = createSaveState();
    }

    public SaveState createSaveState() {
        return isRevertible ? new SaveState(this) : null;
    }

    /**
     * Revert all values back to the last {@link #saveState()} then call all dirty change events.
     * If the class is not revertible an {@link RuntimeException} will thrown. A missing save state
     * is only logged.
     */
    protected void revertState() {
        if (isFrozen) {
            return;
        }

        if (isRevertible) {
            if (saveState != null) {
                if (saveState.revertTo(this)) {
                    // Events are re-dispatched only when at least one value actually changed.
                    dispatchRevertEvents();
                }
            } else {
                Log.w("Settings", "A revert without a saveState are ignored. Please check #hasRevertableState()");
            }
            // The save state is used once: after a revert, calling revertState again only logs a
            // warning.
            saveState = null;
        } else {
            // Throws even while the instance is not frozen and the call would otherwise do
            // nothing.
            throw new RuntimeException("\n This Settings class is not revertible please check #isRevertible()");
        }
    }

    private void dispatchRevertEvents() {
        saveStateRelevantEventsLock.lock();
        // Copies the set under the lock, so events dispatched below can register new events
        // without deadlocking or changing the set being iterated.
        HashSet<String> events = new HashSet<String>(saveStateRelevantEvents);
        saveStateRelevantEventsLock.unlock();

        for (String event : events) {
            dispatchEvent(event);
        }
        // The revert event is sent last, after all relevant change events.
        dispatchEvent(revertEvent);
    }

    private Lock saveStateRelevantEventsLock = new ReentrantLock();
    private HashSet<String> saveStateRelevantEvents = new HashSet<String>();

    @Override
    protected void dispatchEvent(String event) {
        // save if this event is no REVERT_EVENT and it has the subclass as prefix followed by a "."
        // or a "_".
        boolean isSaveStateRelevantEvent = event.startsWith(eventPrefix) &&
                (event.length() > eventPrefix.length() &&
                        !event.equals(revertEvent) &&
                        (event.charAt(eventPrefix.length()) == '.' ||
                        event.charAt(eventPrefix.length()) == '_'));
        // Every matching event is remembered forever. A revert replays all of them, not only those
        // changed since the save.
        if (isSaveStateRelevantEvent) {
            // event belongs to this SettingsClass
            saveStateRelevantEventsLock.lock();
            saveStateRelevantEvents.add(event);
            saveStateRelevantEventsLock.unlock();
        }
        super.dispatchEvent(event);
    }

    /**
     * Additional to the non parameter #revertState() this method can take an other state and revert
     * from the given one instead of the internal state.
     * If the class is not revertible an {@link RuntimeException} will thrown. A missing save state
     * is only logged.
     *
     * @param saveState the state to revert to
     * @see Settings#revertState()
     */

    public void revertState(SaveState saveState) {
        if (isFrozen) {
            return;
        }
        if (isRevertible) {
            if (saveState != null) {
                if (saveState.revertTo(this)) {
                    dispatchRevertEvents();
                }
            } else {
                Log.w("Settings", "A revert without a saveState are ignored.");
            }
        } else {
            throw new RuntimeException("\n The Settings class \"" + this.getClass() + "\" is not revertible please check #isRevertible()");
        }
    }


    // ___ frozen values ___

    @SuppressWarnings("unchecked")
    public <StateClass extends Settings> StateClass getFrozenSettings() {
        try {
            // The frozen copy is a shallow clone. Frozen instances ignore saveState and
            // revertState.
            StateClass frozenState = (StateClass) this.clone();
            ((Settings) frozenState).isFrozen = true;
            return frozenState;
        } catch (CloneNotSupportedException e) {
            // noFallthrough
        }
        // If cloning is not supported, this same unfrozen instance is returned.
        return (StateClass) this;
    }


    // _____ model _____

    @SuppressWarnings("unchecked")
    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> modelClass) throws StateUnbindedException {
        return super.getStateModel(modelClass);
    }


    // _____ initSave States _____

    SaveState initState = null;

    public boolean hasChanges() {
        SaveState saveState = initState;
        // False until saveInitState has run, and always false for config objects and classes that
        // are not revertible.
        return !isConfigObject &&
                isRevertible &&
                saveState != null &&
                saveState.nonEquals(new SaveState(this));
    }

    /**
     * Dump the current values to have it to compare later with {@link #hasChanges()}
     */
    public void saveInitState() {
        if (!isConfigObject && isRevertible) {
            this.initState = new SaveState(this);
            // The initial state is also registered with HistoryState under this class.
            getStateModel(HistoryState.class).saveInitialState(getClass(), this.initState);
        }
    }

    /**
     * This#{@link #hasNonDefaults()} only returns true if the fields has non default
     * change witch is used to make changes at the saved prefs.
     *
     * @return true if this Settings class has been non default values
     */

    public abstract boolean hasNonDefaults();

    /**
     * A snapshot keyed by field name. Null dumps are not stored, so a null field and a
     * NONE-strategy field are both absent from the map.
     */
    public static class SaveState extends HashMap<String, Object> {
        private String type;
        private HashSet<String> compareIgnore;
        private Object[] valueDump = null;
        private Boolean[] isChangeMarker = null;


        SaveState(Settings<?> stateData) {
            compareIgnore = new HashSet<>();
            type = stateData.getClass().toString();

            readFields(stateData);
            if (stateData instanceof ImglySettings) {
                ImglySettings imglySettings = (ImglySettings) stateData;

                // ImglySettings values are also held in an array. Only indexes with a change
                // marker take part in comparison.
                valueDump = imglySettings.createValueDump();
                isChangeMarker = imglySettings.getChangeMarkerList();
            }
        }

        /**
         * Reading all the fields and save it reverting later.
         *
         * @param settingsInstance
         */
        private void readFields(Settings<?> settingsInstance) {
            for (Map.Entry<Field, RevertibleField> entry : settingsInstance.revertibleFields.entrySet()) {
                Field field = entry.getKey();
                RevertibleField revertibleInstance = entry.getValue();
                try {
                    Object rawValue = field.get(settingsInstance);
                    Object dump = createDumpByStrategy(rawValue, revertibleInstance.strategy());
                    if (dump != null) {
                        if (revertibleInstance.isNonHasChangesMarker()) {
                            // The field is still stored and reverted. It is only skipped when
                            // comparing.
                            compareIgnore.add(field.getName());
                        }
                        put(field.getName(), dump);
                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", e);
                }
            }
        }

        /**
         * Wrap the value by the strategy to safe it to prevent a fail revert
         *
         * @param rawValue current value
         * @param strategy the strategy of the field
         * @return the saved dump
         */
        protected static Object createDumpByStrategy(Object rawValue, RevertStrategy strategy) {
            // Null values produce no entry, so reverting looks up null for that field.
            if (rawValue == null) {
                return null;
            }

            switch (strategy) {
                case NONE:
                    // A NONE field is neither stored nor compared.
                    return null;
                case PRIMITIVE:
                    return rawValue;
                case CLONE_REVERT:
                    return clone(rawValue);
                case SETTINGS_LIST_REVERT:
                    return cloneSettingsList(rawValue);
                case REVERTIBLE_INTERFACE:
                    return ((Revertible) rawValue).createSaveState();
                default:
                    throw new NotImplementedError("Strategy: " + strategy.name());
            }
        }

        /**
         * Unwrap the value if needed by its tagged Strategy
         *
         * @param valueDump saved value
         * @param strategy  registerd strategy
         * @return the saved dump unwrapped
         */
        protected static Object unwrapDumpByStrategy(Object valueDump, RevertStrategy strategy) {
            switch (strategy) {
                case CLONE_REVERT:
                    // Clones again on the way out, so the stored dump is never shared with the
                    // live field and can be reverted to repeatedly.
                    return clone(valueDump);
            }

            return valueDump;
        }

        /**
         * Clones a given value object by a parcel copy.
         *
         * @param value a value witch is parcable.
         * @return the copy, or null if the value is null
         */
        public static Object clone(Object value) {
            if (value == null) {
                return null;
            }

            // The copy only works for values that Parcel.writeValue supports. Other types throw.
            Parcel parcel = Parcel.obtain();
            parcel.writeValue(value);
            parcel.setDataPosition(0);
            value = parcel.readValue(value.getClass().getClassLoader());
            parcel.recycle();
            return value;
        }

        public static Object cloneSettingsList(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof List) {
                List<LayerListSettings.LayerSettings> oldList = (List) value;
                // Holds the same layer instances, each with a snapshot of its own state.
                List<SettingsListHistoryItem> list = new ArrayList<>(oldList.size());
                for (LayerListSettings.LayerSettings settings : oldList) {
                    list.add(new SettingsListHistoryItem(settings));
                }
                return list;
            } else {
                throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type " + value.getClass() + " is not possible");
            }
        }

        protected final static class SettingsListHistoryItem {
            @NonNull
            protected final LayerListSettings.LayerSettings layerSettings;
            @Nullable
            private final SaveState saveState;

            public SettingsListHistoryItem(@NonNull LayerListSettings.LayerSettings settings) {
                this.layerSettings = settings;
                // we did not save singleton or non persisted so we not allow do save something.
                this.saveState = (settings instanceof Settings)
                        && !settings.isSingleton() && !settings.excludeInParcel()
                        ? settings.createSaveState() : null;
            }

            public void revertState() {
                if (layerSettings instanceof Settings && saveState != null) {
                    layerSettings.revertState(saveState);
                }
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass() || o instanceof LayerListSettings.LayerSettings) {
                    return false;
                }

                SettingsListHistoryItem that = (o instanceof SettingsListHistoryItem) ?
                        (SettingsListHistoryItem) o :
                        new SettingsListHistoryItem((LayerListSettings.LayerSettings) o);

                return layerSettings.getClass() == that.layerSettings.getClass()
                        && (saveState != null ? !saveState.nonEquals(that.saveState) : that.saveState == null);
            }

            @Override
            public String toString() {
                return "SettingsListHistoryItem{" +
                        "layerSettings=" + layerSettings.getClass() +
                        ", saveState=" + saveState +
                        '}';
            }

            @Override
            public int hashCode() {
                int result = layerSettings.hashCode();
                result = 31 * result + (saveState != null ? saveState.hashCode() : 0);
                return result;
            }
        }

        public boolean revertTo(Settings<?> stateData) {
            boolean result = revertFieldTo(stateData);
            if (stateData instanceof ImglySettings) {
                boolean dumResult = ((ImglySettings) stateData).restoreValueDump(valueDump);
                // Both revert parts always run, because the dump restore sits outside the
                // short-circuit.
                result = result || dumResult;
            }
            return result;
        }

        private boolean revertFieldTo(Settings<?> settingsInstance) {
            boolean hasChanges = false;
            for (Map.Entry<Field, RevertibleField> entry : settingsInstance.revertibleFields.entrySet()) {
                Field field = entry.getKey();
                RevertibleField revertibleInstance = entry.getValue();

                // Fields marked as only change markers are compared but never written back.
                if (revertibleInstance.isOnlyHasChangesMarker()) {
                    continue;
                }

                try {
                    String fieldName = field.getName();
                    // null if the field was not found in the save state
                    Object value = get(fieldName);
                    Object oldValue = field.get(settingsInstance);

                    if (!valuesNonEquals(oldValue, value, fieldName)) {
                        continue;
                    }

                    hasChanges = true;
                    if (revertibleInstance.strategy() == RevertStrategy.CLONE_REVERT) {
                        // Clone complex value, Caution cloning this we could fail because we only
                        // able to clone if this implements Parcelable
                        field.set(settingsInstance, clone(value));
                    } else if (revertibleInstance.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
                        // The live object reverts itself in place. This needs a non-null current
                        // value.
                        Revertible revertible = (Revertible) oldValue;
                        revertible.revertState(value);
                    } else if (revertibleInstance.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
                        if (value instanceof List<?>) {
                            List fieldList = (List) field.get(settingsInstance);
                            if (fieldList != null) {
                                // The list instance is kept and refilled, so anything holding a
                                // reference to it sees the restored order and layers.
                                fieldList.clear();
                                for (Object o : (List) value) {
                                    if (o instanceof SettingsListHistoryItem) {
                                        SettingsListHistoryItem settingsItem = (SettingsListHistoryItem) o;
                                        settingsItem.revertState();
                                        fieldList.add(settingsItem.layerSettings);
                                    }
                                }
                            }
                        }
                    } else {
                        // A missing value cannot be assigned to a primitive field, so the current
                        // value stays.
                        if (field.getType().isPrimitive() && value == null) {
                            continue;
                        }
                        field.set(settingsInstance, value);
                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not revertible.", e);
                }
            }
            return hasChanges;
        }

        public boolean nonEquals(SaveState stateData) {
            // Differing sizes count as a change even when the extra key is in compareIgnore.
            if (entrySet().size() != stateData.entrySet().size()) {
                return true;
            }
            for (Entry<String, Object> fieldEntry : entrySet()) {
                String name = fieldEntry.getKey();
                if (compareIgnore.contains(name)) {
                    continue;
                }
                Object value = fieldEntry.getValue();

                Object value2 = stateData.get(name);

                if (valuesNonEquals(value, value2, fieldEntry.getKey())) {
                    return true;
                }
            }
            // only ImglySettings states have a value dump
            if (valueDump != null && stateData.valueDump != null) {
                for (int i = 0; i < valueDump.length; i++) {
                    // Indexes are assumed to line up between two dumps of the same class.
                    if (!isChangeMarker[i]) {
                        continue;
                    }
                    Object value = valueDump[i];
                    Object value2 = stateData.valueDump[i];

                    if (valuesNonEquals(value, value2, "Value at index:" + i)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean valuesNonEquals(Object value, Object value2, String fieldName) {
            if (value == null || value2 == null) {
                // After this check, a null value means both are null, and the code below then
                // returns false.
                if (value != value2) {
                    return true;
                }
            }

            if (value instanceof List<?> && value2 instanceof List<?>) {
                List list = (List) value;
                List list2 = (List) value2;

                if (list.size() != list2.size()) {
                    return true;
                }

                for (int i = 0, l = list.size(); i < l; i++) {
                    if (valuesNonEquals(list.get(i), list2.get(i), fieldName)) {
                        return true;
                    }
                }
            } else if (value instanceof Map<?, ?> && value2 instanceof Map<?, ?>) {
                Map map = (Map) value;
                Map map2 = (Map) value2;


                if (map.size() != map2.size()) {
                    return true;
                }

                // Keys missing from the second map compare against null and count as a change.
                for (Object key : map.keySet()) {
                    if (valuesNonEquals(map.get(key), map2.get(key), fieldName)) {
                        return true;
                    }
                }
            } else if (value instanceof Set<?> && value2 instanceof Set<?>) {
                Set set = (Set) value;
                Set set2 = (Set) value2;

                if (set.size() != set2.size()) {
                    return true;
                }

                for (Object a : set) {
                    if (!set2.contains(a)) {
                        return true;
                    }
                }
            } else if (value instanceof Settings && value2 instanceof Settings) {
                Settings settings = (Settings) value;
                Settings settings2 = (Settings) value2;
                // Nested Settings are compared by a fresh snapshot of each, recursively.
                return value.getClass() != value2.getClass() || new SaveState(settings).nonEquals(new SaveState(settings2));
            } else if (value instanceof LayerListSettings.LayerSettings && value2 instanceof LayerListSettings.LayerSettings
                    && value.getClass() == value2.getClass()) {
                // Be aware that we don not check the Content of LayerSettings of the same class.
                return false;
            } else {
                if (value == value2) {
                    return false;
                }
                if (value.equals(value2)) {
                    return false;
                } else if (value instanceof RelativeRectFast && value2 instanceof RelativeRectFast && ((RelativeRectFast) value).similar(value2)) {
                    return false;
                }
                return true;
            }

            return false;
        }
    }
}
