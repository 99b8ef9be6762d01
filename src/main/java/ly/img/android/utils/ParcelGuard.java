package ly.img.android.utils;

import android.os.Parcel;

/**
 * Marks where a class starts in a parcel, so a read that is out of step with the write fails at
 * once instead of reading garbage.
 */
public final class ParcelGuard {

    private ParcelGuard() {
    }

    public static void startWriteOf(Class<?> clazz, Parcel dest) {
        // Writes the full class name. The reader must call startReadOf for the same class at the
        // same point.
        dest.writeString(clazz.getName());
    }

    public static void startReadOf(Class<?> clazz, Parcel source) {
        String name = source.readString();
        // A null name also fails, because equals(null) is false.
        if (!clazz.getName().equals(name)) {
            throw new IllegalStateException("Parcel out of order: expected " + clazz.getName() + " but found " + name);
        }
    }
}
