/*
 * Routes the EditorShowState RESUME and PAUSE events to GLSurfaceView objects held in this event
 * set. It reports those two names as synchronous events and implements their Synchrony callbacks.
 * Event call classes cast the set to those interfaces and invoke the matching method for each
 * stored view, which forwards to the view's own handler.
 */
package ly.img.android.opengl.egl;

import ly.img.android.events.$EventCall_EditorShowState_PAUSE;
import ly.img.android.events.$EventCall_EditorShowState_RESUME;

/**
 * Event Accessor for GLSurfaceView
 */
@Deprecated
public class $GLSurfaceView_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet
        implements $EventCall_EditorShowState_RESUME.Synchrony<GLSurfaceView>,
        $EventCall_EditorShowState_PAUSE.Synchrony<GLSurfaceView> {

    private static final String[] eventNames = new String[]{
            "EditorShowState.RESUME",
            "EditorShowState.PAUSE"};

    /**
     * Empty, so this set reports no main-thread events.
     */
    private static final String[] mainThreadEventNames = new String[]{};

    @Override
    synchronized public void add(Object rawObject) {
        // The cast throws ClassCastException for anything that is not a GLSurfaceView before it is
        // stored, so the callbacks below can rely on the type.
        GLSurfaceView object = (GLSurfaceView) rawObject;
        super.add(object);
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
    public void $callEvent_EditorShowState_RESUME(GLSurfaceView object) {
        object.onResumeEvent();
    }

    @Override
    public void $callEvent_EditorShowState_PAUSE(GLSurfaceView object) {
        object.onPauseEvent();
    }
}
