package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;
import android.support.annotation.MainThread;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of the {@link ly.img.android.pesdk.backend.model.state.LayerListSettings}, drawn over the image.
 */
public interface LayerI {

    /** @return true if the layer was not attached before. */
    @MainThread
    boolean onAttached();

    @MainThread
    void onDetached();

    @MainThread
    void onSizeChanged(int width, int height);

    /** The rect of the image in the preview, in image pixels. */
    void setImageRect(Rect rect);

    /** A layer relative to the crop is skipped in the preview while the crop is edited. */
    boolean isRelativeToCrop();

    /** @return true if the layer takes the click, which selects it. */
    @MainThread
    boolean doRespondOnClick(TransformedMotionEvent event);

    @MainThread
    void onMotionEvent(TransformedMotionEvent event);

    @MainThread
    void onActivated();

    @MainThread
    void onDeactivated();
}
