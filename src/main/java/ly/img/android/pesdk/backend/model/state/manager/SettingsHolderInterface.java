package ly.img.android.pesdk.backend.model.state.manager;

import android.support.annotation.NonNull;

import ly.img.android.IMGLYProduct;

/**
 * Something that holds settings models: a {@link SettingsList} or a {@link StateHandler}.
 */
public interface SettingsHolderInterface {
    @NonNull
    IMGLYProduct getProduct();

    /**
     * Returns an instance of modelClass, created on first request when not yet held.
     */
    @NonNull
    <StateClass extends StateObservable> StateClass getSettingsModel(@NonNull Class<StateClass> modelClass);
}
