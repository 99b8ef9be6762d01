/*
 * Declares the two calls a pool offers: hand out an instance and take one back.
 */
package ly.img.android.pesdk.backend.model.chunk

interface StaticRecycleMethods<T> {
    fun obtain(): T
    fun recycle(obj: T)
}
