package com.elderix.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.elderix.sdk.config.Environment2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** The SDK's storage root for creatives, skin images and cached config (paths end with "/"). */
public class FileStorage {
    private static FileStorage instance;

    /** External app files (used when external storage is mounted). */
    public String primaryDir;
    /** Internal app storage. */
    public String fallbackDir;
    /** The root in use: primaryDir when external storage is ready, else fallbackDir. */
    public String rootDir;
    public String eventFolder;
    public boolean available;

    private FileStorage(Context context) {
        File ext = context.getExternalFilesDir(null);
        this.primaryDir = ext != null ? ext.getAbsolutePath() + Environment2.basePath + "/" : null;
        this.fallbackDir = context.getFilesDir().getAbsolutePath() + Environment2.basePath + "/";
        this.rootDir = isExternalStorageReady() && this.primaryDir != null ? this.primaryDir : this.fallbackDir;
        File root = new File(this.rootDir);
        this.available = (root.isDirectory() || root.mkdirs()) && root.canWrite();
        this.eventFolder = context.getDir("I2WEVENTS", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) instance = new FileStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on the file system that holds the path, or -1 when unknown. */
    public static long getAvailableSpace(String path) {
        try {
            File file = new File(path);
            while (file != null && !file.exists()) file = file.getParentFile();
            StatFs stat = new StatFs(file.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return -1L;
        }
    }

    public static boolean hasEnoughSpace(Context context, long reserved) {
        long free = getAvailableSpace(getInstance(context).rootDir);
        return free == -1L || free > reserved;
    }

    /** Total bytes of the files under the folder. */
    public static long getFolderSize(String path) {
        return size(new File(path));
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] files = file.listFiles();
        if (files != null) for (File f : files) total += size(f);
        return total;
    }

    /** The MD5 (hex) of the file's content, compared with the asset's Etag; null when unreadable. */
    public static String getEtag(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
