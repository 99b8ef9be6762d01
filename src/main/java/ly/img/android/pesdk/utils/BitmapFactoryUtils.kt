package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.annotation.DrawableRes

object BitmapFactoryUtils {
    /** Draws the drawable resource stretched into a new bitmap of the given size. */
    @JvmStatic
    fun drawResource(resources: Resources, @DrawableRes resId: Int, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        @Suppress("DEPRECATION")
        resources.getDrawable(resId).apply {
            setBounds(0, 0, width, height)
            draw(Canvas(bitmap))
        }
        return bitmap
    }
}
