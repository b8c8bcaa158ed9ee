/*
 * Keeps one process-wide LRU cache of bitmaps decoded from files under the FileStorage root
 * directory and returns them as Drawables. getDrawable serves a cached bitmap that is not
 * recycled. Otherwise it decodes cacheDir plus key, detects a nine-patch chunk, wraps the bitmap
 * in a NinePatchDrawable or BitmapDrawable and caches it. Capacity is one eighth of the VM's
 * maximum memory, counted in bytes.
 */
package com.elderix.sdk.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.LruCache;

import com.elderix.sdk.util.FileStorage;

public final class BitmapCache {

    /**
     * Created lazily without synchronization; the first caller's context fixes cacheDir.
     */
    private static BitmapCache instance;
    private String cacheDir = null;
    private LruCache<String, CachedBitmap> cache = null;

    private BitmapCache(Context context) {
        cacheDir = FileStorage.getInstance(context).rootDir;
        long maxMemory = Runtime.getRuntime().maxMemory();
        // For example, a 256 MB maximum memory gives a cache of about 32 MB.
        int maxSize = (int) (maxMemory / 8);
        cache = new LruCache<String, CachedBitmap>(maxSize) {
            @Override
            protected final int sizeOf(String key, CachedBitmap bitmap) {
                // Entry cost is the pixel bytes (row bytes times height) plus 4; a bitmap of 100
                // rows at 400 row bytes costs 40004.
                return bitmap.bitmap.getRowBytes() * bitmap.bitmap.getHeight() + 4;
            }
        };
    }

    public static BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context);
        }

        return instance;
    }

    public final Drawable getDrawable(String key) {
        Drawable drawable = null;
        CachedBitmap cachedBitmap = cache.get(key);
        // A recycled bitmap can't be drawn, so it falls through to a fresh decode.
        if (cachedBitmap != null && !cachedBitmap.bitmap.isRecycled()) {
            if (cachedBitmap.ninePatch) {
                drawable = new NinePatchDrawable(cachedBitmap.bitmap, cachedBitmap.bitmap.getNinePatchChunk(), new Rect(), null);
            } else {
                drawable = new BitmapDrawable(cachedBitmap.bitmap);
            }
        } else {
            // On API 10 and below the stale bitmap is recycled explicitly
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && cache.get(key) != null) {
                cache.get(key).bitmap.recycle();

            }

            // The stale or absent entry is dropped before decoding, so a recycled bitmap never
            // stays cached.
            cache.remove(key);
            try {
                // key is appended to cacheDir with no separator added.
                Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + key);
                // decodeFile returns null when the file can't be decoded, so this call throws, the
                // catch swallows it and the method returns null; an OutOfMemoryError also yields
                // null.
                boolean isNinePatch = NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk());
                if (isNinePatch) {
                    drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
                } else {
                    drawable = new BitmapDrawable(bitmap);
                }
                cache.put(key, new CachedBitmap(isNinePatch, bitmap));
            } catch (Exception e) {
                // Fail to Decode
            } catch (OutOfMemoryError e) {
            }
        }

        return drawable;
    }

    /**
     * Pairs a bitmap with its nine-patch flag so that cache hits skip the chunk check.
     */
    final class CachedBitmap {
        public boolean ninePatch;
        public Bitmap bitmap;

        public CachedBitmap(boolean ninePatch, Bitmap bitmap) {
            this.ninePatch = ninePatch;
            this.bitmap = bitmap;
        }
    }
}
