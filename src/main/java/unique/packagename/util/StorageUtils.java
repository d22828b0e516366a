package unique.packagename.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.voip.log.AppLog;
import unique.packagename.VippieApplication;

/**
 * Where the app keeps its files and how it moves them. HIDDEN storage is the app's own external
 * files directory (internal files directory when there is none); PUBLIC storage is a folder named
 * after the app at the root of shared storage, for media the user chose to keep. Directories are
 * named by a sub path such as "attachments/", are created on request and are returned with a
 * trailing '/', so a file name can be appended directly.
 */
public final class StorageUtils {

    public enum StorageType {
        HIDDEN,
        PUBLIC
    }

    /** Sub directories of HIDDEN storage that {@link #prepare} creates. */
    private static final String[] APP_DIRS = {"attachments/", "avatars/", "temp/"};

    private static final int BUFFER_SIZE = 8192;

    private static volatile Context appContext;

    private StorageUtils() {
    }

    /** A document shared into the app by content URI, described but not yet copied. */
    public static class SharedFile {
        public final String uri;
        public final String name;
        public final String mimeType;
        public final long size;

        public SharedFile(String uri, String name, String mimeType, long size) {
            this.uri = uri;
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /** A file in PUBLIC storage to be announced to the media scanner. */
    public static class MediaItem {
        public final String path;
        public final String mimeType;

        public MediaItem(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }
    }

    /** Keeps the application context and makes sure the HIDDEN root exists. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        File root = hiddenRoot(appContext);
        if (!root.exists() && !root.mkdirs()) {
            AppLog.Logger.warn("StorageUtils cannot create " + root);
        }
    }

    /**
     * First-run set up: creates the app's directories and marks HIDDEN storage with ".nomedia",
     * so avatars and attachments don't show up in galleries.
     */
    public static void prepare(Context context) {
        if (appContext == null) {
            init(context);
        }
        for (String dir : APP_DIRS) {
            getDirectory(dir, StorageType.HIDDEN);
        }
        File noMedia = new File(hiddenRoot(context()), ".nomedia");
        try {
            if (!noMedia.exists() && !noMedia.createNewFile()) {
                AppLog.Logger.warn("StorageUtils cannot create " + noMedia);
            }
        } catch (IOException e) {
            AppLog.Logger.warn("StorageUtils cannot create " + noMedia, e);
        }
    }

    /**
     * The directory subdir of the given storage, created when missing, with a trailing '/'. PUBLIC
     * falls back to HIDDEN when shared storage can't be written.
     */
    public static String getDirectory(String subdir, StorageType type) {
        Context context = context();
        File dir = null;
        if (type == StorageType.PUBLIC) {
            dir = new File(publicRoot(context), subdir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                AppLog.Logger.warn("StorageUtils public storage not writable, using app storage for " + subdir);
                dir = null;
            }
        }
        if (dir == null) {
            dir = new File(hiddenRoot(context), subdir);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                AppLog.Logger.warn("StorageUtils cannot create " + dir);
            }
        }
        String path = dir.getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    /** The HIDDEN directory subdir; see {@link #getDirectory(String, StorageType)}. */
    public static String getDirectory(String subdir) {
        return getDirectory(subdir, StorageType.HIDDEN);
    }

    /** Same as {@link #getDirectory(String)}. */
    public static String getPath(String subdir) {
        return getDirectory(subdir);
    }

    /** Same as {@link #getDirectory(String)}. */
    public static String getStoragePath(String subdir) {
        return getDirectory(subdir);
    }

    /** Same as {@link #getDirectory(String)}. */
    public static String getDirPath(String subdir) {
        return getDirectory(subdir);
    }

    /** Same as {@link #getDirectory(String)}. */
    public static String getStorageDir(String subdir) {
        return getDirectory(subdir);
    }

    /**
     * Moves a file, creating the target's directory; a rename where possible, else copy and
     * delete. False when there is nothing to move or the move failed.
     */
    public static boolean move(String fromPath, String toPath) {
        if (TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)) {
            return false;
        }
        File from = new File(fromPath);
        File to = new File(toPath);
        if (!from.exists()) {
            AppLog.Logger.warn("StorageUtils move: no file " + fromPath);
            return false;
        }
        if (from.equals(to)) {
            return true;
        }
        makeParent(to);
        if (from.renameTo(to)) {
            return true;
        }
        try {
            copyFile(from, to);
            if (!from.delete()) {
                AppLog.Logger.warn("StorageUtils move: source kept " + fromPath);
            }
            return true;
        } catch (IOException e) {
            AppLog.Logger.error("StorageUtils move failed " + fromPath + " -> " + toPath, e);
            return false;
        }
    }

    /** Copies a file over the target, creating the target's directory. */
    public static void copyFile(File from, File to) throws IOException {
        makeParent(to);
        InputStream in = new FileInputStream(from);
        try {
            write(in, to);
        } finally {
            in.close();
        }
    }

    public static void copyFile(String fromPath, String toPath) throws IOException {
        copyFile(new File(fromPath), new File(toPath));
    }

    /** Copies what a content or file URI holds into the target file. */
    public static void copyToFile(Context context, Uri source, File to) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        try {
            makeParent(to);
            write(in, to);
        } finally {
            in.close();
        }
    }

    /** Writes the bitmap as JPEG to path. False when it could not be written. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        makeParent(file);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLog.Logger.error("StorageUtils cannot save bitmap to " + path, e);
            return false;
        }
    }

    /**
     * Describes a shared document: its display name and size from the provider, its MIME type
     * from the sender or else the provider. Null when the URI can't be read.
     */
    public static SharedFile prepareSharedFile(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        long size = -1;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                return null;
            }
            name = file.getName();
            size = file.length();
        } else {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                name = cursor.getString(0);
                if (!cursor.isNull(1)) {
                    size = cursor.getLong(1);
                }
            } catch (RuntimeException e) {
                AppLog.Logger.error("StorageUtils cannot read shared file " + uri, e);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        String type = mimeType;
        if (TextUtils.isEmpty(type)) {
            type = resolver.getType(uri);
        }
        if (TextUtils.isEmpty(type)) {
            type = "application/octet-stream";
        }
        return new SharedFile(uri.toString(), name, type, size);
    }

    /** Lets the media scanner index a file saved to PUBLIC storage. */
    public static void notifyMediaAdded(Context context, MediaItem item) {
        if (item == null || TextUtils.isEmpty(item.path)) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{item.path},
                new String[]{item.mimeType}, null);
    }

    private static void write(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void makeParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            AppLog.Logger.warn("StorageUtils cannot create " + parent);
        }
    }

    /** The context given to init, or the Application's while init has not run yet. */
    private static Context context() {
        Context context = appContext;
        if (context == null) {
            context = VippieApplication.instance;
        }
        if (context == null) {
            throw new IllegalStateException("StorageUtils used before the application started");
        }
        return context;
    }

    private static File hiddenRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    private static File publicRoot(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String folder = label == null ? "" : label.toString().replaceAll("[^A-Za-z0-9 ._-]", "").trim();
        if (folder.isEmpty()) {
            folder = context.getPackageName();
        }
        return new File(Environment.getExternalStorageDirectory(), folder);
    }
}
