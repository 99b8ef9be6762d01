package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.opengl.textures.GlTexture

/** Receives the texture an operation rendered. */
interface ResultI {
    fun setResult(texture: GlTexture)
}
