package ly.img.android

/**
 * The product a configuration belongs to. No licence exists in this slice, so every product is
 * locked: no [Feature] is granted and the watermark and branding are shown.
 */
enum class IMGLYProduct {
    UNKNOWN,
    PESDK,
    VESDK;

    /**
     * Returns false for every product and feature, so feature checks always fail.
     */
    fun hasFeature(feature: Feature): Boolean = false

    fun hasWatermark(): Boolean = true

    fun hasBranding(): Boolean = true
}
