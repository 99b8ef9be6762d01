package ly.img.android.pesdk.backend.operator.preview;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Base class for preview render operations.
 */
public abstract class GlOperation extends GlObject {

    protected int stageWidth;
    protected int stageHeight;
    /**
     * Flags start true so the first render treats source and output as changed.
     */
    private volatile boolean isDirty = true;
    private volatile boolean hasDirtyRedrawRequest = true;
    private volatile boolean isSourceDirty = true;

    /**
     * Cleared after glSetup in render; onRelease sets it again so GL objects are rebuilt for a new
     * context.
     */
    protected boolean needSetup = true;
    /**
     * -1 never equals a real handle or the 0 used for a null source, so the first render always
     * marks the source dirty.
     */
    private int lastSourceTextureHandle = -1;
    private long lastSourceTextureChangeCount = -1;
    private Callback callback;

    protected GlOperation() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRelease() {
        callback = null;
        needSetup = true;
    }

    /**
     * Set the callback that will be called if the Operation is flagged as dirty.
     *
     * @param callback the callback that will be called if the Operation is flagged as dirty.
     */
    public void setCallback(GlOperation.Callback callback) {
        this.callback = callback;
    }

    protected abstract void glSetup();

    public GlTexture render(@Nullable GlTexture textureSource) {
        if (needSetup) {
            glSetup();
            needSetup = false;
        }
        // A null source counts as handle 0 and change count 0; switching between two nulls is not
        // a change.
        int newSourceTextureHandle = textureSource == null ? 0 : textureSource.getTextureHandle();
        long newSourceTextureChangeCount = textureSource == null ? 0 : textureSource.getChangeCount();

        // A new texture or new content in the same texture both mark the source dirty.
        if (lastSourceTextureChangeCount != newSourceTextureChangeCount || lastSourceTextureHandle != newSourceTextureHandle) {
            isSourceDirty = true;
            isDirty = true;
        }
        lastSourceTextureHandle = newSourceTextureHandle;
        lastSourceTextureChangeCount = newSourceTextureChangeCount;

        return doOperation(textureSource);
    }

    @Nullable
    protected abstract GlTexture doOperation(GlTexture textureSource);

    /**
     * Binds the state handler this operation reads its values from.
     *
     * @param stateHandler that should be used to get values from
     */
    public abstract void bindStateHandler(StateHandler stateHandler);

    /**
     * Sets the Preview Size, so the working buffers are able to fit the size.
     *
     * @param width  new image Width
     * @param height new image Height
     */
    public void setSize(int width, int height) {
        stageWidth = width;
        stageHeight = height;
    }

    /**
     * Callable from any thread; the flags are volatile and the callback is copied to a local so a
     * concurrent onRelease cannot null it between check and call.
     */
    @AnyThread
    public void flagAsDirty() {
        // Records that a redraw was requested while already dirty, meaning a pending frame is
        // already stale.
        hasDirtyRedrawRequest |= isDirty;
        isDirty = true;
        Callback callback = this.callback;
        if (callback != null) {
            callback.onDirtyFlag(this);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Base Callback that handle operation events
     */
    public interface Callback {
        /**
         * This callback will be called if the operation gets dirty.
         *
         * @param glOperation the operation that becomes dirty
         */
        void onDirtyFlag(GlOperation glOperation);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public String toString() {
        return "GlOperation{" +
                "id=" + getClass().getName() +
                '}';
    }
}
