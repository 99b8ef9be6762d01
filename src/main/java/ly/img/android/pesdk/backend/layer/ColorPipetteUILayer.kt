/*
 * Lets the user drag a pipette over the visible image and draws a preview circle, a ring filled
 * with the smoothed color and a small crosshair. Touch events move the position stored in
 * ColorPipetteState, clamped to the region from getLimits, and mark its color dirty. onDrawUI then
 * reads that position, the smoothed color and a locked preview bitmap from the same state.
 * setImageRect places the position at the image center only while none is set, and onActivated
 * clamps an existing one into the current region.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils

/**
 * This UILayer can be used to get a color of a pixel
 *
 * Requirement:
 * [ColorPipetteState]
 */
class ColorPipetteUILayer(
  /**
   * The StateHandler
   */
  stateHandler: StateHandler) : UILayer(stateHandler) {

  private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)

  /**
   * Reused holder for the visible image region
   */
  private val limits = MultiRect.permanent()
  private val layerSavePaint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
  }
  private val previewPaint = Paint().apply {
    // SRC_IN keeps bitmap pixels only where the white mask circle was already drawn into the saved
    // layer, so the square bitmap shows as a circle.
    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    isAntiAlias = true
    isFilterBitmap = false
  }

  private val maskPaint: Paint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
  }

  private val ringPaint = Paint().apply {
    style = Paint.Style.FILL
    // This starting color is replaced by the state's smoothColor before every ring is drawn.
    color = 0x66ffffff
    isAntiAlias = true
    isFilterBitmap = true
  }
  private var startTime: Long = 0
  private var startPosX = 0f
  private var startPosY = 0f

  private fun getLimits(): MultiRect {
    showState.getVisibleImageRegion(transformation, limits)
    // Shrinking right and bottom by one keeps the largest clamped coordinate one unit inside those
    // edges; the shared instance is overwritten on each call.
    limits.bottom -= 1
    limits.right -= 1
    limits.roundValues()
    return limits
  }

  private var isCrossfireColorBlack = false

  private fun isCrossfireColorBlack(): Boolean {
    // Weighted sum of the channels, rounded and divided by 255, giving 0 to 1; pure white gives
    // 1.0, pure black 0.0.
    val luminance = Math.rint(
        (0.2126f * Color.red(colorPipetteState.color) +
            0.7152f * Color.green(colorPipetteState.color) +
            0.0722f * Color.blue(colorPipetteState.color)).toDouble()
    ).toFloat() / 255

    //Debouncer
    when {
      // Hysteresis: the flag turns on only above 0.7 and off only below 0.3, so a luminance of 0.5
      // keeps the previous choice and the crosshair does not flicker between black and white.
      !isCrossfireColorBlack && luminance > 0.7f -> isCrossfireColorBlack = true
      isCrossfireColorBlack && luminance < 0.3f -> isCrossfireColorBlack = false
    }

    return isCrossfireColorBlack
  }

  private val dotPaint: Paint = Paint().apply {
    style = Paint.Style.STROKE
    strokeWidth = 2f * uiDensity
    isAntiAlias = true
    isFilterBitmap = true
  }

  private val dotColor: Paint
    get() {
      // Each read also updates the debounce flag, so the getter runs once per drawn crosshair arm.
      dotPaint.color = if (isCrossfireColorBlack()) 0x66000000 else 0x66ffffff
      return dotPaint
    }

  private val outlineColor: Paint = Paint().apply {
    style = Paint.Style.STROKE
    strokeWidth = 1f * uiDensity
    isAntiAlias = true
    isFilterBitmap = true
  }
    get() {
      field.color = if (isCrossfireColorBlack()) 0x29000000 else 0x29ffffff
      return field
    }

  override fun onActivated() {
    super.onActivated()

    val limits = getLimits()
    // Only an already set position is clamped here; an unset one is placed later by setImageRect.
    if (colorPipetteState.hasInitialPosition()) {
      colorPipetteState.setPosition(
          MathUtils.clamp(colorPipetteState.positionX, limits.left, limits.right),
          MathUtils.clamp(colorPipetteState.positionY, limits.top, limits.bottom)
      )
    }
  }


  private fun obtainPreviewMultiRect(): MultiRect {

    // Square of side twice the scaled radius, centred on the pipette; with density 2 it is 180 by
    // 180.
    return MultiRect.obtain(
        -radiusInDPI * uiDensity,
        -radiusInDPI * uiDensity,
        radiusInDPI * uiDensity,
        radiusInDPI * uiDensity
    ).apply {
      setCenter(colorPipetteState.positionX, colorPipetteState.positionY
      )
    }
  }

  override fun onDrawUI(canvas: Canvas) {
    // Only draw the preview window while in edit mode
    if (!colorPipetteState.isInEditMode) {
      return
    }

    val previewRect = obtainPreviewMultiRect()
    val centerX = previewRect.centerX()
    val centerY = previewRect.centerY()

    ringPaint.color = colorPipetteState.smoothColor

    // Drawn outside the layer with radius 53 versus 45, so an 8 dp band of the color stays visible
    // around the preview.
    canvas.drawCircle(centerX, centerY, ringRadiusInDPI * uiDensity, ringPaint)

    // The offscreen layer makes SRC_IN composite against the mask alone rather than against what
    // the canvas already holds.
    canvas.saveLayer(
        previewRect, layerSavePaint,
        Canvas.ALL_SAVE_FLAG
    )

    maskPaint.color = Color.WHITE

    canvas.drawCircle(centerX, centerY, radiusInDPI * uiDensity, maskPaint)


    colorPipetteState.lockPreview()?.let {
      canvas.drawBitmap(it, null, previewRect, previewPaint)
    }
    // Unlock runs even when lockPreview returned null.
    colorPipetteState.unlockPreview()
    canvas.restore()

    canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), radiusInDPI * uiDensity, outlineColor)
    canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), ringRadiusInDPI * uiDensity, outlineColor)

    // Crosshair arms span 2 to 5 dp from the center, leaving a gap over the sampled pixel.
    val start = 2 * uiDensity
    val end = 3 * uiDensity + start
    canvas.drawLine(previewRect.centerX(), previewRect.centerY() - start, previewRect.centerX(), previewRect.centerY() - end, dotColor)
    canvas.drawLine(previewRect.centerX(), previewRect.centerY() + start, previewRect.centerX(), previewRect.centerY() + end, dotColor)
    canvas.drawLine(previewRect.centerX() - start, previewRect.centerY(), previewRect.centerX() - end, previewRect.centerY(), dotColor)
    canvas.drawLine(previewRect.centerX() + start, previewRect.centerY(), previewRect.centerX() + end, previewRect.centerY(), dotColor)

    // Returns the pooled rect obtained above.
    previewRect.recycle()
  }

  override fun setImageRect(rect: Rect) {
    if (!colorPipetteState.hasInitialPosition()) {
      colorPipetteState.setPosition(
          rect.exactCenterX(),
          rect.exactCenterY()
      )
    }
  }

  override fun isRelativeToCrop(): Boolean {
    return false
  }

  override fun onMotionEvent(event: TransformedMotionEvent) {
    super.onMotionEvent(event)
    val screenEvent = event.screenEvent

    val diff = screenEvent.obtainTransformDifference()
    val limits = getLimits()

    // A click within 150 ms of the last checkpoint that moved less than 20 dp counts as a tap and
    // jumps the pipette to the touched point, with the drag offset subtracted.
    if (event.hasClicked() && 150 > System.currentTimeMillis() - startTime && 20 * uiDensity > VectorUtils.distance(0f, 0f, diff.xDiff, diff.yDiff)) {
      val position = screenEvent.getPosition(0)
      colorPipetteState.setPosition(
          MathUtils.clamp(position[0] - diff.xDiff, limits.left, limits.right),
          MathUtils.clamp(position[1] - diff.yDiff, limits.top, limits.bottom)
      )
    } else if (event.isCheckpoint) {
      // Records the base time and position that later drag events add their offset to.
      startTime = System.currentTimeMillis()
      startPosX = colorPipetteState.positionX
      startPosY = colorPipetteState.positionY
    } else {

      var x = startPosX + diff.xDiff
      var y = startPosY + diff.yDiff

      var boundOverflowX: Float
      var boundOverflowY: Float
      // Shifting the start by the overflow makes a drag back inward respond at once: left 0, start
      // 10, diff -30 gives x -20, start becomes 30 and x 0; a later diff of -20 then gives 10.
      if (limits.left > x) {
        boundOverflowX = limits.left - x
        startPosX += boundOverflowX
        x = limits.left
      }

      if (limits.right < x) {
        boundOverflowX = limits.right - x
        startPosX += boundOverflowX
        x = limits.right
      }

      if (limits.top > y) {
        boundOverflowY = limits.top - y
        startPosY += boundOverflowY
        y = limits.top
      }

      if (limits.bottom < y) {
        boundOverflowY = limits.bottom - y
        startPosY += boundOverflowY
        y = limits.bottom
      }

      // Each event moves halfway toward the target: from 100 toward 120 the new position is 110.
      val smoothPositionWeight = 0.5f

      colorPipetteState.setPosition(
          colorPipetteState.positionX * (1 - smoothPositionWeight) + x * smoothPositionWeight,
          colorPipetteState.positionY * (1 - smoothPositionWeight) + y * smoothPositionWeight
      )
    }
    // Marks the color for resampling at the new position before the UI is redrawn.
    colorPipetteState.setColorDirtyFlag()
    diff.recycle()
    screenEvent.recycle()
    postInvalidateUi()
  }

  override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
    return false
  }

  companion object {
    /**
     * The preview window's radius in DPI
     */
    @JvmField
    val radiusInDPI = 45

    /**
     * 8 dp larger than radiusInDPI, which sets the width of the colored band.
     */
    @JvmField
    val ringRadiusInDPI = 53
  }
}
