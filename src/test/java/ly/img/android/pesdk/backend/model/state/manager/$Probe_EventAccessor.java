/*
 * Event table for Probe listeners. It names the events Probe gets on the dispatching thread and
 * those it gets through the main-thread path, and each call appends the running thread to the
 * matching list on the probe. On add, late is raised if ProgressState.EXPORT_START is already
 * among initStates, so a listener registered after that event learns of it.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.events.$EventCall_ProgressState_EXPORT_START;
import ly.img.android.events.$EventCall_TransformSettings_ASPECT;

/** Accessor in the generated form for the test listener {@link Probe}. */
public class $Probe_EventAccessor extends $EventSet
        implements $EventCall_ProgressState_EXPORT_START.Synchrony<Probe>,
        $EventCall_TransformSettings_ASPECT.MainThread<Probe> {

    /**
     * Events delivered on whichever thread dispatches them.
     */
    private final static String[] eventNames = {"ProgressState.EXPORT_START"};
    /**
     * Events delivered through the main-thread path. EventDispatchTest expects repeated ones sent
     * before the looper runs to arrive as one call.
     */
    private final static String[] mainThreadEventNames = {"TransformSettings.ASPECT"};

    @Override
    public synchronized void add(Object instance) {
        // The cast accepts Probe and its subclasses, such as ProbeChild.
        Probe element = (Probe) instance;
        super.add(element);
        if (initStates.contains("ProgressState.EXPORT_START")) {
            element.late++;
        }
    }

    @Override
    public String[] getSyncronEventNames() {
        return eventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public void $callEvent_ProgressState_EXPORT_START(Probe probe) {
        // Records the calling thread so tests can check whether it was the main thread.
        probe.sync.add(Thread.currentThread());
    }

    @Override
    public void $callEvent_TransformSettings_ASPECT_MAIN_TREAD(Probe probe) {
        // Records the thread, which the tests expect to be the main looper's.
        probe.main.add(Thread.currentThread());
    }
}
