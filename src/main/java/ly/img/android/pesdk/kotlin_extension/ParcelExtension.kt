package ly.img.android.pesdk.kotlin_extension

import android.os.Parcel
import android.os.Parcelable

/**
 * This method is a helper for Parcelable.Creator interface.
 * The reified modifier provides access to the type parameter to the code inside the method,
 * which means you can perform checks like value is T or use other reflection features.
 */
inline fun <reified T> parcelableCreator(crossinline create: (Parcel) -> T): Parcelable.Creator<T> {
  return object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T {
      // Each call forwards straight to the lambda, so reading order must match the order the
      // fields were written.
      return create(source)
    }

    override fun newArray(size: Int): Array<T?> {
      // The array is typed T? because newArray must return empty slots that the framework fills in
      // afterwards.
      return arrayOfNulls(size)
    }
  }
}
