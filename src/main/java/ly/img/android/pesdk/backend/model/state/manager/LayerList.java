/*
 * List of layer settings that can report one extra, unstored last entry for a watermark layer when
 * the product has a watermark. size and get count that entry, and add refuses to store it.
 * Iteration goes through get up to a limit fixed when the iterator starts. Iterators are drawn
 * from a per-list pool of 40 slots and go back into it when hasNext finds the end.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import ly.img.android.pesdk.backend.layer.WatermarkGlLayer;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

public final class LayerList extends ArrayList<LayerListSettings.LayerSettings> {
    private LayerListSettings.LayerSettings watermarkSettings;
    /**
     * Fixed at construction from the product, so the extra entry never appears or disappears for
     * this list.
     */
    private final boolean hasWatermark;

    public LayerList(final LayerListSettings layerListSettings) {
        super();
        hasWatermark = layerListSettings.getProduct().hasWatermark();
        watermarkSettings = hasWatermark ? new LayerListSettings.LayerSettings() {

            @Override
            @NonNull
            protected LayerI createLayer() {
                return new WatermarkGlLayer(layerListSettings.getSettingsHandler());
            }

            @Nullable
            @Override
            public String getLayerToolId() {
                return null;
            }

            @Override
            public boolean isSingleton() {
                return false;
            }

            @Override
            public boolean hasNonDefaults() {
                return false;
            }

            @Override
            public boolean excludeInParcel() {
                return true;
            }

            // The first check binds the watermark layer to the settings handler, so it has a
            // handler from then on and this always reports true.
            @Override
            protected boolean hasStateHandler() {
                if (!super.hasStateHandler()) {
                    crossBind(layerListSettings.getSettingsHandler());
                }
                return true;
            }
        } : null;
    }

    @Override
    public LayerListSettings.LayerSettings get(int index) {
        int size = super.size();
        // Example: with 2 stored entries and a watermark, size() is 3 and get(2) returns the
        // watermark, while get(3) falls through to super.get and throws.
        if (index == size && hasWatermark) {
            return watermarkSettings;
        } else {
            return super.get(index);
        }
    }

    /**
     * The watermark is never stored, so it stays the extra last entry also when a revert refills
     * the list with every entry it saved.
     */
    @Override
    public boolean add(LayerListSettings.LayerSettings layerSettings) {
        // The && short-circuits, so adding the watermark instance returns false without storing
        // it.
        return layerSettings != watermarkSettings && super.add(layerSettings);
    }

    @Override
    public int size() {
        return super.size() + (hasWatermark ? 1 : 0);
    }

    @NonNull
    @Override
    public final Iterator<LayerListSettings.LayerSettings> iterator() {
        return obtainIterator();
    }

    private static final int REUSE_COUNT = 40;
    // Iterators are bound to their list, so each list keeps its own pool.
    private final Itr[] reusePool = new Itr[REUSE_COUNT];

    /**
     * The first pooled iterator found is taken out of its slot; if it was recycled it is reset and
     * reused. Otherwise a new one is created.
     */
    public Itr obtainIterator() {
        synchronized (reusePool) {
            for (int i = 0; i < REUSE_COUNT; i++) {
                Itr itr = reusePool[i];
                if (itr != null) {
                    reusePool[i] = null;
                    if (itr.isRecycled) {
                        itr.reset();
                        return itr;
                    }
                }
            }
        }
        return new Itr();
    }

    private class Itr implements Iterator<LayerListSettings.LayerSettings> {
        private volatile boolean isRecycled = false;
        /**
         * The limit is read once, so entries added during a loop are not visited, and next()
         * itself does not check it.
         */
        private int limit = LayerList.this.size();
        private int cursor = 0;

        public void reset() {
            isRecycled = false;
            limit = LayerList.this.size();
            cursor = 0;
        }

        public boolean hasNext() {
            if (cursor < limit) {
                return true;
            } else {
                // An iterator only goes back to the pool when hasNext reaches the end; a loop left
                // early never returns it.
                recycle();
                return false;
            }
        }

        public void recycle() {
            // The flag stops a second false hasNext from putting the same iterator into two slots.
            // If all 40 slots are full, it is simply not pooled.
            if (!isRecycled) {
                isRecycled = true;
                synchronized (reusePool) {
                    for (int i = 0; i < REUSE_COUNT; i++) {
                        if (reusePool[i] == null) {
                            reusePool[i] = this;
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public LayerListSettings.LayerSettings next() {
            // Going through LayerList.get means the index equal to the stored count yields the
            // watermark entry.
            return get(cursor++);
        }
    }
}
