package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.support.annotation.MainThread

import ly.img.android.pesdk.utils.TransformedVector

import kotlin.math.min

/**
 * A UIGroupElement can represent a group of elements wrapped in one [TouchableUIElement]
 * object .
 * The class represent a group and you can use this class to create derived classes for
 * special UIGroups.
 */
@MainThread
abstract class UIGroupElement : TouchableUIElement() {

  companion object {
    /** Next id for a UIGroupElement. */
    private var UNIQ_ID = 0

    @JvmStatic
    fun generateID() = UNIQ_ID++
  }

  /**
   * Collection of all childes in this group.
   * IMPORTANT: elements MUST implemented [TouchableUIElement].
   */
  val elements = ArrayList<TouchableUIElement>()

  /**
   * Init the group element. Centers the pivot of the group.
   */
  init {
    // Setting both relative pivot components to 0.5 makes the group scale and rotate about its
    // center.
    getRelativePivot()[0] = .5f
    getRelativePivot()[1] = .5f
  }

  /** Adds all items of this collection to [b] and returns this collection. */
  fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
    b.addAll(this)
    return this
  }

  /** Adds all values of this map to [b] and returns this map. */
  fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
    b.addAll(this.values)
    return this
  }

  /** Adds this item to [b] and returns it. */
  fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
    b.add(this)
    return this
  }

  /** Get touched element. */
  fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
    return getTouchedElement(screenPos[0], screenPos[1])
  }

  /** Get touched element. */
  fun getTouchedElement(screenPosX: Float, screenPosY: Float): TouchableUIElement? {
    val vectorPos = obtainLocalToWorldTransformedVector()
    vectorPos.setDestinationPosition(screenPosX, screenPosY)

    val touchedElement = getTouchedElement(vectorPos)
    // The vector is recycled only after the lookup, since the search still reads it.
    vectorPos.recycle()
    return touchedElement
  }

  /** Get touched element. */
  fun getTouchedElement(vectorPos: TransformedVector): TouchableUIElement? {
    // The nearest element wins even if far away; it is returned only when it also lies within its
    // own tolerance, otherwise null.
    val touchedElement = elements.minByOrNull { it.getTouchDistanceInPixel(vectorPos) }
    return if (touchedElement?.isTouchInsideTolerance(vectorPos) == true) {
      touchedElement
    } else {
      null
    }
  }

  /** @inheritDoc */
  override fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean =
    elements.any { it.canRespondToTouchAt(vectorPos) }

  /** @inheritDoc */
  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    // The nearest element is measured, and an empty group reports Float.MAX_VALUE, so it never
    // counts as nearest.
    return elements.minOfOrNull {
      min(Float.MAX_VALUE, it.getTouchDistanceInPixel(vectorPos))
    } ?: Float.MAX_VALUE
  }

  /** @inheritDoc */
  override fun setSize(width: Float, height: Float) {
    super.setSize(width, height)
    // World size is passed on so subclasses lay out children in world units after each resize.
    onSize(getWorldWidth(), getWorldHeight())
  }

  /** @inheritDoc */
  override fun onDirtyWorld() {
    super.onDirtyWorld()
    onSize(getWorldWidth(), getWorldHeight())
  }

  /**
   * @inheritDoc
   */
  override fun onDraw(canvas: Canvas) {
    for (element in elements) {
      element.draw(canvas)
    }
  }

  /**
   * Is an abstract method, that will be called whenever the size of the UIElement have changed.
   */
  protected abstract fun onSize(width: Float, height: Float)

  //region -------------- Pass through Contrast method
  override fun makeContrastTo(contrastReferanceColor: Int) {
    super.makeContrastTo(contrastReferanceColor)
    // The contrast color is handed to every child so the whole group stays readable together.
    elements.forEach { it.makeContrastTo(contrastReferanceColor) }
  }

  override fun resetContrast() {
    super.resetContrast()
    elements.forEach { it.resetContrast() }
  }
//endregion
}
