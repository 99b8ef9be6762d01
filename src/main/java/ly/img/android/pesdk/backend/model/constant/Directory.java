/*
 * Holds constants that each carry the Environment name of a public storage directory. The
 * Documents directory has a subtype of its own, so its need for API 19 shows in its type.
 */
package ly.img.android.pesdk.backend.model.constant;

import android.os.Environment;
import android.support.annotation.RequiresApi;

/** Public storage directories, by their {@link Environment} names. */
public final class Directory {
    public static final EnvironmentDir DCIM = new EnvironmentDir(Environment.DIRECTORY_DCIM);
    public static final EnvironmentDir PICTURES = new EnvironmentDir(Environment.DIRECTORY_PICTURES);
    public static final EnvironmentDir MOVIES = new EnvironmentDir(Environment.DIRECTORY_MOVIES);
    @RequiresApi(19)
    public static final EnvironmentDirApi19 DOCUMENTS = new EnvironmentDirApi19(Environment.DIRECTORY_DOCUMENTS);

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private Directory() {}

    public static class EnvironmentDir {
        public final String dir;

        /**
         * Package-private, so only code in this package can create further directory constants.
         */
        EnvironmentDir(String dir) {
            this.dir = dir;
        }
    }

    /** A directory that exists from API 19 on. */
    public static class EnvironmentDirApi19 extends EnvironmentDir {
        EnvironmentDirApi19(String dir) {
            super(dir);
        }
    }
}
