/*
 * Forwards the EditorShowState.IS_READY event to LoadState receivers. Each receiver then loads its
 * source info from the EditorShowState model. This event is the only one declared as synchronous,
 * and no event is declared for the main thread.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_IS_READY;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Generated event accessor that forwards state events to {@link LoadState}.
 */
@SuppressWarnings("ALL")
@Deprecated
public class $LoadState_EventAccessor extends $EventSet
        implements $EventCall_EditorShowState_IS_READY.Synchrony<LoadState> {

    private final static String[] eventNames = {"EditorShowState.IS_READY"};

    private final static String[] mainThreadEventNames = {};

    @Override
    public synchronized void add(Object instance) {
        // Anything other than a LoadState fails this cast with a ClassCastException before it is
        // added.
        LoadState element = (LoadState) instance;
        super.add(element);

        // A LoadState added after the editor became ready starts loading at once.
        if (initStates.contains("EditorShowState.IS_READY")) {
            element.loadSourceInfo(getStateModel(EditorShowState.class));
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

    /**
     * Runs for each registered LoadState when IS_READY is dispatched, the same load that add
     * performs for late receivers.
     */
    @Override
    public void $callEvent_EditorShowState_IS_READY(LoadState loadState) {
        loadState.loadSourceInfo(getStateModel(EditorShowState.class));
    }
}
