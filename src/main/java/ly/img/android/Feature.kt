package ly.img.android

/**
 * Licensed features, see [IMGLYProduct.hasFeature].
 */
enum class Feature {
    /**
     * Never granted, since IMGLYProduct.hasFeature always returns false.
     */
    TRIM
}
