package mobi.quarador.music.standard.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Sticker
 */
public class StickerAssetUtil {
    private static final String TAG = "c";

    public static void copyWatermark(Context context) {
        try {
            String[] fileNames = context.getAssets().list("water_mark");
            for (String assetFileName : fileNames) {
                // Only the first asset whose name contains articon_tag_android is copied, to
                // cache/watermark/<forumId>/<name>, after which the loop stops.
                if (assetFileName.contains("articon_tag_android")) {
                    File rootFile = new File(context.getCacheDir() + "/watermark" + File.separator + SysApplication.forumId, assetFileName);
                    new StringBuilder("ARTICON rootFile==").append(rootFile.getPath());
                    FileUtil.copyStreamToFile(context.getAssets().open("water_mark" + File.separator + assetFileName)
                            , rootFile);
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException ==" + e);
        }
    }

    /**
     * 初始化
     */
    public static void unpackStickers(Context context) {
        //解壓縮內建Articon
        unpackStickerFiles(context);
    }

    /**
     * remove Articon
     */
    public static void clearStickerCache(Context context) {
        // Deletes only this forum's sticker folder; the shared generic folder is left in place.
        File rootFile = new File(context.getCacheDir() + "/stickers/" + SysApplication.forumId);
        FileUtil.deleteRecursively(rootFile);
    }

    public static void unpackStickerFiles(Context context) {
        unpackStickerAssets(context, "sticker_files", SysApplication.forumId);
    }

    public static void unpackDefaultArticons(Context context) {
        unpackStickerAssets(context, "default_articons", "a000generic");
    }

    /**
     * @param assetPath	assets path
     * @param albumName	album name
     */
    private static void unpackStickerAssets(Context context, String assetPath, String albumName) {
        try {
            String[] fileNames = context.getAssets().list(assetPath);
            for (String assetFileName : fileNames) {
                // Example: album b000l00 and asset b000l00_07_01.zip give artistCode 07 and type
                // 01. Names that do not fit album_NN_01.zip or album_NN_02.zip are skipped, as are
                // zips that isStickerZipUnpacked reports as done.
                Matcher pack = Pattern.compile("^" + albumName + "_(\\d{2})_(0[12])\\.zip$").matcher(assetFileName);
                if (pack.find() && !isStickerZipUnpacked(assetFileName)) {
                    new StringBuilder("assetFileName: ").append(assetFileName).append(" unpack......");
                    String artistCode = pack.group(1);
                    // This folder mapping must stay in step with isStickerZipUnpacked and
                    // resolveStickerImageUrl, or unpacked files will not be found.
                    String folderName = albumName.contains("generic") ? "generic" : albumName;
                    // Zip type 01 unpacks into "f" and 02 into "c"; b000l00_07_01.zip lands in
                    // cache/stickers/b000l00/07/f.
                    String type = "01".equals(pack.group(2))? "f" : "c";
                    File rootFile = new File(context.getCacheDir() + "/stickers/" + folderName + "/" + artistCode, type);
                    String assetPath2 = rootFile.getPath();
                    // Catching here lets one unreadable zip fail without stopping the rest of the
                    // loop.
                    try {
                        FileUtil.unzip(context.getAssets().open(assetPath + File.separator + assetFileName), assetPath2);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException ==" + e);
                    }
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException ==" + e);
        }
    }

    /**
     * @param filename zip file name
     */
    public static boolean isStickerZipUnpacked(String filename) {
        // Example: a000generic_03_02.zip maps to cache/stickers/generic/03/c. A file whose album
        // part does not fit a letter, three digits and word characters never matches, so this
        // returns false for it.
        Pattern artistCodePattern = Pattern.compile("^([a-z]\\d{3}\\w*)_(\\d{2})_(0[12])\\.zip$");
        Matcher artistCodeMatcher = artistCodePattern.matcher(filename);

        if (artistCodeMatcher.find()) {
            String albumName = artistCodeMatcher.group(1);
            if (filename.contains("generic")) {
                albumName = "generic";
            }
            String artistCode = artistCodeMatcher.group(2);
            String type = "01".equals(artistCodeMatcher.group(3))? "f" : "c";
            File articonZipFileName = new File(SysApplication.getAppContext().getCacheDir() + "/stickers" + File.separator + albumName + File.separator + artistCode + File.separator + type);

            // A folder that exists but is empty counts as not unpacked, so the zip will be
            // unpacked again.
            if (articonZipFileName.exists()) {
                File[] files = articonZipFileName.listFiles();
                if (files != null && files.length > 0) {
                    new StringBuilder("articonZipFileName: ").append(articonZipFileName).append(" already unpack");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param folderArtistName	artistName, e.g., a000generic, b000l00 ..
     * @param artistIndex		Artist code, 2 digits. For icon.
     * @param iconDir			Icon type 
     * @param imgName			Img name for articon.
     */
    private static boolean isExistsArticonImage(String folderArtistName, String artistIndex, String iconDir, String imgName) {
        String root = SysApplication.getAppContext().getCacheDir() + "/stickers/" + folderArtistName + "/" + artistIndex + "/" + iconDir + "/" + imgName;
        boolean isExists = new File(root).exists();
        new StringBuilder("isExistsArticonImage - isExists:").append(isExists).append(", path: ").append(root);
        return isExists;    
    }

    /**
     * 有效貼圖
     * @param sticker null, drawableId, stickerName, http
     */
    public static boolean isValidImageSource(String sticker) {
        // Accepts http and drawable prefixes, or names such as b000l00_07_01_02_2_15.png whose
        // fifth field is 0, 1 or 2; null and "" are rejected.
        if (!TextUtils.isEmpty(sticker)
                && (sticker.startsWith("http") || sticker.startsWith("drawable")
                        || sticker.matches("^[a-z]\\d{3}\\w*_\\d{2}_\\d{2}_\\d{2}_[0-2]_\\d+\\.png$"))) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * @param stickerPath stickerName
     */
    public static String resolveStickerImageUrl(String stickerPath) {
        // Null, empty, http and drawable values are returned unchanged, so null comes back as
        // null.
        if (TextUtils.isEmpty(stickerPath) || stickerPath.startsWith("http") || stickerPath.startsWith("drawable")) {
            return stickerPath;

        } else if (TextUtils.isEmpty(stickerPath)) {
            return "";
        }

        stickerPath = stickerPath.trim();
        String iconFilePath = "";
        Pattern stickerMatchPattern = Pattern.compile("^([a-z]\\d{3}\\w*)_(\\d{2})_\\d{2}_\\d{2}_([0-2])_\\d+\\.png$");
        Matcher stickerMatcher = stickerMatchPattern.matcher(stickerPath);

        if (stickerMatcher.find()) {
            String albumName = stickerMatcher.group(1);
            String artistIndex = stickerMatcher.group(2);
            // Fifth field 2 maps to "c", and 0 or 1 to "f". Example: b000l00_07_01_02_2_15.png
            // looks first in cache/stickers/b000l00/07/c.
            String iconType = "2".equals(stickerMatcher.group(3))? "c" : "f";

            //檢查是否包含有指定folder
            if (albumName.contains("generic")) {
                albumName = "generic";
            }
            boolean isExistsArticonFolderName = new File(SysApplication.getAppContext().getCacheDir() + "/stickers/" + albumName).exists();
            new StringBuilder("isExistsArticonFolder - isExists:").append(isExistsArticonFolderName).append(", albumName: ").append(albumName);
            // If the album folder is missing and the name starts with "a" and is longer than four
            // characters, the first four are dropped, e.g. a000xyz becomes xyz.
            if (!isExistsArticonFolderName) {
                if (albumName.startsWith("a") && albumName.length() > 4) {
                    albumName = albumName.substring(4);
                }
            }

            //檢查是否包含有指定Articon
            boolean isExistsArticonImage = isExistsArticonImage(albumName, artistIndex, iconType, stickerPath);
            // If the file is not in the chosen type folder, the other of f and c is tried once.
            if (!isExistsArticonImage) {
                iconType = "f".equals(iconType)? "c" : "f";
                isExistsArticonImage = isExistsArticonImage(albumName, artistIndex, iconType, stickerPath);
            }

            //有目標Articon
            if (isExistsArticonImage) {
                iconFilePath = "file://" + SysApplication.getAppContext().getCacheDir() + "/stickers/" + albumName + "/" + artistIndex + "/" + iconType + "/" + stickerPath;
            }
        }
        // Returns "" when the name does not match or neither type folder holds the file.
        return iconFilePath;
    }

    /**
     * 排序
     * @param files file array
     * @param list	result
     */
    public static void collectArticonImages(File[] files, List<File> list) {
        // Sorts the caller's array in place by path, then appends matching regular files to list
        // in that order, without clearing list first.
        Arrays.sort(files);
        Pattern stickerMatchPattern = Pattern.compile(articonImageRegex());
        for (File f : files) {
            if (f.isFile()) {
                if (stickerMatchPattern.matcher(f.getName()).find()) {
                    list.add(f);
                }
            }
        }
    }

    /**
     * Accepts only fifth-field values 0 or 2, which is narrower than isValidImageSource, which
     * also accepts 1.
     */
    public static String articonImageRegex(){
        return  "^[a-z]\\d{3}\\w*_\\d{2}_\\d{2}_\\d{2}_[02]_\\d+\\.png$";
    }


    /**
     * Matches the names whose fifth field is 1, which articonImageRegex does not accept.
     */
    public static String articonType1Regex() {
        return "^[a-z]\\d{3}\\w*_\\d{2}_\\d{2}_\\d{2}_1_\\d+\\.png$";
    }
}
