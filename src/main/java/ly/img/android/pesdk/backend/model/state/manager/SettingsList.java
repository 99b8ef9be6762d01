package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.IMGLYProduct;

/**
 * The parcelable holder of the {@link Settings} a caller configures (see {@code configure}); a
 * {@link StateHandler} made from it serves the same instances.
 */
public class SettingsList implements SettingsHolderInterface, Parcelable {

    /**
     * All access goes through synchronized (settings).
     */
    private final List<StateObservable> settings = new ArrayList<>();
    private final IMGLYProduct product;

    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    /**
     * @param product the product whose sources the models serve: PESDK images, VESDK videos.
     */
    public SettingsList(@NonNull IMGLYProduct product) {
        this.product = product;
    }

    protected SettingsList(Parcel in) {
        // The read order (product, count, models) must match writeToParcel.
        product = (IMGLYProduct) in.readSerializable();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Settings<?> model = in.readParcelable(getClass().getClassLoader());
            // Each restored model is bound to this list before it is added.
            model.onBind(this);
            settings.add(model);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(product);
        // Locked so the written count equals the number of models written.
        synchronized (settings) {
            dest.writeInt(settings.size());
            for (StateObservable model : settings) {
                // Every held model must be Parcelable; any other model fails this cast.
                dest.writeParcelable((Parcelable) model, flags);
            }
        }
    }

    @NonNull
    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    /**
     * The settings of this class, or of a subclass already held; created and bound on first use.
     */
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <StateClass extends StateObservable> StateClass getSettingsModel(@NonNull Class<StateClass> modelClass) {
        synchronized (settings) {
            for (StateObservable model : settings) {
                // A held subclass satisfies a request for its superclass. The first match in list
                // order wins.
                if (modelClass.isInstance(model)) {
                    return (StateClass) model;
                }
            }
            StateClass model = StateHandler.createModel(modelClass);
            // Added before onBind, so a getSettingsModel for the same class from inside onBind
            // returns this instance and does not create a second one.
            settings.add(model);
            model.onBind(this);
            return model;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel source) {
            return new SettingsList(source);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
}
