/*
 * Holds the export options: JPEG quality, save policy, output folder, prefix or explicit file,
 * format, EXIF mode and encoder flag, and writes them to a Parcel in a fixed order.
 * generateOutputFilePath builds the target file once and caches it. The extension comes from
 * determinedExportFormat, which weighs the source type, the requested format and the decoded image
 * format. saveImage starts the export through the current preview display if there is one, and
 * then notifyExportDone reports the result. Without a display it renders with a RoxOperator inside
 * a GL context and reports the result itself. Both paths deliver the callback on the main thread.
 */
package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.decoder.ImageFileFormat;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.exif.modes.ExifMode;
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll;
import ly.img.android.pesdk.backend.model.constant.Directory;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.views.GlGround;
import ly.img.android.pesdk.utils.ResourceUtils;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

public class SaveSettings extends ImglySettings {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "EditorSaveSettings.";
        public static final String OUTPUT_PATH = CLASS + "OUTPUT_PATH";
        public static final String JPEG_QUALITY = CLASS + "JPEG_QUALITY";
        public static final String CHANGE_SIZE = CLASS + "CHANGE_SIZE";
        public static final String EXPORT_START = CLASS + "EXPORT_START";
        public static final String EXPORT_DONE = CLASS + "EXPORT_DONE";
    }

    /**
     * The policy describes when the export should
     * return the original Source Uri or a newly generated Output Uri.
     *
     * <br/>
     * The default is {@link SavePolicy#RETURN_ALWAYS_ONLY_OUTPUT}
     */
    public enum SavePolicy {
        RETURN_ALWAYS_ONLY_OUTPUT,
        RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY,
        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY,
        RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FORMAT {
        int AUTO = 0;
        int JPEG = 1;
        int PNG = 2;
        int VIDEO = 3;
    }

    /**
     * Default 80; the setters only annotate the 0..100 range and store the value without clamping.
     */
    private int jpegQuality = 80;
    private SavePolicy savePolicy = SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT;
    private String outputFolderPath = null;
    private String filePrefix = null;
    private String outputFilePath = null;
    /**
     * True from saveImage until notifyExportDone; it is not parceled, so a parceled copy starts
     * false.
     */
    private Boolean isInExportMode = false;
    private int exportFormat = FORMAT.JPEG;
    /**
     * Cached result of determinedExportFormat; AUTO means it is not resolved yet. It is not
     * parceled.
     */
    private int determinedExportFormat = FORMAT.AUTO;
    private boolean alwaysUseImgLyEncoder = false;

    private ExifMode exifMode;

    public SaveSettings() {
        this(null);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them after super: quality, policy
     * ordinal, format, folder, prefix, file path, EXIF mode, encoder byte. Any change must be made
     * on both sides. With a null parcel, only exifMode gets a non-field default, ExifModeCopyAll.
     */
    protected SaveSettings(Parcel in) {
        super(in);
        // Be tolerant to null input; create object with default values in this case
        if (in != null) {
            jpegQuality = in.readInt();
            int tmpSavePolicy = in.readInt();
            // -1 restores a null policy; any other value is an enum ordinal, so reordering
            // SavePolicy changes how stored parcels decode.
            savePolicy = tmpSavePolicy == -1 ? null : SavePolicy.values()[tmpSavePolicy];
            exportFormat = in.readInt();
            outputFolderPath = in.readString();
            filePrefix = in.readString();
            outputFilePath = in.readString();
            exifMode = in.readParcelable(ExifMode.class.getClassLoader());
            alwaysUseImgLyEncoder = in.readByte() != 0;
        } else {
            exifMode = new ExifModeCopyAll();
        }
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(jpegQuality);
        dest.writeInt(savePolicy == null ? -1 : savePolicy.ordinal());
        dest.writeInt(exportFormat);
        dest.writeString(outputFolderPath);
        dest.writeString(filePrefix);
        dest.writeString(outputFilePath);
        dest.writeParcelable(exifMode, flags);
        dest.writeByte(alwaysUseImgLyEncoder ? (byte) 1 : (byte) 0);
    }

    /**
     * With no explicit file path, builds folder + "/" + prefix + current millis, for example
     * "<DCIM>/img_<millis>" when folder and prefix are unset. It stores that in outputFilePath, so
     * later calls return the same base name. The needed folders are created on both branches, and
     * the format extension is applied last.
     */
    public String generateOutputFilePath() {

        if (outputFilePath == null) { // no outputFile-path set

            // A frozen instance may not invent a new path, so a missing path is an error here.
            if (isFrozen()) {
                throw new RuntimeException("Frozen settings has no output file path. Please contact the PhotoEditorSDK Support.");
            }

            String path = outputFolderPath;
            if (path == null) {
                path = Environment.getExternalStoragePublicDirectory(Directory.DCIM.dir).getAbsolutePath();
            }

            String prefix = filePrefix;

            if (prefix == null) {
                prefix = "img_";
            }

            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Caching the generated name keeps the file chosen before rendering equal to the one
            // reported after it.
            outputFilePath = folder.getAbsolutePath() + "/" + prefix + System.currentTimeMillis();
        } else { // output file-path set
            // The parent folder of the file; for "/a/b/out.jpg" it is "/a/b", for a bare "out.jpg"
            // the working folder.
            File filePath = new File(outputFilePath).getAbsoluteFile().getParentFile();
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
        }

        return addExportFileExtension(outputFilePath);
    }

    /**
     * Works on outputFilePath: it splits off the last path segment, drops a short existing
     * extension, and appends the one for the resolved format. Unresolvable AUTO throws.
     */
    private String addExportFileExtension(String exportPath) {
        String extension;

        switch (determinedExportFormat()){
            case FORMAT.PNG: extension = "png"; break;
            case FORMAT.JPEG: extension = "jpg"; break;
            case FORMAT.VIDEO: extension = "mp4"; break;
            default: throw new RuntimeException("Can not determined auto export format");
        }

        String fileName = outputFilePath.substring(outputFilePath.lastIndexOf("/") + 1);
        File filePath = new File(outputFilePath.substring(0, outputFilePath.length() - fileName.length() - 1));

        // Check if already an known extension is in the file name
        int extensionIndex = fileName.lastIndexOf(".");
        // A dot counts as an extension only when it is at most 4 characters from the end.
        // "out.jpeg" has its dot at 3 of 8, and 8-3=5 is not >5, so ".jpeg" is stripped.
        // "my.photo_final" gives 14-2=12, so the name is kept whole.
        if (fileName.length() - extensionIndex > 5) {
            extensionIndex = -1;
        }

        // Index 0 is not stripped, so a name like ".png" keeps its leading dot and gets the new
        // extension appended.
        String fileNameWithoutExtension =  extensionIndex >= 1 ? fileName.substring(0, extensionIndex) : fileName;

        // Example: "/a/b/out.png" with JPEG resolved yields "/a/b/out.jpg".
        return filePath.getAbsolutePath() + "/" + fileNameWithoutExtension + "." + extension;
    }

    public SaveSettings setExifMode(@NonNull ExifMode exifMode) {
        this.exifMode = exifMode;
        return this;
    }
    public int getExportFormat() {
        return exportFormat;
    }

    @WorkerThread
    public int determinedExportFormat() {
        int format = determinedExportFormat;

        if (getStateModel(LoadState.class).getSourceType() == LoadState.SourceType.VIDEO) {
            format = FORMAT.VIDEO;
        }

        if (format == FORMAT.AUTO) {
            if (exportFormat != FORMAT.AUTO) { // it is set and do not need to guess
                return exportFormat;
            }

            LoadState loadState = getStateModel(LoadState.class);

            if (loadState.getSourceType() != LoadState.SourceType.IMAGE) {
                format = FORMAT.VIDEO;
            } else {
                ImageSource imageSource = loadState.getImageSource();
                ImageFileFormat fileFormat = imageSource == null ? ImageFileFormat.UNSUPPORTED : imageSource.getImageFormat();
                switch (fileFormat) {
                    case PNG: case GIF: format = FORMAT.PNG; break;
                    case JPEG: format = FORMAT.JPEG; break;
                    default: format = FORMAT.JPEG;
                }
            }
        } else {
            determinedExportFormat = exportFormat;
        }

        determinedExportFormat = format;
        if (!getStateModel(LoadState.class).isSourceInfoReady()) {
            determinedExportFormat = exportFormat; // a guess for a source not yet read is not kept
        }

        return format;
    }

    /**
     * Also overwrites the cache, so setting AUTO forces determinedExportFormat to resolve again on
     * its next call.
     */
    public SaveSettings setExportFormat(int exportFormat) {
        this.exportFormat = exportFormat;
        determinedExportFormat = exportFormat;

        return this;
    }


    public ExifMode getExifMode() {
        return exifMode;
    }

    /**
     * Clears folder and prefix so generateOutputFilePath uses this path as is, apart from the
     * extension swap.
     */
    public SaveSettings setOutputFilePath(@NonNull String outputPath) {
        filePrefix = null;
        outputFilePath = outputPath;
        outputFolderPath = null;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Quality and encoder flag are set together and announced with one JPEG_QUALITY event.
     */
    public SaveSettings setJpegQuality(@IntRange(from = 0, to = 100) int jpegQuality,
                                       boolean alwaysUseImgLyEncoder) {
        this.jpegQuality = jpegQuality;
        this.alwaysUseImgLyEncoder = alwaysUseImgLyEncoder;
        dispatchEvent(Event.JPEG_QUALITY);
        return this;
    }

    public SaveSettings setJpegQuality(@IntRange(from = 0, to = 100) int jpegQuality) {
        setJpegQuality(jpegQuality, false);
        return this;
    }

    public SaveSettings setSavePolicy(SavePolicy savePolicy) {
        this.savePolicy = savePolicy;
        return this;
    }

    /**
     * Export the image.
     *
     * @see #saveImage(SaveSettings.OnImageSaved, ProgressState.OnImageSaveProgress)
     *
     * @param callback The callback that will be called as soon the export is done.
     */
    public void saveImage(OnImageSaved callback) {
        saveImage(callback, null);
    }

    private OnImageSaved onImageSaved = null;

    /**
     * Completion hook for the preview-display path of saveImage. The output Uri comes from
     * generateOutputFilePath, which returns the path already fixed when the export started. The
     * stored callback runs on the main thread.
     */
    public void notifyExportDone() {
        if (onImageSaved != null) {
            LoadSettings loadSettings = getStateModel(LoadSettings.class);
            Uri inputPath = loadSettings.getSource();
            Uri outputPath = Uri.fromFile(new File(generateOutputFilePath()));
            final StateHandler finalStateHandler = getSettingsHandler();
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    onImageSaved.imageSaved(finalStateHandler,  inputPath, outputPath);
                }
            });
        }

        // Cleared and announced whether or not a callback was registered.
        isInExportMode = false;
        dispatchEvent(Event.EXPORT_DONE);
    }

    /**
     * Export the image.
     *
     * @param callback           The callback that will be called on the main thread as soon the export is done.
     * @param onImageSaveProgress A callback for an interfaced called as the progress of creating a new image updates.
     */
    public void saveImage(final OnImageSaved callback, ProgressState.OnImageSaveProgress onImageSaveProgress) {
        // The callback is stored for notifyExportDone only on the display path; the else branch
        // nulls it and calls it directly.
        onImageSaved = callback;
        isInExportMode = true;
        dispatchEvent(Event.EXPORT_START);
        EditorShowState showState = getStateModel(EditorShowState.class);

        GlGround glGround = showState.getCurrentPreviewDisplay();

        // Run before rendering so folders exist and the output name is fixed ahead of time.
        generateOutputFilePath(); // precreate folder structure

        if (glGround != null) {
            if (onImageSaveProgress != null) { // if given a progress callback, send it to the state
                // The progress callback goes to this handler's ProgressState, which forwards
                // updates on the main thread.
                getStateModel(ProgressState.class).setOnImageSaveProgressCallback(onImageSaveProgress);
            }
            glGround.startExport();
        } else {
            onImageSaved = null; // reported below, not by notifyExportDone
            GlObject.runWithGlContext(() -> {
                StateHandler stateHandler = getSettingsHandler();

                // Without a handler, a fresh StateHandler is built from the settings holder and
                // its source info is loaded before rendering.
                if (stateHandler == null) {
                    SettingsList settingsList = (SettingsList) getSettingsHolder();
                    stateHandler = new StateHandler(settingsList);
                    stateHandler.getStateModel(LoadState.class).loadSourceInfo();
                    stateHandler.getStateModel(EditorShowState.class).setPreviewSize(0, 0, 1000, 1000);
                }
                RoxOperator saveOperator = new RoxOperator(stateHandler);

                // The operation chain comes from the export stack resource array that
                // getExportOperatorClasses loads.
                saveOperator.setOperations(getExportOperatorClasses());
                if (onImageSaveProgress != null) { // if given a progress callback, send it to the state
                    stateHandler.getStateModel(ProgressState.class).setOnImageSaveProgressCallback(onImageSaveProgress);
                }
                saveOperator.render(false);

                LoadSettings loadSettings = stateHandler.getStateModel(LoadSettings.class);
                SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
                final Uri inputPath = loadSettings.getSource();
                // The path comes from the handler's SaveSettings, which may be a different
                // instance than this one when a new handler was created.
                final Uri outputPath = Uri.fromFile(new File(saveSettings.generateOutputFilePath()));

                final StateHandler finalStateHandler = stateHandler;
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.imageSaved(finalStateHandler,  inputPath, outputPath);
                        }
                    }
                });
            });
        }
    }

    /**
     * Protected so a subclass can supply a different export operation chain.
     */
    protected Class<? extends RoxOperation>[] getExportOperatorClasses() {
        return ResourceUtils
                .<RoxOperation>recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation.class);
    }

    public boolean isAlwaysUseImgLyEncoder() {
        return alwaysUseImgLyEncoder;
    }

    /**
     * If the source is delete-protected, a RETURN_* policy is upgraded to its KEEP_* partner and
     * written back, so the change persists. For example, RETURN_ALWAYS_ONLY_OUTPUT becomes
     * KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT. Other policies are unchanged.
     */
    public SavePolicy getSavePolicy() {
        LoadSettings loadSettings = getStateModel(LoadSettings.class);
        if (loadSettings.isDeleteProtectedSource()) {
            switch (savePolicy) {
                case RETURN_ALWAYS_ONLY_OUTPUT:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;
                    break;
                case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                    savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
                    break;
                default:
                    break;
            }
        }

        return savePolicy;
    }

    @NonNull
    public SaveSettings setExportDir(@NonNull Directory.EnvironmentDir directory, @NonNull String folderName) {
        File mediaFolder = new File(Environment.getExternalStoragePublicDirectory(directory.dir), folderName);
        outputFilePath = null;
        outputFolderPath = mediaFolder.getAbsolutePath();
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }
    @NonNull
    public SaveSettings setExportDir(String path) {
        outputFilePath = null;
        outputFolderPath = path;
        dispatchEvent(Event.OUTPUT_PATH);

        return this;
    }

    @NonNull
    @RequiresApi(19)
    public SaveSettings setExportDir(@NonNull Directory.EnvironmentDirApi19 directory, @NonNull String folderName) {
        return setExportDir((Directory.EnvironmentDir) directory, folderName);
    }

    /**
     * Clears the explicit file so the next generated name uses this prefix; the folder setting is
     * kept.
     */
    public SaveSettings setExportPrefix(String prefix) {
        filePrefix = prefix;
        outputFilePath = null;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    public static final Parcelable.Creator<SaveSettings> CREATOR = new Parcelable.Creator<SaveSettings>() {
        @Override
        public SaveSettings createFromParcel(Parcel source) {
            return new SaveSettings(source);
        }

        @Override
        public SaveSettings[] newArray(int size) {
            return new SaveSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasNonDefaults() {
        // Always reports no non-default values, whatever has been set.
        return false;
    }

    public interface OnImageSaved {
        /**
         * Interface used to give saveImage() a callback after image is returned.
         *
         * @param stateHandler The {@link StateHandler} that corresponds to the rendered image.
         * @param sourceUri The uri that was used as source for the image.
         * @param resultUri The uri that holds the resultImage
         */
        void imageSaved(StateHandler stateHandler, Uri sourceUri, Uri resultUri);
    }

    public boolean isInExportMode() {
        return isInExportMode;
    }

    /**
     * Reads the savePolicy field without the getSavePolicy upgrade; each upgraded pair falls in
     * the same case group, so the result is the same. The ALWAYS policies always render. The
     * IF_NECESSARY policies render only if the transform, filter, focus, color adjustment or layer
     * list settings hold non-default values. RENDER_NOTHING never renders.
     */
    public boolean isExportNecessary() {
        boolean doNeedRender = true;

        switch (savePolicy) {
            case RETURN_ALWAYS_ONLY_OUTPUT:
            case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
                break;
            case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
            case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY:
                // Four models are checked by class name string and the layer list by class
                // reference; the |= chain stays true once any one is non-default.
                doNeedRender = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings");
                doNeedRender |= hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings");
                doNeedRender |= hasModelNonDefaultValue(LayerListSettings.class);
                break;
            case RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST:
                doNeedRender = false;
                break;
            default:
                throw new RuntimeException("Unsupported save policy");
        }
        return doNeedRender;
    }
}
