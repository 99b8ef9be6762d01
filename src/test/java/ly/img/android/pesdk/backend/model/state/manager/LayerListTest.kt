/*
 * Checks LayerListSettings. Its list ends with an extra entry that is excluded from parcels and
 * has no tool id. Added layers make the settings non-default and an export necessary, and
 * reverting to a saved state removes them. The list also hands out iterators again once they have
 * run to the end. Entry is a minimal non-singleton layer with one stored value, size.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayerListTest {
    class Entry : LayerListSettings.LayerSettings() {
        /**
         * Stored through the settings' value delegate with 0 as default.
         */
        var size: Int by value(0)
        override fun createLayer(): LayerI = throw UnsupportedOperationException()
        override fun getLayerToolId() = "entry"
        override fun isSingleton() = false
    }

    private val handler = StateHandler(SettingsList())
    private val layers = handler.getSettingsModel(LayerListSettings::class.java)
    private val list = layers.layerSettingsList

    @Test
    fun endsWithWatermarkWithoutLicence() {
        val entry = Entry()
        list.add(entry)
        // The list holds the added entry plus one more.
        assertEquals(2, list.size)
        val watermark = list[1]
        assertTrue(watermark.excludeInParcel())
        assertNull(watermark.getLayerToolId())
        // map iterates the list, and the added entry comes before the trailing one.
        assertEquals(listOf(entry, watermark), list.map { it })
    }

    @Test
    fun addedLayersCountForTheExportAndARevertRemovesThem() {
        val save = handler.getStateModel(SaveSettings::class.java).setSavePolicy(SaveSettings.SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY)
        // The init state and a save state are taken before any layer is added, so the revert below
        // has a baseline.
        layers.saveInitState()
        val before = layers.createSaveState()
        assertFalse(save.isExportNecessary)

        Entry().also { layers.addLayer(it) }.size = 2
        assertTrue(layers.hasNonDefaults())
        assertTrue(layers.hasChanges())
        assertTrue(save.isExportNecessary)

        // Reverting drops the added layer and leaves only the trailing entry.
        layers.revertState(before)
        assertEquals(1, list.size)
        assertTrue(list[0].excludeInParcel()) // the watermark stays last
        assertFalse(layers.hasChanges())
        assertFalse(save.isExportNecessary)
    }

    @Test
    fun reusesExhaustedIterators() {
        // Each loop runs its iterator to the end, so the next iterator() call hands back the same
        // object.
        val first = list.iterator().also { while (it.hasNext()) it.next() }
        val second = list.iterator().also { while (it.hasNext()) it.next() }
        assertSame(first, second)
        val third = list.iterator()
        // The exhausted iterator is handed out a third time.
        assertSame(second, third)
        // The third one is still in use, so it is not handed out again.
        assertNotSame(third, list.iterator())
    }
}
