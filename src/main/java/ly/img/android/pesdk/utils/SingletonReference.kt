package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * Holds one lazily created instance that can be destroyed and is created again on the next read.
 * [onFinalize] releases an instance that still exists when this reference is collected.
 */
class SingletonReference<T : Any>(private val onFinalize: ((T) -> Unit)? = null, private val create: () -> T) {
    @Volatile
    private var instance: T? = null

    val value: T
        get() = instance ?: synchronized(this) { instance ?: create().also { instance = it } }

    /** The instance, or null without creating one. */
    val ifExists: T? get() = instance

    fun exists() = instance != null

    /** Forgets the instance, hands it to [block], and returns it. */
    @Synchronized
    fun destroy(block: ((T) -> Unit)? = null): T? = instance?.also {
        instance = null
        block?.invoke(it)
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    protected fun finalize() {
        instance?.let { onFinalize?.invoke(it) }
    }
}
