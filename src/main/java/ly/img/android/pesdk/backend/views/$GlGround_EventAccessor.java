/*
 * Routes eleven event subscriptions to a GlGround: eight are delivered synchronously and three on
 * the main thread, with EditorShowState.TRANSFORMATION in both lists. Most synchronous handlers
 * request a forced preview render. RESUME and PAUSE forward to the resume and pause hooks, and
 * BACKGROUND_COLOR passes the current LayerListSettings on. Main-thread handlers call invalidate,
 * apply the current EditorShowState transformation or update the stage overlap. On registration, a
 * new GlGround is force-rendered once if any of five render-related events is already in
 * initStates.
 */
package ly.img.android.pesdk.backend.views;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_EditorShowState_STAGE_OVERLAP;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_EditorShowState_UI_OVERLAY_INVALID;
import ly.img.android.events.$EventCall_LayerListSettings_BACKGROUND_COLOR;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_PREVIEW_DIRTY;
import ly.img.android.events.$EventCall_TransformSettings_CROP_RECT_TRANSLATE;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Generated event accessor that forwards state events to {@link GlGround}.
 */
@SuppressWarnings("ALL")
@Deprecated
public class $GlGround_EventAccessor extends $EventSet
        implements $EventCall_EditorShowState_UI_OVERLAY_INVALID.MainThread<GlGround>,
        $EventCall_EditorShowState_TRANSFORMATION.MainThread<GlGround>,
        $EventCall_EditorShowState_STAGE_OVERLAP.MainThread<GlGround>,
        $EventCall_EditorShowState_TRANSFORMATION.Synchrony<GlGround>,
        $EventCall_LayerListSettings_LAYER_LIST.Synchrony<GlGround>,
        $EventCall_LayerListSettings_PREVIEW_DIRTY.Synchrony<GlGround>,
        $EventCall_EditorShowState_RESUME.Synchrony<GlGround>,
        $EventCall_LayerListSettings_BACKGROUND_COLOR.Synchrony<GlGround>,
        $EventCall_EditorShowState_PREVIEW_DIRTY.Synchrony<GlGround>,
        $EventCall_EditorShowState_PAUSE.Synchrony<GlGround>,
        $EventCall_TransformSettings_CROP_RECT_TRANSLATE.Synchrony<GlGround> {

    /**
     * One entry per Synchrony interface above; TRANSFORMATION is listed here and in
     * mainThreadEventNames, with a separate handler for each.
     */
    private final static String[] eventNames = {
            "EditorShowState.TRANSFORMATION","LayerListSettings.LAYER_LIST","LayerListSettings.PREVIEW_DIRTY","EditorShowState.RESUME","LayerListSettings.BACKGROUND_COLOR","EditorShowState.PREVIEW_DIRTY","EditorShowState.PAUSE","TransformSettings.CROP_RECT_TRANSLATE"
    };

    /**
     * These three events are handled by the methods with the _MAIN_TREAD suffix.
     */
    private final static String[] mainThreadEventNames = {
            "EditorShowState.UI_OVERLAY_INVALID","EditorShowState.TRANSFORMATION","EditorShowState.STAGE_OVERLAP"
    };

    @Override
    public synchronized void add(Object instance) {
        // Any object that is not a GlGround throws ClassCastException here, before super.add
        // registers it.
        GlGround  element = (GlGround ) instance;
        super.add(element);

        // The five names checked are exactly those whose synchronous handlers call
        // previewForceRendering. RESUME, PAUSE and BACKGROUND_COLOR are not checked, and the
        // onAttachLayer step of LAYER_LIST is not repeated here.
        if(initStates.contains("EditorShowState.TRANSFORMATION")
                || initStates.contains("EditorShowState.PREVIEW_DIRTY")
                || initStates.contains("LayerListSettings.LAYER_LIST")
                || initStates.contains("LayerListSettings.PREVIEW_DIRTY")
                || initStates.contains("TransformSettings.CROP_RECT_TRANSLATE")) {
            element.previewForceRendering();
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
    public void $callEvent_EditorShowState_UI_OVERLAY_INVALID_MAIN_TREAD(GlGround glGround) {
        glGround.invalidate();
    }
    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(GlGround glGround) {
        // EditorShowState is looked up through getStateModel when the event arrives, so the values
        // passed in are the current ones.
        glGround.onTransformationChanges(getStateModel(EditorShowState.class));
    }
    @Override
    public void $callEvent_EditorShowState_STAGE_OVERLAP_MAIN_TREAD(GlGround glGround) {
        glGround.updateStageOverlap();
    }
    /**
     * This is the synchronous half of TRANSFORMATION. It only forces a render, while the
     * main-thread handler above applies the transformation.
     */
    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION(GlGround glGround) {
        glGround.previewForceRendering();
    }
    @Override
    public void $callEvent_LayerListSettings_LAYER_LIST(GlGround glGround) {
        // Layers are attached before the forced render is requested.
        glGround.onAttachLayer$pesdk_backend_core_release();
        glGround.previewForceRendering();
    }
    @Override
    public void $callEvent_LayerListSettings_PREVIEW_DIRTY(GlGround glGround) {
        glGround.previewForceRendering();
    }
    /**
     * Resume only forwards to the hook and forces no render.
     */
    @Override
    public void $callEvent_EditorShowState_RESUME(GlGround glGround) {
        glGround.onResumeEvent2();
    }
    @Override
    public void $callEvent_LayerListSettings_BACKGROUND_COLOR(GlGround glGround) {
        // LayerListSettings is fetched when the event arrives and passed in, so the color comes
        // from the current settings.
        glGround.onSetBackgroundColor$pesdk_backend_core_release(getStateModel(LayerListSettings.class));
    }
    @Override
    public void $callEvent_EditorShowState_PREVIEW_DIRTY(GlGround glGround) {
        glGround.previewForceRendering();
    }
    /**
     * Pause, like resume, only forwards to the hook and forces no render.
     */
    @Override
    public void $callEvent_EditorShowState_PAUSE(GlGround glGround) {
        glGround.onPauseEvent2();
    }
    /**
     * A crop rect translation only forces a preview render.
     */
    @Override
    public void $callEvent_TransformSettings_CROP_RECT_TRANSLATE(GlGround glGround) {
        glGround.previewForceRendering();
    }
}
