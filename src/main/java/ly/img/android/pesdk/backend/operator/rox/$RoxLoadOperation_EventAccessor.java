/*
 * Forwards twelve state events to RoxLoadOperation. StateHandler.getAccessor creates one instance
 * per listener class and calls setHandler on it. It then adds the instance to the EventCaller of
 * each name in getSyncronEventNames, and to the main-thread caller of each name in
 * getMainThreadEventNames. Each $callEvent method maps one event to one RoxLoadOperation method.
 * The trim and export events also pass the current TrimSettings.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;
import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.events.$EventCall_ProgressState_EXPORT_START;
import ly.img.android.events.$EventCall_TrimSettings_END_TIME;
import ly.img.android.events.$EventCall_TrimSettings_START_TIME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_NEXT_FRAME;
import ly.img.android.events.$EventCall_VideoState_REQUEST_SEEK;
import ly.img.android.events.$EventCall_VideoState_SEEK_START;
import ly.img.android.events.$EventCall_VideoState_SEEK_STOP;
import ly.img.android.events.$EventCall_VideoState_VIDEO_START;
import ly.img.android.events.$EventCall_VideoState_VIDEO_STOP;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

/**
 * Generated event accessor that forwards state events to {@link RoxLoadOperation}.
 */
@SuppressWarnings("ALL")
@Deprecated
public class $RoxLoadOperation_EventAccessor extends $EventSet
        implements $EventCall_EditorShowState_PAUSE.Synchrony<RoxLoadOperation>,
        $EventCall_EditorShowState_RESUME.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_REQUEST_SEEK.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_SEEK_START.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_SEEK_STOP.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_VIDEO_START.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_VIDEO_STOP.Synchrony<RoxLoadOperation>,
        $EventCall_VideoState_REQUEST_NEXT_FRAME.Synchrony<RoxLoadOperation>,
        $EventCall_TrimSettings_START_TIME.Synchrony<RoxLoadOperation>,
        $EventCall_TrimSettings_END_TIME.Synchrony<RoxLoadOperation>,
        $EventCall_ProgressState_EXPORT_START.Synchrony<RoxLoadOperation>,
        $EventCall_LoadState_SOURCE_INFO.Synchrony<RoxLoadOperation> {

    /**
     * Each name must equal the dispatched string (VideoState.Event.REQUEST_SEEK is
     * "VideoState.REQUEST_SEEK"). A name whose $EventCall class cannot be found gets no caller and
     * is skipped during registration.
     */
    private final static String[] eventNames = {
            "EditorShowState.PAUSE","EditorShowState.RESUME","VideoState.REQUEST_SEEK","VideoState.SEEK_START","VideoState.SEEK_STOP","VideoState.VIDEO_START","VideoState.VIDEO_STOP","VideoState.REQUEST_NEXT_FRAME","TrimSettings.START_TIME","TrimSettings.END_TIME","ProgressState.EXPORT_START","LoadState.SOURCE_INFO"
    };

    /**
     * Because this is empty, no event is registered through addInMainThread, and every event here
     * runs on the thread that dispatched it.
     */
    private final static String[] mainThreadEventNames = {
    };

    @Override
    public String[] getSyncronEventNames() {
        return eventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public void $callEvent_EditorShowState_PAUSE(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.editorPause();
    }
    @Override
    public void $callEvent_EditorShowState_RESUME(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.editorResume();
    }
    /**
     * VideoState.seekTo stores seekTimeInNanoseconds before dispatching REQUEST_SEEK, so the
     * pending time is already set when onVideoSeek runs.
     */
    @Override
    public void $callEvent_VideoState_REQUEST_SEEK(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoSeek();
    }
    @Override
    public void $callEvent_VideoState_SEEK_START(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoSeekStart();
    }
    @Override
    public void $callEvent_VideoState_SEEK_STOP(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoSeekStop();
    }
    /**
     * VideoState.startVideo and stopVideo set isPlaying before dispatching, so the operation sees
     * the new flag here.
     */
    @Override
    public void $callEvent_VideoState_VIDEO_START(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoStart();
    }
    @Override
    public void $callEvent_VideoState_VIDEO_STOP(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoStop();
    }
    /**
     * This event is dispatched by VideoState.requestNextExportFrame.
     */
    @Override
    public void $callEvent_VideoState_REQUEST_NEXT_FRAME(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoExportRequestNextFrame();
    }
    /**
     * START_TIME and END_TIME both call the same onVideoSeekStop overload with the TrimSettings
     * model, so moving either trim end is handled the same way.
     */
    @Override
    public void $callEvent_TrimSettings_START_TIME(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoSeekStop(getStateModel(TrimSettings.class));
    }
    @Override
    public void $callEvent_TrimSettings_END_TIME(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoSeekStop(getStateModel(TrimSettings.class));
    }
    /**
     * TrimSettings is looked up through getStateModel each time the export starts, so the trim
     * values in effect at that moment are passed.
     */
    @Override
    public void $callEvent_ProgressState_EXPORT_START(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.onVideoExportStarts(getStateModel(TrimSettings.class));
    }
    /**
     * SOURCE_INFO makes the operation upload the source image to its texture.
     */
    @Override
    public void $callEvent_LoadState_SOURCE_INFO(RoxLoadOperation roxLoadOperation) {
        roxLoadOperation.uploadImageToTexture();
    }
}
