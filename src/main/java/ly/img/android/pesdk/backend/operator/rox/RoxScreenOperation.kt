/*
 * Draws the editor preview onto the current render target and keeps the color pipette's magnifier
 * preview up to date. doOperation maps the visible stage into image coordinates, requests the
 * source at a matching sampling, and feeds the texture to updateMagnifierIfNeeded. It then draws
 * the texture into the viewport and, for products with branding, overlays a logo cut from an
 * embedded bitmap. renderToBuffer runs the same drawing into an offscreen framebuffer the size of
 * the stage. Temporary rects and transforms are gathered in one RecyclerMark and released together
 * at the end of each pass.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.util.Base64
import ly.img.android.IMGLYProduct
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import kotlin.math.roundToInt

/**
 * Draws the preview image, and the branding if the product has one, onto the screen.
 */
class RoxScreenOperation : RoxGlOperation() {
    private val showState: EditorShowState by stateHandlerResolve()
    private val colorPipetteState: ColorPipetteState by stateHandlerResolve()

    /**
     * Quad that receives the preview image; doOperation places it in the viewport before each
     * draw.
     */
    private val screenShape: GlRect by SetupInit { GlRect() }

    /**
     * Target of renderToBuffer; it is resized to the stage on every call, so it always matches the
     * screen size.
     */
    private val offscreenTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }

    /**
     * Created lazily, so the embedded image is only decoded when branding is first drawn.
     */
    private val brandingTexture: GlImageTexture by lazy {
        GlImageTexture().apply {
            // The embedded string is Base64 text; decoding yields encoded image bytes that
            // BitmapFactory turns into a bitmap.
            val data = Base64.decode(BRANDING_LOGO_DATA, Base64.DEFAULT)
            setBitmap(BitmapFactory.decodeByteArray(data, 0, data.size))
        }
    }

    private val brandingShape: GlRect by lazy {
        GlRect().apply {
            // Texture coordinates cover the left half of the bitmap at full height, so the bitmap
            // holds two logo variants side by side.
            val pos = MultiRect.obtain(0f, 0f, brandingTexture.width / 2f, brandingTexture.height.toFloat())
            // For VESDK the rect moves one half-width right and selects the second variant.
            if (showState.product == IMGLYProduct.VESDK) {
                pos.offsetTo(pos.width, 0f)
            }
            // Flipped so the image is not drawn upside down in GL texture space.
            pos.flipVertical()
            setTexture(pos, brandingTexture.width, brandingTexture.height)
            // The rect is only needed while setting texture coordinates, so it returns to the pool
            // at once.
            pos.recycle()
        }
    }

    /**
     * Zero because doOperation returns no texture of its own and draws straight into the bound
     * target.
     */
    override val estimatedMemoryConsumptionFactor = 0f

    /**
     * Holds one ARGB int per magnifier pixel; with a padding of 14 px the size is 29, so 841
     * entries.
     */
    private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
    private val rawBitmap = GlRawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

    init {
        // Screen output follows the current view state, so the result is rendered again rather
        // than cached.
        canCache = false
    }

    /**
     * Returns null because drawing goes to whatever framebuffer is bound: the screen, or
     * offscreenTexture during renderToBuffer.
     */
    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        // Everything added to this mark is recycled by the single call at the end of the method.
        val recycle = RecyclerMark.obtain()

        val canvasTransformation = showState.obtainCanvasTransformation().also { recycle.add(it) }
        // The stage rect is mapped through the inverted canvas transform into image coordinates.
        // Rounding out keeps partly visible pixels, so the requested region covers the whole
        // screen.
        val imageChunkRect = MultiRect.obtainIn(recycle, 0, 0, showState.stageWidth, showState.stageHeight).apply {
            mapRectWith(canvasTransformation.obtainInvertedIn(recycle))
            roundOut()
        }

        val request = Request.generateSourceRequest(requested).also {
            it.setIsPreviewMode(true)
            it.region = imageChunkRect
            // Example: at a canvas scale of 0.5, 1 / 0.5 gives 2 before the butMin bound with 1.
            // At scale 2, 0.5 is bounded by 1, so the source is not requested finer than full
            // sampling.
            it.sourceSampling = 1f / canvasTransformation.getScale() butMin 1f
        }
        val imageSource = requestSourceAsTexture(request)
        // The request is no longer needed once the texture is obtained, so it goes back to the
        // pool before drawing.
        request.recycle()

        // Runs before drawing so the magnifier samples the same source texture that reaches the
        // screen.
        updateMagnifierIfNeeded(imageSource)

        // Draw Image
        screenShape.apply {
            // Places the image rect on the stage through the canvas transform, matching the region
            // that was requested.
            setShapeInViewport(imageChunkRect, canvasTransformation)
            enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(imageSource)
            draw()
            disable()
        }

        // Branding is sized and placed in stage pixels, independent of canvas zoom.
        if (showState.product.hasBranding()) {
            // Draw Branding
            MultiRect.obtain(
                0f, 0f,
                brandingTexture.width / 6f * uiDensity, brandingTexture.height / 3f * uiDensity
            ).apply {
                // Example: for a 600×120 texture at uiDensity 2, the logo is 200×80 px with its
                // corner at (24, 24).
                offset(12 * uiDensity, 12 * uiDensity)
            }.also { recycle.add(it) }.also { brandingPos ->
                brandingShape.apply {
                    // Unlike the image, the logo is positioned against the raw stage size, not
                    // through the canvas transform.
                    setShape(brandingPos, showState.stageWidth, showState.stageHeight)
                    enable(shapeDrawProgram)
                    shapeDrawProgram.setUniformImage(brandingTexture)
                    draw()
                    disable()
                }
            }
        }

        // Releases the canvas transform, its inverse, the image rect and the branding rect
        // together.
        recycle.recycle()

        return null
    }

    /**
     * Does nothing unless the pipette is in edit mode.
     */
    private fun updateMagnifierIfNeeded(imageSource: GlTexture) {
        if (colorPipetteState.isInEditMode()) {
            // Read and cleared before sampling, so one dirty flag triggers only one color pick.
            val needColorUpdate = colorPipetteState.getAndRemoveColorDirtyFlag()

            // Reading pixels needs a framebuffer texture. Another texture is first copied into a
            // new one with linear filtering.
            val scaledTex = imageSource as? GlFrameBufferTexture ?: GlFrameBufferTexture().apply {
                setBehave(GLES20.GL_LINEAR)
                copyFrom(imageSource)
            }

            // Reads a square of COLOR_PICKER_PREVIEW_SIZE pixels centered on the pipette, with the
            // y axis flipped for GL. Example: height 1000, position (100.6, 300.4), padding 14: x
            // = 101 − 14 = 87 and y = round(699.6) − 14 = 686.
            scaledTex.copyToRaw(
                rawBitmap, colorPipetteState.positionX.roundToInt() - COLOR_PICKER_COLOR_PADDING,
                (scaledTex.textureHeight - 1 - colorPipetteState.positionY).roundToInt() - COLOR_PICKER_COLOR_PADDING,
                COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE
            )

            // A copy made above is released, so no frame leaves a texture behind.
            if (scaledTex !== imageSource) scaledTex.onRelease()

            rawBitmap.copyToBitmapBuffer(argbBuffer)
            // Hands the preview pixels to the state, which shows them in the magnifier.
            colorPipetteState.setPreview(argbBuffer, COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

            // After a dirty flag the color is taken straight from the new preview; otherwise the
            // shown color is only smoothed toward it.
            if (needColorUpdate) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    /**
     * Renders one screen frame into offscreenTexture and returns that texture.
     */
    fun renderToBuffer(): GlFrameBufferTexture = offscreenTexture.apply {
        changeSize(showState.stageWidth, showState.stageHeight)
        // Recording must start before doOperation so its draw calls land in offscreenTexture and
        // not on the screen.
        startRecord(true)
        // A fresh preview request stands in for the one the pipeline would pass.
        val request = Request.obtain()
        request.setIsPreviewMode(true)
        doOperation(request)
        request.recycle()
        // Ends recording after the image and branding have been drawn, so the texture holds the
        // full frame.
        stopRecord()
    }

    /**
     * This will flag the result of this [RoxGlOperation] as invalid.
     */
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    companion object {

        /**
         * Magnifier radius in pixels, 7 scaled by display density; at density 2 this is 14.
         */
        private val COLOR_PICKER_COLOR_PADDING = (7f * PESDK.getAppResource().displayMetrics.density).roundToInt()
        /**
         * Twice the padding plus one keeps the pipette pixel exactly at the center; at padding 14
         * the side is 29.
         */
        private val COLOR_PICKER_PREVIEW_SIZE = 1 + 2 * COLOR_PICKER_COLOR_PADDING

        /**
         * Base64 text of the branding bitmap, decoded only by brandingTexture.
         */
        private val BRANDING_LOGO_DATA =
            "iVBORw0KGgoAAAANSUhEUgAAA/wAAACNCAMAAAA96YEwAAAAIVBMVEV+fn4GBgZMaXFjY2N4eHg4ODgZGRkmJiYODg5LS0sKCgqY4t97AAAAC3RSTlOA8gCOEbDUwuSf7D4tY80AAA/1SURBVHja7N3hmpo8EEDhpNOZzOT+L/hTXHcWorh8ah/F8/7ZulrLw5EQAW35U/Cx/lD/c7Hpf7a/BQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAI8iVkB9fCDxSn/q4xNZrZf6h/Gi+ACN+h9M68HQX73WKgXUx25Jr5O2jH+gBdTHrif94dk/4x9/Bepjr3SqLJ4jfVg98sMPL6A+djzt86+fNY5/aKf4UYK3fdTHjrWv6lNslxI+xddyMN0F6mOX5JC45QzQWj3oWibG2z7qY0c0Fsd7uuRuYGL5Cy7/oD7249Db9Bw4Zid0rB70+Hk0qBdQH/sgdWIqX8F9cc5X8rZwzIf62I+oZ6bTDV3c2coJx3yoT/190ekU7kn35blcm4/2XqtKRGhECHsB6uNd5WEcUatfdDjva983tNeZ7tbYF1Af75u/ndraVLTM6XmuJ63XEQeAqY83NJy9lf795+Snwq2O+LAH9QvemGVBOY3z4+Av4fWom+r53Z5IROMQEPXxvjzz54nc5eBfj+xcmjO/1Kf+bvKvXb/Zvi/0SlzzRX3q7y2/lkHk9d1LnTd91Mcu8vv4Hi4/3zXiQ57UL9hJ/noxv2f9hcbXO1Af+zje2zP/cKr3EmfeR328Mbsx8cuLvB497xNtrWl5tu2LEtqaBvWfUz+pubvFyn1C/X+YX8tCy8YPnvfJa3wp5LgoUSdK/WfUT1JPylI2cOo/keihee+nK7X7uCnK9aFf7jzaq6+z8evsWtX27Pwi8hH140Cu/1rrpK8Uceo/q3zzumS/H/r1N6uo+Q+WHwR56lpO5iO5NQ7ZMxdM2vnLcDUXJGy+llTKgvr8uFtYry4vXV88n3Nc17G+gbc6Meo/uH6mH3W58p1uI68HHmVN1CVv8u82fr11Ofq4KJk/nhHfauqak+8lizKz/F6N42175frZPi7O9WN9A7c6adR/eH2rya3pifVc3fnALuttLTauf5c717KE6o2/lVlHrQxslt/rRPLf05DyCNrrTFzJP15TV2f5xd+hfm5uYxIfNvBNGz/1rdyZ35vK6jQvhnbJv78Gosm2wbfLsJa30BxCbrGbY/9yHMpbPr+zPWwi0q1ps/5zRzvV/OI9B8n5/nK+vC6vXt8u7dn7V4RcHVHS+LBrqH/PcrS4fBTHFolXJnVR4sbsr618CLxv3/i3DhpeL4ibTxnaNBb7OCt3k9lsT73qlZFdPV+AuRA+q99fvn7u5NP8IJ/EQbkoW11B/f9tPLKbbWK4dWXNWs5l2trgO5IffcsGWweNXkddNjzlA/OPI3ZcGdlzrc4WwmYbVbx+fc3ayw2t3dxSbkWm/j1vh/pa1dwTrP7PLnkUw2V15teOrJ5p9vWyVT3Z8FBrP8T1l9pzz0jK1WoyroeYvx71lD8XSN+gvow721jdqDc8jvr3LYqunMHJxNfj2Hyg0pWZl+aRikm7Y0y9OWiMWWP7Uz7hjGQmvL42k85ecy1vxJvWn9gvo+utEZ76/7F3dkuOqzAQHpdKf7z/A59KMpsONIZK7cWJs+qLrfFiG4cPZCwJ+y9k9GvpQU+OZYZHkyGE4TuHL3jYmFohKTKtCGkiu4mYSKbI5v7Bp5f5Kff4Bdc2U+ZsFqSrjsEjp71ehCLM4xegT0OdxqNQHq2om5nKPAUg3Qy5InycuUrRX4o9uVzwrDJsqnYDSJbK9sY3aPD78+WQkZx+dlczlOTTHdraywHpDWkEK/x8/tAhxUssbud5bHg8q2vx2g8D9Q2dUH8/bWtb/GTZqUmlOxZhnkvQh3ePU3dAxzgM3pRTAMSHEDmkhiLLov+28efgrhxLNR2vtcneb4PBD5sKqs42dwx82Cxsk0GRXOp8pGzIO+oOdBisvhEaeinXhyPbnRH3ulji12nb6cuxCbfRNegDPwfwQMcICGQ9SuoPgAFp0X/X+HNalx0bhfZo8txv0zlW+/PDbFMiA4RoMIdtOJ5oHGvaZyBwihftFSeHmgwxo3kw0nBpm7sCzuZDipdfiD5wJyfscwZvrjJy7NQsSCOMRX8lTt/iXI/snPTmvRp+N+jv5n0wpYpWblPYEpwXeGaL/djgty39aYoX7eZnh9rwjDu/5fgynS2nHKwLBeMWewX6nKcXs2HmGMQLkCQ9PyyL/lqw8fNcD7h+EADi56zIVfSBja+/4InT7J95odPg11OQQt2LfzwrOZSoHCLO8yONLpjrNJl7xeUEPw79rTovQp9n9ol2nJoClp6PVcNJqKjob+WolJH5MFtjuhn3JllkHZDx1ddbdgMse+Y0jpbe1aNrfQ8kpfemP1yf5/GuZ7SAhq7WXN16kyFdDpo9z2HZd7dwXJvN8MuZ85vaau6W0n7YxOOn6nXoY7jTaCQHQD6JCzy9R/aILQX+nb5Hqby4BKXo7yRtEfBB1eQe6vMM8/HvOrtbb0I7+6v1NYEPpfVzuZBXS6CUjzWW4kDsCrGj+bBudkdhX/ZJY2fvnk6G25CnZE6ag5+XYdl3+O1emV+BPoSRwO6/boAbtsZd0eQdu26AS98Xiv5WenY6RcuTe4j2W9FfLByVGY/oXQVCXkJO8EMhZ5QeLOseR8jaM2+du56Mlq1SV5zI4S4b8Md8Z8NFRGD7GvTRWjrx7svMMDiqpFEVP0QrMdq7sxT9rRBCmLsa9+4hRytus6sh5eGe/CDHfruFaW6zxAJZrSniPhPMG5Urd1m+1P2qgzRyElOKF8d/0W3ySvRx4f7SVDmG4clow/rTEEOZkU8JVVjR38rJbnfGnq+E5Wv6x0x+7guyoYkJN/ak3sXBpTypHBaDKmf8Br582Sime8i+A+Qm89N6/EiivwJ9bi7FIOMBbtMbbtCOMBOKwcc35qK/Fp6zZRsJksYmjV2VLNl7cJ230MTUFbgw5imEuvDMorbtO9zANwl3t+1vrDoQn7gt/Cz+iz+RR3cN+t2IQMtNqbazuR4ODFV1a3CoUQIpBn/RPxUi6eEn1l84d2les6CAlYs3lPjMFOj0bp6Twe/kUSI88M5AurDnTrxpsTcbG+dbyp6QOM1edD5tStSajyvzi9Afm09Wqb4YxZO4QGweHZm+Ff09fRPkHkwjQUDMD4gUCdoO/mYq5AoiU3B6jzDek7sU8PATIe9ElTN+2Om9sdnhh3JMR9D5Ll2KlwQu7MPpM2aMExrgPIpt4bXnKeJB5yz6e/p49NOTt7pgFhjYpraM9RNfyEOzXpG0hQ0a/GwZEoSZrBMORsr4A4W02BubhP/Ntd861MhQlVO8BBP1T6c/sHP4cTaDnx1p85UFPPhxnBd9EtPHeuzm2etukPKmh3XX9UIw0qr9uZUNW4vJFVuGRA1sm42q5534lFPeQfjPjQ03xsKlDss+3wG1YvncJej3DWYKFjTAeRS3VcwmVHbZ40V/Q987389asV0Ithv8GwSxGPywr8OewG/sYMKuvqibTykLXzCVsrHZ42dv7tSfloOJCzSFX4H+MI4bmHKODyJ9ixQATb0phTMNaBFv0d/QpwDEQrlfCPbO+5e5HWdJHUrzNNrg+NEsnrvD3xYpXsr4ubuBDZitBScvLPv5KrAcUiDy4+lDxnF2zshIbHCs9yCMoD2dwbeiv+bRpCe4lG0WgnHBfBRzjUFbbEMTSHGlXMaHoketV5q+keIl8+5mM9fwHoLCsq+eCvEAiAe/z6ePa4eUKxU0OmW1cOYOtErwK/ob2990vBaZyrspkb/xSjg2vszNFoPfaP5w/hSWNO+jstNXyPobKV64DU2qb+/gx2Gw7JC0bjHkGJa2K9DvkaCJCRWatQkQYD0QcdRwND+aw4o+iSWGkDuFGhmtUQBo/8HWhfHdJPgBvtAWu/cbjsRKC6PuBVEv0eMd/DYzU0GTkq0UnVuJ5xjWcboC/3T60AHp9K4tr4vlVNJfnjcERH4/DyLpbfDNP35M2lH0d8KviiTEECFHAGhv/HmWBFErg1S70Qa3llinyWspRADggR8rQbHrKO0XgiZ1Naz6kBf8dtvE9tDdlCclLCXb7mcpXtlwVg4Fo2t8MH3I6J35PZ2Gb3aS2iF9oL+NaaIoQC1Ff6MMmH8Dl7U7R0/qZV/wxvhyrs5TfX+hjiOgrcyYUoaXrwRhdUfZcBLhQxfTF27JSDRkw0+iO6/YLCqWKMfBn0sf8pELIc8FESGQQxIOSYv+Uqik6cJyc8+gXI9lv8jFTMh48PNKTUYK3EgHHBXb7zTyQag8T/GfnbVR2PGsicJTbhNXo/xxz1+pB58GoWBUFB9Ln0unN4E4H+AOyCe45DSBXIv+VsjvUFt/kk3X2ZySavTNJorDkTiHmnJ4CSmK+DUvUMgev3Tntueh3fm8P33gUpn+PsUr+SfRCbmUQsH4Zf7R9CEB2rlRiHFEGtDZHKX2PwNq+VP0of0Kg823WOle4Co3CyaS6hZohr9I8EPjOKPD42nPQ6bv+jRZf6SVYDi6oYMivyLQcNPk+vYpXhLUS8/xO4fiuPX0g+kzap4ceF99dzk2tFIavziYcTSXn6L/1uxvnZufCwtGa3agnTEcKoanBU+lQPoDoUT7XsxvSPOD1cbzN6XKDbjpynC34X6o61iPeFAvneJHU5LPnR78Ppc+JOrurkkF6Rbhgv0s4s+Z0uK3DKUWEeaoqit5fMmn6L+jnC0qWvh3Y4o+T06uqquy7FrHzJQ+weTOx98KOusoia81QaIs6bqeufaVo8S0u5ABCeqjCldMRP1eaY6HQTk7Hqftjvkc+h+iov+m9Nxc+aTIe/L3Jij9Lyr6pb+ULcIT82+ImUimZt6PLBX90uUExrkw/Ywfqx4Kf9EvXXve1/amH8rCX/SL/nfIwHid4QH8rfAX/aL/zfM+O11CHa9/lop+6bvmfRIUtITBL/xFv+h/p7cXiQw69QNZTfyKftG/vtqMsWJl9CxXUwt/0S/6l1fSQ5+o/dr9nM385OU/vfAX/dIlhYTkCPsVFjElVnDSU2LhL/pF//KyY6rQs9TPuJfKH/z+Uyr6pUvKg9ljdVSbrcHG0iMr/EW/dGVJqro/FtA53L/08gZ644LGrbRU9EvXFwdvbfLSRVV7fZVaqeiXrix252LT+E2NonE8VAs6i37pW9TZc7E+1yNRKnov+ykV/dLFxVkceF9Rzt/pJukV6yn6pS9b5gXDHw0PflqPeUW/9P0+H/GXd5vGnb+0Suso+qXv1SOrU7w935jtxy91KxdP0S99uc9Hvb2+ctsef+pRWR1Fv/TNMvocgcQNvLRav130S18t7eCDf5S/p+iXvlsC+N3nG2ra9y8oi/4/rWgu1CfaUdO+ol/6doF9z7+Vr7fol/5FZaslXEW/VLeEUtEvlUqlUqlUKpVKpVLpv/bpgAYAGIZhWFWNP+bzeG0KUQAAAAAAAAAAAAAAAAAAAAA+cWFYw6qr+Xdd0/YYVfV3tSkwyPww6wE2z9kmu1aA2QAAAABJRU5ErkJggg=="
    }
}
