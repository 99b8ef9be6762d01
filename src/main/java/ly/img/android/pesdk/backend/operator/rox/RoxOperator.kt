package ly.img.android.pesdk.backend.operator.rox

import android.support.annotation.AnyThread
import android.support.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Request

/** Holds the operation chains of one editor: the preview chain and, optionally, a separate export chain. */
class RoxOperator(private val stateHandler: StateHandler) {

    interface Callback {
        /** The result of the chain is invalid and should be rendered again. */
        @AnyThread
        fun onResultDirty()
    }

    var callback: Callback? = null

    private var operations: List<RoxOperation> = emptyList()
    private var exportOperations: List<RoxOperation> = emptyList()

    fun setOperations(vararg operationClasses: Class<out RoxOperation>) {
        operations = createChain(operationClasses)
    }

    fun setExportOperations(vararg operationClasses: Class<out RoxOperation>) {
        exportOperations = createChain(operationClasses)
    }

    /** Each operation takes the one before it as its source; each is bound and gets its events. */
    private fun createChain(operationClasses: Array<out Class<out RoxOperation>>): List<RoxOperation> {
        // Each class needs a public no-argument constructor; reflection failures are thrown to the
        // caller.
        val chain = operationClasses.map { it.newInstance() }
        chain.forEachIndexed { i, operation ->
            operation.stateHandler = stateHandler
            operation.operator = this
            // The first operation has no source, so its requestSourceAsTexture throws. The last
            // has no next, so its flagAsDirty reaches the callback.
            operation.sourceOperation = chain.getOrNull(i - 1)
            operation.nextOperation = chain.getOrNull(i + 1)
        }
        // Registered only after all links are set.
        chain.forEach { stateHandler.registerSettingsEventListener(it) }
        return chain
    }

    /** The operation of [operationClass] in the preview chain, or null. */
    fun <T : RoxOperation> getOperation(operationClass: Class<T>): T? = operations.filterIsInstance(operationClass).firstOrNull()

    /**
     * Renders the last operation of the preview chain, or, with [isPreview] false, of the export chain
     * (the operations themselves when no export chain is set).
     */
    @WorkerThread
    fun render(isPreview: Boolean) {
        // Export falls back to the preview chain when no export chain is set.
        val chain = if (isPreview || exportOperations.isEmpty()) operations else exportOperations
        // The request is recycled after rendering, so operations must copy what they keep, as
        // lastRequest.set does.
        val request = Request.obtain().setIsPreviewMode(isPreview)
        // An empty chain renders nothing.
        chain.lastOrNull()?.render(request)
        request.recycle()
    }
}
