/*
 * Backs settings classes whose properties delegate to value holders that register themselves, in
 * creation order, in a shared list; that position is the index used for parceling, dumps and
 * restores. Parceling writes a count, then one ParcelValue per holder, and the Parcel constructor
 * caches them for holders to claim by index. Before onCreate runs init on each holder, writes are
 * stored without marking it dirty. After init, a holder is either unlocked or locked, according to
 * isAllowedWithLicensed.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import java.util.ArrayList

import kotlin.reflect.KProperty

import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable

abstract class ImglySettings : Settings<Enum<*>> {

    private var values: ArrayList<Value<*>> = arrayListOf()

    /**
     * Lazy, so it snapshots only the holders registered at first access; entry i matches holder i.
     */
    protected val changeMarkerList: Array<Boolean> by lazy { values.map { it.isHasChangesMarker }.toTypedArray() }

    /**
     * Filled by the Parcel constructor; each entry is set to null once a holder has consumed it.
     */
    private var parcelCache: MutableList<ParcelValue?> = arrayListOf()

    var hasRevertibleValues = false
        private set

    constructor() : super()

    protected constructor(parcel: Parcel?) : super(parcel) {
        if (parcel != null) {
            val classLoader = ParcelValue::class.java.classLoader

            val valueCount = parcel.readInt()
            for (i in 0 until valueCount) {
                parcelCache.add(parcel.readParcelable<ParcelValue>(classLoader))
            }
            // Holders created after this body, such as subclass property delegates, take their
            // entries in ValueImp's init instead. The non-null assertion fails if fewer entries
            // were read than holders exist.
            this.values.forEachIndexed { index, valueImp ->
                valueImp.readFrom(parcelCache[index]!!)
                parcelCache[index] = null
            }
        }
    }

    /**
     * When this returns false, init locks every holder, so reads return its construction value and
     * writes are dropped.
     */
    protected open fun isAllowedWithLicensed(): Boolean {
        return true
    }

    /**
     * Layout is superclass data, count, then holders in registration order, which is the order the
     * Parcel constructor and ValueImp's init read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(values.size)
        for (it in values) {
            dest.writeParcelable(ParcelValue(it), 0)
        }
    }

    /**
     * Entry i is holder i's dump, built by SaveState from the holder's revert strategy.
     */
    protected fun createValueDump(): Array<Any?> {
        return Array(values.size) {
            values[it].createDump()
        }
    }

    /**
     * The dump needs at least one entry per holder. restoreDump is evaluated before the OR, so no
     * holder is skipped after a change. Because ValueImp.restoreDump always returns true, this is
     * true whenever any holder exists.
     */
    protected fun restoreValueDump(dump: Array<out Any?>): Boolean {
        var anyChange = false
        values.forEachIndexed { index, valueImp ->
            anyChange = valueImp.restoreDump(dump[index]) || anyChange
        }
        return anyChange
    }

    override fun onCreate() {
        super.onCreate()
        for (it in values) {
            // Moves each holder out of UNINITIALIZED, so later writes follow lock rules.
            it.init()
        }
    }

    override fun hasNonDefaults(): Boolean {
        return values.any { it.isDirty }
    }


    /**
     * persistent = false passes a null class, so the holder parcels as an empty ParcelValue and
     * readFrom ignores it.
     */
    protected inline fun <reified T> value(value: T, persistent: Boolean = true, revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE, isHasChangesMarker: Boolean = true, callOnChange: Array<String>): Value<T> {
        return ValueImp(value, if (persistent) T::class.java else null, revertStrategy, isHasChangesMarker, callOnChange)
    }

    /**
     * Wraps a single event name, or none, into the array the other overload takes.
     */
    protected inline fun <reified T> value(value: T, persistent: Boolean = true, revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE, isHasChangesMarker: Boolean = true, callOnChange: String? = null): Value<T> {
        return ValueImp(value, if (persistent) T::class.java else null, revertStrategy, isHasChangesMarker, if (callOnChange == null) arrayOf() else arrayOf(callOnChange))
    }

    private enum class LockState {
        UNLOCKED,
        LOCKED,
        UNINITIALIZED,
    }

    inner class ValueImp<T>(override var value: T?, override val persistentClass: Class<*>?, val revertStrategy: RevertStrategy, override val isHasChangesMarker: Boolean, val callOnChange: Array<String> = arrayOf()) : Value<T> {

        override var isDirty = false
        var defaultValue: T? = value
        private var state: LockState = LockState.UNINITIALIZED

        init {
            // Take over a value that was read from the parcel before this value was registered
            val cacheIndex = this@ImglySettings.values.size
            // The count of holders registered so far is this holder's index. For example, the
            // third holder created reads parcelCache[2]. Restored values are marked dirty so
            // hasNonDefaults reports them.
            val cachedValue = parcelCache.getOrNull(cacheIndex)
            if (cachedValue != null) {
                readFrom(cachedValue)
                parcelCache[cacheIndex] = null
                isDirty = true
            }
            @Suppress("LeakingThis")
            this@ImglySettings.values.add(this)
            // Becomes true once any holder uses a strategy other than NONE, and never reverts to
            // false.
            hasRevertibleValues = hasRevertibleValues || revertStrategy != RevertStrategy.NONE
        }

        /**
         * defaultValue still holds the construction value, captured before any parcel restore.
         * Locking nulls value so getValue serves that construction value instead.
         */
        override fun init() {
            if (this@ImglySettings.isAllowedWithLicensed()) {
                defaultValue = null
                state = LockState.UNLOCKED
            } else {
                value = null
                state = LockState.LOCKED
            }
        }

        override fun getValue(thisRef: Settings<*>, property: KProperty<*>): T {
            return if (state == LockState.UNLOCKED || state == LockState.UNINITIALIZED)
                this.value as T
            else defaultValue as T
        }

        override fun createDump(): Any? {
            return SaveState.createDumpByStrategy(value, revertStrategy)
        }

        @Suppress("UNCHECKED_CAST")
        override fun restoreDump(value: Any?): Boolean {
            val rawValue = SaveState.unwrapDumpByStrategy(value, revertStrategy)
            if (revertStrategy == RevertStrategy.SETTINGS_LIST_REVERT) {
                val fieldValue = this.value as MutableList<Settings<*>>
                fieldValue.clear()
                (value as List<*>).forEach { listItem ->
                    if (listItem is SaveState.SettingsListHistoryItem) {
                        listItem.revertState()
                        fieldValue.add(listItem.layerSettings)
                    }
                }
            } else if (revertStrategy == RevertStrategy.REVERTIBLE_INTERFACE) {
                (this.value as? Revertible)?.revertState(rawValue)
            } else if (revertStrategy != RevertStrategy.NONE) {
                this.value = rawValue as T
            }
            return true
        }

        override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
            // Writes to frozen settings are ignored in every lock state.
            if (thisRef.isFrozen) return
            when (state) {
                LockState.UNLOCKED -> {
                    // Dirty is sticky. It is set only for marker holders whose new value differs
                    // by equals. Events are dispatched even when the value is unchanged.
                    isDirty = isDirty || isHasChangesMarker && this.value != value
                    this.value = value
                    callOnChange.forEach {
                        this@ImglySettings.dispatchEvent(it)
                    }
                }
                LockState.UNINITIALIZED -> {
                    // Writes made before init clear dirty, including the flag set by a parcel
                    // restore.
                    this.isDirty = false
                    this.value = value
                }
                LockState.LOCKED -> {
                    @Suppress("LocalVariableName")
                    val TAG = "IMGLY"
                    Log.i(TAG, "INFO: Your current licence, doesn't allow to edit ${thisRef.javaClass.simpleName}. Your changes are ignored")
                }
            }
        }

        @Suppress("UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")
        override fun readFrom(parcelValue: ParcelValue) {
            // Non-persistent holders keep their value. For collection classes, a new instance is
            // created through the class's no-argument constructor and filled with the parceled
            // elements, so the field keeps its declared collection type. newInstance throws if
            // that constructor is not accessible.
            persistentClass?.let { persistentClass ->
                if (Collection::class.java.isAssignableFrom(persistentClass)) {
                    val colValue = persistentClass.newInstance() as MutableCollection<Any>
                    colValue.addAll(parcelValue.value as Collection<Any>)
                    value = colValue as T
                } else value = parcelValue.value as T
            }
        }
    }

    protected class ParcelValue : KParcelable {
        private val persistentClass: Class<*>?
        val value: Any?

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The class goes first so the reader knows whether a value follows and which class
            // loader to use.
            dest.writeSerializable(persistentClass)
            if (persistentClass != null) dest.writeValue(value)
        }

        constructor(value: Value<*>) {
            persistentClass = value.persistentClass
            this.value = if (persistentClass != null) value.value else null
        }

        constructor(parcel: Parcel) {
            this.persistentClass = parcel.readSerializable() as? Class<*>
            this.value = if (persistentClass != null) parcel.readValue(persistentClass.classLoader) else null
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<ParcelValue> {
                override fun createFromParcel(source: Parcel): ParcelValue = ParcelValue(source)
                override fun newArray(size: Int): Array<ParcelValue?> = arrayOfNulls(size)
            }
        }
    }

    interface Value<T> {
        /**
         * These operators let any Value serve as a Kotlin property delegate.
         */
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T
        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)
        @Suppress("EXPOSED_PARAMETER_TYPE")
        fun readFrom(parcelValue: ParcelValue)
        fun createDump(): Any?
        fun restoreDump(value: Any?): Boolean
        fun init()
        val value: T?
        val isHasChangesMarker: Boolean
        val persistentClass: Class<*>?
        var isDirty: Boolean
    }
}

/**
 * Runs block on the settings model of type T and returns the same list, so calls can be chained.
 */
inline fun <reified T : Settings<*>> SettingsList.configure(block: T.() -> Unit): SettingsList {
    getSettingsModel(T::class.java).block()
    return this
}
