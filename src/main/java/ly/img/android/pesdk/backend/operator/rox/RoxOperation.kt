package ly.img.android.pesdk.backend.operator.rox

import android.support.annotation.AnyThread
import android.support.annotation.WorkerThread
import ly.img.android.PESDK
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.models.ResultI
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * One step of a [RoxOperator] chain. It renders on request from the step after it and asks the step
 * before it for its source with [requestSourceAsTexture]. Its last result is reused while it is
 * clean, [canCache] is set and the same is requested again.
 */
abstract class RoxOperation : StateHandlerBindable {
    /**
     * Assigned by RoxOperator.createChain before the operation is registered for events.
     */
    override lateinit var stateHandler: StateHandler
        internal set

    internal var operator: RoxOperator? = null
    internal var sourceOperation: RoxOperation? = null
    internal var nextOperation: RoxOperation? = null

    abstract val estimatedMemoryConsumptionFactor: Float

    /**
     * False forces doOperation on every render, whatever the last request was.
     */
    protected var canCache = true

    protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    private val setupInits = ArrayList<SetupInit<*>>()
    private var needSetup = true

    /**
     * Volatile because flagAsDirty may run on any thread while render runs on the worker thread.
     */
    @Volatile
    private var isDirty = true
    /**
     * Holds a copy of the last rendered request for isSame comparison.
     */
    private val lastRequest = Request.obtain()
    private val result = object : ResultI {
        var texture: GlTexture? = null
        override fun setResult(texture: GlTexture) {
            this.texture = texture
        }
    }

    /** A value created by [init] when the operation is set up on the GL thread. */
    protected inner class SetupInit<T>(private val init: () -> T) : ReadOnlyProperty<Any, T> {
        /**
         * The holder itself marks "not yet created", since init may legitimately return null.
         */
        private var value: Any? = this

        init {
            // Registered at construction, so render creates every value before setup runs.
            setupInits.add(this)
        }

        internal fun create() {
            value = init()
        }

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            // A read before the first render creates the value here.
            if (value === this) create()
            return value as T
        }
    }

    /** Called once on the GL thread, after the [SetupInit] values are created, before the first [doOperation]. */
    @WorkerThread
    protected abstract fun setup()

    /** Renders [requested] and hands the texture to [result]. */
    @WorkerThread
    protected abstract fun doOperation(requested: Requested, result: ResultI)

    /** Marks the result of this operation and of every operation after it as invalid. */
    @AnyThread
    open fun flagAsDirty() {
        isDirty = true
        // Passes the flag down the chain. Only the last operation, with no next one, notifies the
        // callback.
        nextOperation?.flagAsDirty() ?: operator?.callback?.onResultDirty()
    }

    /** Renders the operation before this one for [request]. */
    @WorkerThread
    fun requestSourceAsTexture(request: Request): GlTexture =
        sourceOperation?.render(request) ?: throw IllegalStateException("$this has no source result")

    @WorkerThread
    internal fun render(request: Request): GlTexture? {
        if (needSetup) {
            // Cleared first, so a setup that throws is not run again.
            needSetup = false
            setupInits.forEach { it.create() }
            setup()
        }
        if (isDirty || !canCache || result.texture == null || !lastRequest.isSame(request)) {
            // Cleared before doOperation, so a flagAsDirty arriving during it leaves the result
            // dirty for the next render.
            isDirty = false
            lastRequest.set(request)
            doOperation(request, result)
        }
        // Null when doOperation never gave a texture to result.
        return result.texture
    }
}
