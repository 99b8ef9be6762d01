/*
 * Tracks whether the preview is busy, whether an export is running, and how far the export has
 * progressed, and dispatches an event for each change. The two flags are atomic, so a start,
 * finish, busy or idle event is sent once per real transition, not once per call. Progress is kept
 * in a LevelProgress. Each update sends an event and, if a save-progress callback is registered,
 * posts a main-thread runnable that reads the current value when it runs.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.LevelProgress;
import ly.img.android.pesdk.utils.ThreadUtils;

public class ProgressState extends ImglyState {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "ProgressState.";
        public static final String PREVIEW_BUSY = CLASS + "PREVIEW_BUSY";
        public static final String PREVIEW_IDLE = CLASS + "PREVIEW_IDLE";
        public static final String EXPORT_START = CLASS + "EXPORT_START";
        public static final String EXPORT_FINISH = CLASS + "EXPORT_FINISH";
        public static final String EXPORT_PROGRESS = CLASS + "EXPORT_PROGRESS";

    }

    /**
     * Set by notifyExportStart and cleared by notifyExportFinish; compareAndSet makes a second
     * start or finish call a no-op.
     */
    private AtomicBoolean exportRunning = new AtomicBoolean(false);
    private AtomicBoolean previewBusy = new AtomicBoolean(false);
    private LevelProgress levelProgress = new LevelProgress();

    /**
     * This listener can be used as a callback for Progress of an image saving.
     *
     */
    public interface OnImageSaveProgress {
        /**
         * Interface used to give saveImage() a callback for the progress updates.
         * @param progress The current export progress.
         */
        void onImageSaveProgress(float progress);
    }

    private OnImageSaveProgress onImageSaveProgressCallback = null;
    /**
     * Reads the callback field into a local first, so a concurrent setter cannot null it between
     * the check and the call. Progress is read when the runnable runs on the main thread, not when
     * it is posted, so it reports the latest value.
     */
    private ThreadUtils.MainThreadRunnable updateProgressCallback = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            OnImageSaveProgress onImageSaveProgressCallback = ProgressState.this.onImageSaveProgressCallback;
            if (onImageSaveProgressCallback != null) {
                onImageSaveProgressCallback.onImageSaveProgress(getExportProgress());
            }
        }
    };

    public void setOnImageSaveProgressCallback(OnImageSaveProgress onImageSaveProgressCallback) {
        this.onImageSaveProgressCallback = onImageSaveProgressCallback;
    }

    public void setPreviewBusy(boolean busy) {
        // Notify only if state has changed
        if (previewBusy.compareAndSet(!busy, busy)) {
            dispatchEvent(busy ? Event.PREVIEW_BUSY : Event.PREVIEW_IDLE);
        }
    }

    public void notifyExportStart() {
        if (exportRunning.compareAndSet(false, true)) {
            dispatchEvent(Event.EXPORT_START);
        }
    }

    public synchronized void notifyExportFinish() {
        if (exportRunning.compareAndSet(true, false)) {
            dispatchEvent(Event.EXPORT_FINISH);
            // The reset happens only on a real running-to-finished transition, so the next
            // export's progress starts fresh.
            levelProgress.reset();
        }
    }

    public void setExportProgress(int level, long stepCount, long step) {
        levelProgress.setLevelProgress(level, stepCount, step);
        // Dispatched on every call, even if the stored progress did not change.
        dispatchEvent(Event.EXPORT_PROGRESS);

        if (onImageSaveProgressCallback != null) { // if a onImageSaveProgress callback is set, report on the main thread
            ThreadUtils.runOnMainThread(updateProgressCallback);
        }

    }

    public void setExportProgress(int level, int stepCount, int step) {
        // Widens to long and delegates, so both overloads store and report the same way.
        setExportProgress(level, (long) stepCount, (long) step);
    }

    public boolean isExportRunning() {
        return exportRunning.get();
    }

    public float getExportProgress() {
        return levelProgress.getProgressF();
    }
}
