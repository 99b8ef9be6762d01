package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A set of callbacks that may be iterated while callbacks are added or removed.
 */
open class CallSet<T> : CopyOnWriteArraySet<T>()
