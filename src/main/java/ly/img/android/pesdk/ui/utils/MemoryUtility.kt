package ly.img.android.pesdk.ui.utils

object MemoryUtility {
    /** The bytes the heap can still grow by: the maximum heap less what is in use now. */
    @JvmStatic
    fun getMaxFreeMemory(): Long {
        val runtime = Runtime.getRuntime()
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }
}
