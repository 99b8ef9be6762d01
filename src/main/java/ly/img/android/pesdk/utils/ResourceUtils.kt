package ly.img.android.pesdk.utils

import android.support.annotation.ArrayRes
import ly.img.android.PESDK

object ResourceUtils {

    /**
     * The classes named by the array resource [arrayRes], in order; an item that refers to another
     * array resource is replaced by the classes of that array.
     */
    @JvmStatic
    fun <T> recursiveClassArrayLoad(@ArrayRes arrayRes: Int, type: Class<T>): Array<Class<out T>> {
        val resources = PESDK.getAppResource()
        val classes = ArrayList<Class<out T>>()
        val array = resources.obtainTypedArray(arrayRes)
        try {
            for (i in 0 until array.length()) {
                val id = array.getResourceId(i, 0)
                if (id != 0 && resources.getResourceTypeName(id) == "array") {
                    classes.addAll(recursiveClassArrayLoad(id, type))
                } else {
                    classes.add(Class.forName(array.getString(i)).asSubclass(type))
                }
            }
        } finally {
            array.recycle()
        }
        return classes.toTypedArray()
    }
}
