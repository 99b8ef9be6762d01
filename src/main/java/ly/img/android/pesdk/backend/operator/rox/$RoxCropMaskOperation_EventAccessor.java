/*
 * Connects RoxCropMaskOperation instances to two state events, ProgressState.EXPORT_START and
 * TransformSettings.ASPECT, both delivered synchronously; either event does only one thing,
 * calling flagAsDirty on the operation.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_ProgressState_EXPORT_START;
import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Generated event accessor that forwards state events to {@link RoxCropMaskOperation}.
 */
@SuppressWarnings("ALL")
@Deprecated
public class $RoxCropMaskOperation_EventAccessor extends $EventSet
        implements $EventCall_ProgressState_EXPORT_START.Synchrony<RoxCropMaskOperation>,
        $EventCall_TransformSettings_ASPECT.Synchrony<RoxCropMaskOperation> {

    /**
     * Returned as the same shared static array by getSyncronEventNames, so changing it would
     * affect every accessor instance.
     */
    private final static String[] eventNames = {
            "ProgressState.EXPORT_START","TransformSettings.ASPECT"
    };

    /**
     * Empty, because none of this operation's events is handled on the main thread.
     */
    private final static String[] mainThreadEventNames = {
    };

    @Override
    public synchronized void add(Object instance) {
        // The cast throws ClassCastException for any other type, before the instance is
        // registered.
        RoxCropMaskOperation  element = (RoxCropMaskOperation ) instance;
        super.add(element);

        // If either handled event is already in initStates, the new operation is flagged dirty on
        // registration, matching what its event handlers would do.
        if(initStates.contains("TransformSettings.ASPECT") || initStates.contains("ProgressState.EXPORT_START")) {
            element.flagAsDirty();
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
    public void $callEvent_ProgressState_EXPORT_START(RoxCropMaskOperation roxCropMaskOperation) {
        roxCropMaskOperation.flagAsDirty();
    }
    @Override
    public void $callEvent_TransformSettings_ASPECT(RoxCropMaskOperation roxCropMaskOperation) {
        roxCropMaskOperation.flagAsDirty();
    }
}
