/*
 * Thin path-based wrappers over java.io.File, plus whole-file UTF-8 text reading and writing that
 * report failure as null or false instead of throwing.
 */
package com.elderix.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;

public class FileUtil {
    public static boolean exists(String path) {
        // A null path counts as absent. The other path methods don't check for null, and new
        // File(null) throws NullPointerException.
        return path != null && new File(path).exists();
    }

    public static long lastModified(String path) {
        // File.lastModified gives 0 for a missing file.
        return new File(path).lastModified();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }

    /** The file's text (UTF-8), or null when it can't be read. */
    public static String readString(String path) {
        // The whole file is held in memory, so this suits small files such as cached config.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeString(String path, String text) {
        File file = new File(path);
        // Missing parent folders are made first. Their result isn't checked, because a failure
        // shows up when the open throws, which returns false.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the text replaces the old content. A
        // null text throws inside the try and also gives false.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
