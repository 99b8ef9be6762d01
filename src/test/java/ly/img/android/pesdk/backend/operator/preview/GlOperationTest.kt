/*
 * Checks how GlOperation handles its render lifecycle, using a small subclass that counts glSetup
 * calls and returns its source texture unchanged. The tests check three things: setup runs once
 * until onRelease, the private isSourceDirty flag is raised only when the source handle or its
 * change count differs from the last render, and flagAsDirty reaches the callback only until
 * release. The subclass reads and writes that private flag through reflection. This lets a test
 * clear the flag before a render and then see whether that render set it again.
 */
package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlOperationTest {
    /**
     * doOperation hands back its input, so a test can compare render's return value by identity.
     */
    private class Operation : GlOperation() {
        var setups = 0
        override fun glSetup() { setups++ }
        override fun doOperation(textureSource: GlTexture?): GlTexture? = textureSource
        override fun bindStateHandler(stateHandler: StateHandler) {}

        /**
         * Backed by reflection, so renaming isSourceDirty in GlOperation fails only at runtime,
         * with NoSuchFieldException.
         */
        var sourceDirty: Boolean
            get() = field("isSourceDirty").getBoolean(this)
            set(value) = field("isSourceDirty").setBoolean(this, value)

        /**
         * The lookup is on GlOperation's class and not on this subclass, because getDeclaredField
         * finds only fields declared directly on that class; isAccessible lifts the private
         * access.
         */
        private fun field(name: String) = GlOperation::class.java.getDeclaredField(name).apply { isAccessible = true }
    }

    /**
     * An empty record pass on the same texture; the tests rely on it raising changeCount while the
     * texture handle stays the same.
     */
    private fun GlFrameBufferTexture.newContent() {
        startRecord(true)
        stopRecord()
    }

    @Test
    fun renderRunsSetupOnceAndAgainAfterRelease() {
        val operation = Operation()
        val texture = GlFrameBufferTexture(4, 4)
        // render returns what doOperation produced, which here is the very texture passed in.
        assertSame(texture, operation.render(texture))
        operation.render(texture)
        assertEquals(1, operation.setups)

        operation.onRelease()
        operation.render(texture)
        assertEquals(2, operation.setups)
    }

    @Test
    fun sourceIsDirtyOnlyOnNewHandleOrChangeCount() {
        val operation = Operation()
        val texture = GlFrameBufferTexture(4, 4)
        operation.render(texture)

        // Clearing the flag after the first render means the next render alone decides its value.
        operation.sourceDirty = false
        operation.render(texture)
        assertFalse("same texture, same content", operation.sourceDirty)

        texture.newContent()
        operation.render(texture)
        assertTrue("new content of the same texture", operation.sourceDirty)

        val other = GlFrameBufferTexture(4, 4)
        other.newContent()
        // Each texture has had exactly one record pass, so their counts match; the dirty flag
        // expected after rendering other must therefore come from the new handle, not from the
        // count.
        assertEquals(texture.changeCount, other.changeCount)
        operation.sourceDirty = false
        operation.render(other)
        assertTrue("other texture with the same change count", operation.sourceDirty)

        // The first null render replaces other as the last source, so the second null render is
        // compared with null.
        operation.render(null)
        operation.sourceDirty = false
        operation.render(null)
        assertFalse("null after null", operation.sourceDirty)
    }

    @Test
    fun flagAsDirtyCallsCallbackUntilReleased() {
        val operation = Operation()
        val flagged = ArrayList<GlOperation>()
        // The callback receives the operation that was flagged.
        operation.setCallback { flagged.add(it) }
        operation.flagAsDirty()
        assertEquals(listOf<GlOperation>(operation), flagged)
        assertTrue(operation.isDirty)

        // After onRelease the callback must no longer fire, so the list stays at one entry.
        operation.onRelease()
        operation.flagAsDirty()
        assertEquals(1, flagged.size)
    }
}
