package ly.img.android

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

object PESDK {

    /** The running application, as the framework's ActivityThread knows it. */
    private val application: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    /** The application's context. */
    @JvmStatic
    fun getAppContext(): Context = application

    /** The application's resources. */
    @JvmStatic
    fun getAppResource(): Resources = application.resources

    /**
     * Draws the watermark into [rect] of [bitmap], moved by [x], [y]. No licence or mark artwork
     * exists in this slice, so the mark is a plain placeholder: a translucent frame with a cross.
     */
    @JvmStatic
    fun checkFitting(bitmap: Bitmap, rect: RectF, x: Float, y: Float): Bitmap {
        // Works on a copy, so the caller's rect is not offset.
        val area = RectF(rect).apply { offset(x, y) }
        // The stroke is 1/32 of the shorter side: a 320 by 200 area gives 6.25 px.
        val stroke = area.width().coerceAtMost(area.height()) / 32f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40000000 }
        Canvas(bitmap).apply {
            drawRect(area, paint)
            // Half-opaque white frame over the quarter-opaque black fill; toInt is needed because
            // the literal exceeds Int.
            paint.color = 0x80FFFFFF.toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            // Inset by half the stroke so the centred stroke stays inside the area.
            area.inset(stroke / 2f, stroke / 2f)
            drawRect(area, paint)
            drawLine(area.left, area.top, area.right, area.bottom, paint)
            drawLine(area.left, area.bottom, area.right, area.top, paint)
        }
        // The same bitmap, drawn on in place; Canvas throws if it is immutable.
        return bitmap
    }
}
