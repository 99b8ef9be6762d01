package ly.img.android.pesdk.backend.model.state;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * State of the colour pipette: its position, the picked colour, a smoothed colour for the ring and
 * the small preview window that the screen operation reads around the position.
 */
public class ColorPipetteState extends ImglyState {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "ColorPipetteState.";
        public static final String POSITION = CLASS + "POSITION";
        public static final String COLOR = CLASS + "COLOR";
        public static final String SMOOTH_COLOR = CLASS + "SMOOTH_COLOR";
        public static final String EDIT_MODE = CLASS + "EDIT_MODE";
    }

    private float positionX = 0f;
    private float positionY = 0f;
    /**
     * False until the first setPosition, so the first position can still be chosen.
     */
    private boolean hasInitialPosition = false;
    private boolean isInEditMode = false;
    /**
     * Volatile, because the colours are written and read from different threads without the lock.
     */
    private volatile int color = Color.BLACK;
    private volatile int smoothColor = Color.BLACK;
    /**
     * Atomic, so a set and a get-and-clear from two threads lose no move.
     */
    private final AtomicBoolean colorDirty = new AtomicBoolean(false);

    /**
     * Guards preview, previewPixels and their size between the thread writing the preview and the
     * one drawing it.
     */
    private final ReentrantLock previewLock = new ReentrantLock();
    @Nullable
    private Bitmap preview = null;
    /**
     * Empty until the first preview; while it is empty, previewCenterColor gives null and nothing
     * is updated.
     */
    private int[] previewPixels = new int[0];
    private int previewWidth = 0;
    private int previewHeight = 0;

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public boolean hasInitialPosition() {
        return hasInitialPosition;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
        hasInitialPosition = true;
        dispatchEvent(Event.POSITION);
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        isInEditMode = inEditMode;
        dispatchEvent(Event.EDIT_MODE);
    }

    public int getColor() {
        return color;
    }

    public int getSmoothColor() {
        return smoothColor;
    }

    /**
     * Marks that the pipette moved, so the next preview gives the colour directly.
     */
    public void setColorDirtyFlag() {
        colorDirty.set(true);
    }

    public boolean getAndRemoveColorDirtyFlag() {
        return colorDirty.getAndSet(false);
    }

    /**
     * Stores a copy of the ARGB pixels read around the pipette, row by row from the top.
     */
    public void setPreview(int[] argb, int width, int height) {
        previewLock.lock();
        try {
            // Allocates only when the size changes; frames of the same size reuse the bitmap and
            // the array.
            if (preview == null || previewWidth != width || previewHeight != height) {
                // Width and height must be positive, because Bitmap.createBitmap rejects zero.
                preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                previewPixels = new int[width * height];
                previewWidth = width;
                previewHeight = height;
            }
            // argb needs at least width × height values; extra ones are ignored. The copy lets the
            // caller reuse its array.
            System.arraycopy(argb, 0, previewPixels, 0, width * height);
            preview.setPixels(previewPixels, 0, width, 0, 0, width, height);
        } finally {
            previewLock.unlock();
        }
    }

    /**
     * Locks the preview for drawing; every call must be followed by {@link #unlockPreview()}.
     *
     * @return the preview bitmap or null if there is none yet
     */
    @Nullable
    public Bitmap lockPreview() {
        // The lock stays held after returning. It must be released on the same thread, and
        // setPreview blocks until then.
        previewLock.lock();
        return preview;
    }

    public void unlockPreview() {
        previewLock.unlock();
    }

    /**
     * Takes the centre pixel of the preview as colour, the smooth colour follows it in
     * {@link #updateSmoothColor()}.
     */
    public void takeColorFromPreview() {
        Integer center = previewCenterColor();
        // center is unboxed for the compare, so an equal colour fires no event.
        if (center != null && center != color) {
            color = center;
            dispatchEvent(Event.COLOR);
            getStateModel(EditorShowState.class).triggerUiOverlayRedraw();
        }
        // The smooth colour keeps moving even when the colour stayed, until it catches up.
        updateSmoothColor();
    }

    /**
     * Moves every channel of the smooth colour half way (at least one step) toward the centre pixel
     * of the preview and asks for one more preview frame until it is reached.
     */
    public void updateSmoothColor() {
        Integer center = previewCenterColor();
        if (center == null || center == smoothColor) {
            return;
        }
        int s = smoothColor;
        int c = center;
        smoothColor = Color.argb(
                halfWay(Color.alpha(s), Color.alpha(c)),
                halfWay(Color.red(s), Color.red(c)),
                halfWay(Color.green(s), Color.green(c)),
                halfWay(Color.blue(s), Color.blue(c))
        );
        dispatchEvent(Event.SMOOTH_COLOR);
        EditorShowState showState = getStateModel(EditorShowState.class);
        showState.triggerUiOverlayRedraw();
        // Another preview frame is asked for only until the smooth colour reaches the centre,
        // which ends the loop.
        if (smoothColor != c) {
            showState.callPreviewDirty();
        }
    }

    private static int halfWay(int from, int to) {
        int diff = to - from;
        // Adding the sign before halving rounds away from zero, so each step moves at least 1 and
        // never overshoots. E.g. 0 to 255 gives 128; 254 to 255 gives 255; 10 to 9 gives 9.
        return from + (diff + Integer.signum(diff)) / 2;
    }

    @Nullable
    private Integer previewCenterColor() {
        previewLock.lock();
        try {
            if (previewPixels.length == 0) {
                return null;
            }
            // Row height/2, column width/2; e.g. in a 5×5 preview this is index 12.
            return previewPixels[(previewHeight / 2) * previewWidth + previewWidth / 2];
        } finally {
            previewLock.unlock();
        }
    }
}
