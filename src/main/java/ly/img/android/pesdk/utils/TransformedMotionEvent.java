package ly.img.android.pesdk.utils;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ly.img.android.pesdk.backend.model.chunk.Recyclable;
import ly.img.android.pesdk.backend.model.chunk.Recycler;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * A pooled touch event whose positions are mapped through a {@link Transformation}. A gesture is
 * split into sections by checkpoints (pointer down or up); differences are measured from the last
 * checkpoint.
 */
public class TransformedMotionEvent implements Recyclable {
    private static final Recycler<TransformedMotionEvent> POOL = new Recycler<>(10, TransformedMotionEvent::new);
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    private static final float CLICK_SLOP = 8 * DENSITY;
    private static final float DOUBLE_TAP_SLOP = 100 * DENSITY;

    // State of the current gesture, shared by all of its events. Positions are screen positions.
    private static final float[] checkpointPositions = new float[4];
    private static boolean gestureHadMorePointers;
    private static long lastClickTime = -1;
    private static float lastClickX, lastClickY;

    private final Transformation transformation = Transformation.permanent();
    private float[] screenPositions = new float[4];
    private int pointerCount;
    private boolean isCheckpoint, isRelease, hasClicked, hasDoubleTapped;
    private Recyclable alsoRecyclable;

    /**
     * @param transformation maps screen positions into the wanted coordinates.
     */
    public static TransformedMotionEvent obtain(MotionEvent event, Transformation transformation) {
        TransformedMotionEvent e = POOL.obtain();
        e.transformation.set(transformation);
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        e.pointerCount = 0;
        if (e.screenPositions.length < event.getPointerCount() * 2) {
            e.screenPositions = new float[event.getPointerCount() * 2];
        }
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                e.screenPositions[e.pointerCount * 2] = event.getX(i);
                e.screenPositions[e.pointerCount * 2 + 1] = event.getY(i);
                e.pointerCount++;
            }
        }
        e.isCheckpoint = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || skip >= 0;
        e.isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        e.hasClicked = false;
        e.hasDoubleTapped = false;

        if (action == MotionEvent.ACTION_DOWN) {
            gestureHadMorePointers = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            gestureHadMorePointers = true;
        }
        if (e.isCheckpoint) {
            System.arraycopy(e.screenPositions, 0, checkpointPositions, 0, Math.min(4, e.pointerCount * 2));
        }
        if (action == MotionEvent.ACTION_UP && !gestureHadMorePointers
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                && VectorUtils.distance(checkpointPositions[0], checkpointPositions[1], e.screenPositions[0], e.screenPositions[1]) < CLICK_SLOP) {
            e.hasClicked = true;
            if (lastClickTime >= 0 && event.getDownTime() - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()
                    && VectorUtils.distance(lastClickX, lastClickY, e.screenPositions[0], e.screenPositions[1]) < DOUBLE_TAP_SLOP) {
                e.hasDoubleTapped = true;
                lastClickTime = -1;
            } else {
                lastClickTime = event.getEventTime();
                lastClickX = e.screenPositions[0];
                lastClickY = e.screenPositions[1];
            }
        }
        return e;
    }

    /** A copy of this event in screen coordinates; recycle it when done. */
    public TransformedMotionEvent getScreenEvent() {
        TransformedMotionEvent e = POOL.obtain();
        e.transformation.reset();
        e.screenPositions = screenPositions.clone();
        e.pointerCount = pointerCount;
        e.isCheckpoint = isCheckpoint;
        e.isRelease = isRelease;
        e.hasClicked = hasClicked;
        e.hasDoubleTapped = hasDoubleTapped;
        return e;
    }

    /** The count of pointers that stay down, so a lifting pointer is not counted. */
    public int getPointerCount() {
        return pointerCount;
    }

    /** The mapped position of a pointer. */
    public float[] getPosition(int index) {
        float[] pos = {screenPositions[index * 2], screenPositions[index * 2 + 1]};
        transformation.mapPoints(pos);
        return pos;
    }

    /** True when a pointer went down or up, which starts a new section of the gesture. */
    public boolean isCheckpoint() {
        return isCheckpoint;
    }

    public boolean isRelease() {
        return isRelease;
    }

    /** True on the release of a short single pointer touch that has not moved. */
    public boolean hasClicked() {
        return hasClicked;
    }

    /** True on a click that follows another click soon and near enough. */
    public boolean hasDoubleTapped() {
        return hasDoubleTapped;
    }

    /**
     * The translation of the pointers' center and the change of their distance since the last
     * checkpoint, in mapped coordinates.
     */
    public TransformDiff obtainTransformDifference() {
        float[] start = checkpointPositions.clone();
        float[] now = {screenPositions[0], screenPositions[1], 0, 0};
        if (pointerCount > 1) {
            now[2] = screenPositions[2];
            now[3] = screenPositions[3];
        }
        transformation.mapPoints(start);
        transformation.mapPoints(now);
        TransformDiff diff = TransformDiff.POOL.obtain();
        if (pointerCount > 1) {
            diff.xDiff = (now[0] + now[2] - start[0] - start[2]) / 2;
            diff.yDiff = (now[1] + now[3] - start[1] - start[3]) / 2;
            float startDistance = VectorUtils.distance(start[0], start[1], start[2], start[3]);
            diff.scale = startDistance == 0 ? 1 : VectorUtils.distance(now[0], now[1], now[2], now[3]) / startDistance;
        } else {
            diff.xDiff = now[0] - start[0];
            diff.yDiff = now[1] - start[1];
            diff.scale = 1;
        }
        return diff;
    }

    @Override
    public Recyclable getAlsoRecyclable() {
        return alsoRecyclable;
    }

    @Override
    public void setAlsoRecyclable(Recyclable alsoRecyclable) {
        this.alsoRecyclable = alsoRecyclable;
    }

    @Override
    public void recycle() {
        POOL.recycle(this);
    }

    @Override
    public void onRecycle() {
    }

    public static class TransformDiff implements Recyclable {
        private static final Recycler<TransformDiff> POOL = new Recycler<>(10, TransformDiff::new);

        public float xDiff;
        public float yDiff;
        public float scale;
        private Recyclable alsoRecyclable;

        @Override
        public Recyclable getAlsoRecyclable() {
            return alsoRecyclable;
        }

        @Override
        public void setAlsoRecyclable(Recyclable alsoRecyclable) {
            this.alsoRecyclable = alsoRecyclable;
        }

        @Override
        public void recycle() {
            POOL.recycle(this);
        }

        @Override
        public void onRecycle() {
        }
    }
}
