package mobi.quarador.music.standard.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * File helpers: copies, zips, small text files in the app's files folder, sampled bitmaps.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final String HISTORY_STICKERS = "history_stickers.json";

    /** The recent stickers as a JSON array of paths, oldest first; "[]" when none is saved. */
    public static String loadHistoryStickers() {
        String json = loadStringFromFile(HISTORY_STICKERS);
        return json.isEmpty() ? "[]" : json;
    }

    public static void saveHistoryStickers(String json) {
        saveStringToFile(HISTORY_STICKERS, json);
    }

    /** Text of a file in the app's files folder, or "" when it can't be read. */
    public static String loadStringFromFile(String name) {
        return readFile(new File(SysApplication.getAppContext().getFilesDir(), name));
    }

    private static String readFile(File file) {
        if (!file.exists()) return "";
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readFile " + file + ": " + e);
            return "";
        }
    }

    private static void writeFile(File file, String text) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + file + ": " + e);
        }
    }

    public static void saveStringToFile(String name, String text) {
        writeFile(new File(SysApplication.getAppContext().getFilesDir(), name), text);
    }

    private static File articonShareTextFile(String forumId) {
        return new File(SysApplication.getAppContext().getCacheDir() + "/stickers/" + forumId, "ArticonShareTextFiles");
    }

    public static void saveArticonShareText(String text, String forumId) {
        writeFile(articonShareTextFile(forumId), text);
    }

    /** The saved share text of the forum, or "" when none is saved. */
    public static String loadArticonShareText(String forumId) {
        return readFile(articonShareTextFile(forumId));
    }

    /** Writes the stream to the file (its folder is made) and closes the stream. */
    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = src.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyStreamToFile(new FileInputStream(src), dst);
    }

    /** Unpacks the zip stream into the folder and closes the stream. */
    public static void unzip(InputStream in, String dir) throws IOException {
        File root = new File(dir);
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                String rootPath = root.getCanonicalPath();
                String outPath = out.getCanonicalPath();
                if (!outPath.equals(rootPath) && !outPath.startsWith(rootPath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
    }

    /** Unpacks the zip file into the folder; false when that fails. */
    public static boolean unzipFile(File zipFile, String dir) {
        try {
            unzip(new FileInputStream(zipFile), dir);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzipFile " + zipFile + ": " + e);
            return false;
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** Decodes the image at a file uri, scaled down by powers of two until both sides fit maxSize. */
    public static Bitmap decodeSampledBitmap(Uri uri, int maxSize) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A file at the path under shared storage. */
    public static File getStorageFile(Context context, String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Paths of the device's images, newest first. */
    public static List<String> listImagePaths(Context context) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) return paths;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) paths.add(path);
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    /** A content uri for the file that other apps (camera) may write to. */
    public static Uri getUri(File file) {
        Context context = SysApplication.getAppContext();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
    }

    /** The extension of the path without the dot ("mp4"), or "" when it has none. */
    public static String getExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }
}
