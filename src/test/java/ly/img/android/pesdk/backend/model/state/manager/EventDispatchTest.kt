/*
 * Checks StateHandler event dispatch. State callbacks receive their own events, and listeners
 * registered with registerSettingsEventListener are called through their accessor. Main-thread
 * events sent from a background thread arrive merged on the main looper, and unregistering stops
 * delivery. Probe is the listener served by $Probe_EventAccessor. CountingState counts onCreate
 * calls to show a handler makes each model once.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Looper
import ly.img.android.pesdk.backend.model.state.CropMaskSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

open class Probe {
    /**
     * Synchronized since background threads and the main thread both append to these lists.
     */
    @JvmField val sync: MutableList<Thread> = Collections.synchronizedList(ArrayList())
    @JvmField val main: MutableList<Thread> = Collections.synchronizedList(ArrayList())
    /**
     * Raised by the accessor's add when EXPORT_START already is an init state.
     */
    @JvmField var late = 0
}

class ProbeChild : Probe()

class CountingState : ImglyState() {
    var creates = 0
    override fun onCreate() {
        super.onCreate()
        creates++
    }
}

@RunWith(RobolectricTestRunner::class)
class EventDispatchTest {
    private val handler = StateHandler(SettingsList())

    /**
     * Runs the block on a new thread and joins it, so the assertions after it see its effects.
     */
    private fun inBackground(block: () -> Unit) = Thread(block).apply { start(); join() }

    @Test
    fun eventsReachCallbacksAndRegisteredListeners() {
        val events = ArrayList<String>()
        val crop = handler.getStateModel(CropMaskSettings::class.java)
        crop.addCallback { events.add(it) }
        crop.radius = 4
        // Setting the trim end adds nothing to the list, so only CropMaskSettings' RADIUS is
        // expected.
        handler.getStateModel(TrimSettings::class.java).apply { addCallback { events.add(it) } }.endTimeInNanoseconds = 9
        assertEquals(listOf(CropMaskSettings.Event.RADIUS), events)

        val probe = ProbeChild() // found through the accessor of its superclass
        handler.registerSettingsEventListener(probe)
        inBackground { handler.getStateModel(ProgressState::class.java).notifyExportStart() }
        assertEquals(1, probe.sync.size)
        // The synchronous call ran on the background thread that dispatched the event.
        assertEquals(false, probe.sync[0] == Looper.getMainLooper().thread)
    }

    @Test
    fun mainThreadEventsAreMergedOnTheMainLooper() {
        val probe = Probe()
        handler.registerSettingsEventListener(probe)
        // Three dispatches of the same main-thread event before the looper runs yield a single
        // call.
        inBackground { repeat(3) { handler.dispatchEvent("TransformSettings.ASPECT") } }
        assertEquals(0, probe.main.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread), probe.main.toList())
    }

    @Test
    fun lateListenerSeesInitStatesAndUnregisterStopsDelivery() {
        handler.dispatchEvent(ProgressState.Event.EXPORT_START)
        // An event name that no accessor handles is dispatched without error.
        handler.dispatchEvent("Unknown.NO_EVENT_CALL")
        val probe = Probe()
        handler.registerSettingsEventListener(probe)
        // Registering twice still gives one delivery per event, as the size 1 below shows.
        handler.registerSettingsEventListener(probe)
        assertEquals(true, probe.late > 0)
        handler.dispatchEvent(ProgressState.Event.EXPORT_START)
        assertEquals(1, probe.sync.size)

        handler.unregisterSettingsEventListener(probe)
        // After unregistering, the count stays at 1.
        handler.dispatchEvent(ProgressState.Event.EXPORT_START)
        assertEquals(1, probe.sync.size)
    }

    @Test
    fun eachModelIsCreatedAndBoundOnce() {
        val state = handler.getStateModel(CountingState::class.java)
        // Lookup by class name and by class return the same instance, and it is bound to this
        // handler.
        assertSame(state, handler.getStateModel(CountingState::class.java.name))
        assertSame(state, handler.getStateModel(CountingState::class.java))
        assertEquals(1, state.creates)
        assertSame(handler, state.settingsHandler)
        // Unknown names give null and false instead of an error.
        assertEquals(null, handler.getStateModel("no.such.Model"))
        assertEquals(false, handler.hasModelNonDefaultValues("no.such.Settings"))
    }
}
