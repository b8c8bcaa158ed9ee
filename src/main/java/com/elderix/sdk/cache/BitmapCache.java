/*
 * Decodes image files off the caller's thread and keeps the results in a byte-weighted LRU memory
 * cache keyed by each request's key. load answers a cache hit at once on the calling thread. On a
 * miss it queues the request and hands a BitmapLoader to a single-thread executor, which drains
 * the queue in order and reports each result through the request's callbacks on that executor's
 * thread. load, cancel, resize and the loader's cache insert all lock the same BitmapCache
 * monitor. The set of already-reported missing ids is static, so every instance shares it until
 * clearPending is called.
 */
package com.elderix.sdk.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BitmapCache {

    public interface BitmapRequest {
        String getPath();
        String getKey();
        void onLoaded(Bitmap bitmap);
        void onStart();
        void onMissing(String fileName);
    }

    /**
     * Set.add returns false for an id already present, and that is what stops repeat onMissing
     * calls for the same id.
     */
    private static Set<Integer> pendingIds = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Each loader polls until the queue is empty and then returns, so a loader submitted while an
     * earlier one is still draining often finds nothing left and ends at once.
     */
    final class BitmapLoader implements Runnable {

        BitmapLoader() { }

        @Override
        public final void run() {
            while(true) {

                Bitmap bitmap = null;
                try {
                    BitmapRequest request = queue.poll();

                    if (request != null) {

                        String key = request.getKey();
                        // The cache is checked again because an earlier request with the same key
                        // may have been decoded after this one was queued.
                        bitmap = getCached(key);

                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(request.getPath());
                            if (bitmap != null) {
                                synchronized (BitmapCache.this) {
                                    memoryCache.put(key, bitmap);
                                }
                            }
                        }

                        if (bitmap != null) {
                            request.onLoaded(bitmap);
                        } else {
                            File file = new File(request.getPath());

                            if (!file.exists() || !file.isFile()) {
                                // The id is the key's text before the first underscore, so key
                                // "42_thumb" gives 42. A non-numeric prefix throws
                                // NumberFormatException, which is caught below, and the request is
                                // dropped without a callback. A file that exists but fails to
                                // decode gets no callback either.
                                int id = Integer.parseInt(key.split("_")[0]);
                                if (pendingIds.add(id)) {
                                    request.onMissing(file.getName());
                                }
                            }
                        }

                    } else {
                        break;
                    }
                } catch (OutOfMemoryError e) {
                    // skip this request and go on with the queue
                } catch (Exception e) {
                    // skip this request and go on with the queue
                }
            }
        }

    }

    private ConcurrentLinkedQueue<BitmapRequest> queue;
    public LruCache<String,Bitmap> memoryCache;
    private ExecutorService executor;

    public BitmapCache(int maxSize) {
        this.queue = new ConcurrentLinkedQueue<>();
        this.memoryCache = null;
        this.executor = null;
        // Integer.MIN_VALUE asks for the default of one eighth of the maximum heap, clamped to int
        // range; a 256 MB heap gives 33554432.
        if (maxSize==Integer.MIN_VALUE) {
            // default = 1/8 heap
            long size = Runtime.getRuntime().maxMemory()/8;
            if (size>Integer.MAX_VALUE) {
                maxSize = Integer.MAX_VALUE;
            } else {
                maxSize = (int)size;
            }
        }
        this.memoryCache = new LruCache<String,Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String k, Bitmap b) {
                // Entries are weighed in bytes, so maxSize is a byte budget; a 1080x1920 ARGB_8888
                // bitmap has 4320 row bytes and weighs 8294400.
                return b.getRowBytes()*b.getHeight();
            }
        };
        this.executor = Executors.newSingleThreadExecutor();
    }

    public synchronized final void resize(int maxSize) {
        if (maxSize==Integer.MIN_VALUE) {
            // default = 1/8 heap
            long size = Runtime.getRuntime().maxMemory()/8;
            if (size>Integer.MAX_VALUE) {
                maxSize = Integer.MAX_VALUE;
            } else {
                maxSize = (int)size;
            }
        }
        // Existing entries are dropped rather than carried into the new cache, so every key misses
        // after a resize until it is decoded again.
        memoryCache.trimToSize(0);
        memoryCache.evictAll();
        memoryCache = new LruCache<String,Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String k, Bitmap b) {
                return b.getRowBytes()*b.getHeight();
            }
        };
    }

    public static void clearPending() {
        pendingIds.clear();
    }

    private Bitmap getCached(String key) {
        Bitmap bitmap = memoryCache.get(key);
        // A recycled bitmap counts as a miss, so the loader decodes the file again and put
        // replaces the stale entry.
        if (bitmap==null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap;
    }

    public synchronized final void load(BitmapRequest request) {
        Bitmap bitmap = getCached(request.getKey());
        if (bitmap!=null) {
            request.onLoaded(bitmap);
        } else {
            request.onStart();
            queue.add(request);
            executor.execute(new BitmapLoader());
        }
    }

    public synchronized final void cancel(BitmapRequest request) {
        // This only removes a request still waiting in the queue; one the loader has already
        // polled still gets its callbacks.
        queue.remove(request);
    }
}
