/*
 * Downloads files over HTTP into local paths, feeding entries from a priority-ordered queue to
 * worker tasks on a supplied ExecutorService. Entries wait in pendingQueue, or in standbyQueue
 * while the manager is paused. Each DownloadWorker polls one entry, submits another worker if more
 * remain, and checks cache space. It then skips files already present, resumes partial files with
 * a Range request, follows redirects itself and retries while the entry's priority counter stays
 * above zero. Each polled entry with a listener ends with one callback: onCompleted on success,
 * otherwise onStateChanged with a STATE_ code. A network change seen on failure pauses the whole
 * queue.
 */
package com.elderix.sdk.download;

import android.content.Context;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.layout.CoreSession;
import com.elderix.sdk.tracking.NetworkHelper;
import com.elderix.sdk.util.FileStorage;
import com.elderix.sdk.util.HttpHeaders;
import com.elderix.sdk.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * One instance shares its queues, cache accounting, cached request headers and last seen network
 * type across all the workers it submits.
 */
public final class DownloadManager
{
    // states reported through DownloadListener.onStateChanged
    private static final int STATE_FILENOTFOUND = 1;
    private static final int STATE_FAIL = 2;
    private static final int STATE_NOSPACE = 3;
    private static final int STATE_RETRYOVER = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_CHANGED = 6;
    private static final int STATE_IOERROR = 7;
    private static final int STATE_NETWORK_CHANGED = 8;

    /**
     * A connect timeout of 5 s and a read timeout of 600000 ms (10 minutes) apply to every
     * attempt, including each redirect hop.
     */
    final private int connectTimeout = 5000;
    final private int readTimeout = 600000;
    final private String requestMethod = "GET";

    /**
     * reservedSize is the minimum free space FileStorage must report for the target path before a
     * file under the cache root may be downloaded; maxCacheSize caps usedSize plus the new file's
     * known size.
     */
    public long reservedSize = 0;
    public long maxCacheSize = 0;

    /**
     * Both queues order entries with DownloadEntry.PriorityComparator; workers poll only
     * pendingQueue, and standbyQueue holds entries while the manager is paused.
     */
    private PriorityQueue<DownloadEntry> pendingQueue = null;
    private PriorityQueue<DownloadEntry> standbyQueue = null;

    private boolean        paused        = false;

    ExecutorService executor = null;
    /**
     * Bytes attributed to the cache root: measured from disk at construction and by
     * refreshUsedSize, and increased by each successful cached download; nothing in this class
     * decreases it.
     */
    long usedSize = 0;

    Context context = null;

    /**
     * Network type seen when the latest download began its network phase or when a failure noticed
     * a change; failures compare against it to choose between STATE_IOERROR and
     * STATE_NETWORK_CHANGED.
     */
    int networkType = 0;

    /**
     * Fetched from requestConfig by the first worker that needs them and reused for every later
     * request.
     */
    Map<String, String> headers = null;
    CoreSession requestConfig = null;

    /**
     * Head of the queue after the latest enqueueAll; cancelAllExceptCurrent spares entries with
     * its asset id and type, and cancelAll clears it.
     */
    private DownloadEntry currentEntry = null;

    /**
     * Packs its settings into one int by shifting each to its offset and adding: cacheable sets
     * bit 23, priority starts at bit 17, layer at 14, typeMask at 3 and sizeMask at bit 0.
     */
    public static final class DownloadFlags
    {
        private static int flagBit = (0x1 << 23);
        private static int shiftPriority = 17;
        private static int shiftLayer = 14;
        private static int shiftNetwork = 9;
        private static int shiftType = 3;

        public static final DownloadFlags DEFAULT_FLAGS = new DownloadFlags(
                true, // cacheable
                63, // priority
                15, // layer
                15, // network
                63, // type
                7 // size
        );

        private boolean cacheable = false;
        private int priority = 0x0;
        private int layer = 0x0;
        private int networkMask = 0x0;
        private int typeMask = 0x0;
        private int sizeMask = 0x0;

        int packedValue = 0x0;

        public DownloadFlags(boolean cacheable
                , int priority
                , int layer
                , int networkMask
                , int typeMask
                , int sizeMask
        )
        {
            this.cacheable = cacheable;
            this.priority = priority;
            this.layer = layer;
            this.networkMask = networkMask;
            this.typeMask = typeMask;
            this.sizeMask = sizeMask;

            // With DEFAULT_FLAGS this sums 8388608 + (63 << 17 = 8257536) + (15 << 14 = 245760) +
            // (63 << 3 = 504) + 7 = 16892415.
            packedValue =
                    (this.cacheable ? flagBit : 0x0)
                            + (this.priority << shiftPriority)
                            + (this.layer << shiftLayer)
                            + (this.typeMask << shiftType)
                            + this.sizeMask
            ;
        }
    }

    /**
     * The starting usedSize is the cache root's current folder size, so files already on disk
     * count against maxCacheSize from the first download.
     */
    public DownloadManager(Context context
            , long reservedSize
            , long maxCacheSize
            , CoreSession requestConfig
            , ExecutorService executor)
    {
        this.context = context;
        pendingQueue = new PriorityQueue<DownloadEntry>(10, new DownloadEntry.PriorityComparator());
        standbyQueue = new PriorityQueue<DownloadEntry>(10, new DownloadEntry.PriorityComparator());

        this.executor = executor;
        this.usedSize = FileStorage.getFolderSize(FileStorage.getInstance(this.context).rootDir);

        this.reservedSize = reservedSize;
        this.maxCacheSize = maxCacheSize;

        this.requestConfig = requestConfig;
    }

    /**
     * Re-measures the cache root from disk, resyncing usedSize, since workers only ever add to it.
     */
    public final synchronized void refreshUsedSize()
    {

        this.usedSize = FileStorage.getFolderSize(FileStorage.getInstance(this.context).rootDir);
    }

    /**
     * Called by workers; returns null when the pending queue is empty, which ends that worker at
     * once.
     */
    final synchronized DownloadEntry pollPending()
    {
        return pendingQueue.poll();
    }

    public final boolean hasPending()
    {
        synchronized (this)
        {
            return !pendingQueue.isEmpty();
        }
    }

    /**
     * While paused the entry waits in standbyQueue and no worker is submitted; otherwise one
     * worker is submitted per call, and it takes whichever pending entry ranks first, not
     * necessarily this one.
     */
    public final synchronized void enqueue(DownloadEntry entry)
    {
        if (paused)
            standbyQueue.add(entry);
        else
        {
            pendingQueue.add(entry);
            executor.execute(new DownloadWorker());
        }
    }

    public final void enqueueAll(PriorityQueue<DownloadEntry> entrys)
    {
        synchronized (this)
        {
            PriorityQueue<DownloadEntry> queue = ( paused ? standbyQueue : pendingQueue );
            // removeAll then addAll drops queued entries equal to incoming ones before adding, so
            // an entry passed again is held once and is re-sorted by its current priority.
            queue.removeAll(entrys);
            queue.addAll(entrys);
            // The top-ranked entry of the merged queue, which may be one queued earlier rather
            // than one of the new entries.
            currentEntry = queue.peek();

            // The do-while(false) block lets the log dump be skipped with break when development
            // logging is off.
            do
            {
                if (SdkConfig.developEnabled == false)
                    break;

                // Polling a copy logs entries in priority order, which iterating a PriorityQueue
                // directly does not guarantee, and leaves the real queue untouched.
                PriorityQueue<DownloadEntry> entrysIterator = new PriorityQueue<DownloadEntry>(queue);
                DownloadEntry iterator = null;
                while (entrysIterator.isEmpty() == false)
                {
                    iterator = entrysIterator.poll();
                    Logger.debug("    [" + iterator.type + "][" + iterator.getLength() + "] layer["+ iterator.asset.getLayer() + "] in Prefetch");
                }
                Logger.debug("==================================== in Prefetch");
            }
            while (false);

            // A worker is submitted even when paused; since pauseQueue empties pendingQueue and
            // paused enqueues go to standby, that worker then polls null and exits.
            executor.execute(new DownloadWorker());
        }
    }


    public final Set<String> getQueuedAssetIds()
    {
        synchronized (this)
        {
            PriorityQueue<DownloadEntry> queue = ( paused ? standbyQueue : pendingQueue );
            // toArray takes a snapshot under the lock; entries sharing an asset id collapse into
            // one set element.
            Object[] entrys = queue.toArray();

            Set<String> didEntrys = new HashSet<String>();
            for ( Object d : entrys )
                didEntrys.add( ((DownloadEntry)d).assetId );

            return didEntrys;
        }
    }

    /**
     * Moves every pending entry to standbyQueue so workers find nothing to poll; an entry a worker
     * already holds keeps downloading. A second call while paused does nothing.
     */
    public final void pauseQueue()
    {
        synchronized (this)
        {
            if (paused)
                return;

            paused = true;
            while (pendingQueue.isEmpty() == false)
                standbyQueue.add(pendingQueue.poll());
        }
    }

    /**
     * Moves standby entries back to pendingQueue but submits no worker itself; workers come from
     * enqueue, enqueueAll, or a running worker that sees more pending.
     */
    public final void resumeQueue()
    {
        synchronized (this)
        {
            if (paused == false)
                return;

            paused = false;
            while (standbyQueue.isEmpty() == false)
                pendingQueue.add(standbyQueue.poll());
        }
    }

    /**
     * An exception from cancelEntries, including one thrown by a listener, is logged and stops the
     * sweep, so entries after the failing one stay queued.
     */
    public final synchronized void cancelAllExceptCurrent()
    {
        try
        {
            cancelEntries(standbyQueue);
            cancelEntries(pendingQueue);
        }
        catch (Exception e)
        {
            Logger.error(e);
        }
    }

    private void cancelEntries(Collection<DownloadEntry> entrys)
    {
        Iterator<DownloadEntry> iterator = entrys.iterator();

        // An entry is kept only when currentEntry is set and both its asset id and type match;
        // with no currentEntry every entry is stopped.
        String currentAssetId = (null != currentEntry ? currentEntry.assetId : null);
        String currentType = (null != currentEntry ? currentEntry.type : null);

        while (iterator.hasNext())
        {
            DownloadEntry entry = iterator.next();

            boolean needKeep = (true
                    && (null != currentAssetId)
                    && currentAssetId.equals(entry.assetId)
                    && currentType.equals(entry.type)
            );

            if (needKeep)
            {
                if (SdkConfig.developEnabled)
                    Logger.debug("    [" + entry.type + "][" + entry.getLength() + "] keep Prefetch");
                continue;
            }

            notifyStopped(entry);
            // Removing through the iterator allows deletion while walking the queue; removing
            // through the queue here would make the next iterator step throw
            // ConcurrentModificationException.
            iterator.remove();
        }
    }

    /**
     * Notifies and empties standby first, then pending; entries already taken by a worker are in
     * neither queue and get no STATE_STOPPED here.
     */
    public final void cancelAll()
    {
        synchronized (this)
        {
            while (standbyQueue.isEmpty() == false)
                notifyStopped(standbyQueue.poll());
            while (pendingQueue.isEmpty() == false)
                notifyStopped(pendingQueue.poll());

            currentEntry = null;
        }
    }

    /**
     * Reports STATE_STOPPED with zero cost bytes; entries without a listener are dropped silently.
     */
    private static void notifyStopped(DownloadEntry entry)
    {
        if (entry.source != null)
            entry.source.onStateChanged(entry, STATE_STOPPED, 0l);
    }

    // the file exists and, when an Etag is known, its content still matches it; without an Etag
    // it must not be shorter than a known size
    private static boolean isDownloaded(DownloadEntry entry)
    {
        // Example: with no etag, totalBytes 5000 and a 4096-byte file give false; totalBytes -1
        // accepts any existing file, even an empty one.
        if (entry != null && entry.path != null)
        {
            String path = entry.path;
            String etag = entry.etag;
            if ((new File(path)).exists() && (etag == null ? (entry.totalBytes == -1 || (new File(path)).length() >= entry.totalBytes) : etag.equals(FileStorage.getEtag(path))))
                return true;
        }
        return false;
    }

    /**
     * For each entry a worker polls, onPrepare is called first, then one of onCompleted or
     * onStateChanged from the worker's finally block.
     */
    public interface DownloadListener
    {
        boolean onPrepare(DownloadEntry entry);

        void onCompleted(DownloadEntry entry, long costBytes);

        void onStateChanged( DownloadEntry entry, int toStatus, long costBytes );
    }

    /**
     * Each run handles at most one entry; a worker that polls an entry and sees more pending
     * submits one more worker first, so how many run at once depends on the supplied executor.
     */
    final class DownloadWorker implements Runnable
    {
        /**
         * Each close sits in its own try so a failure in one still lets the others run; every
         * Throwable is swallowed.
         */
        private void closeQuietly( InputStream is, RandomAccessFile raf, HttpURLConnection connection )
        {
            try { if ( is != null ) is.close(); }catch (Throwable e){ }
            try { if ( raf != null ) raf.close(); }catch (Throwable e){ }
            try { if ( connection != null ) connection.disconnect(); }catch (Throwable e){ }
        }

        @Override
        public final void run()
        {
            // -1 means success and selects onCompleted in the finally block; any other value is
            // passed to onStateChanged.
            int downloadState = -1;
            long costBytes = 0;

            DownloadEntry entry = pollPending();
            if (entry == null)
                return;
            // Chaining here keeps the queue draining without a separate dispatcher loop.
            if (hasPending())
                executor.execute(new DownloadWorker());

            DownloadListener listener = entry.source;

            if (listener != null)
                listener.onPrepare(entry);

            byte buf[] = new byte[1024 * 8];
            // sumBytes stays -1 when the size is unknown, which disables the Range header and
            // forces the start offset to 0.
            long sumBytes = -1;

            if (entry.totalBytes != -1)
                sumBytes = entry.totalBytes;

            try
            {
                // The space limits apply only when the target path contains the cache root string;
                // other paths skip both checks.
                boolean isCachedFile = entry.path.contains(FileStorage.getInstance(context).rootDir);

                // Returns inside the try still reach finally, so the listener receives
                // STATE_NOSPACE.
                if (true
                        && isCachedFile
                        && FileStorage.getAvailableSpace(entry.path) < reservedSize
                )
                {
                    Logger.debug("no space for download creative (preserved size)");
                    downloadState = STATE_NOSPACE;
                    return;
                }

                // Example: usedSize 90 MB, totalBytes 20 MB and maxCacheSize 100 MB give 110 MB >
                // 100 MB, so STATE_NOSPACE; with totalBytes -1 the sum is usedSize - 1.
                if (true
                        && isCachedFile
                        && ((usedSize + entry.totalBytes) > maxCacheSize)
                )
                {
                    Logger.debug("no space for download creative (used size)");
                    downloadState = STATE_NOSPACE;
                    return;
                }

                //(1) 若檔案已存在檔案系統，且 Etag 相同，代表已下載且未被更動過，因此就直接 Completed
                if (isDownloaded(entry))
                {
                    // downloadState stays -1, so a file already present is reported through
                    // onCompleted with zero cost bytes.
                    closeQuietly( null, null, null );
                    return;
                }

                //(2) Set StartOffset
                File tmp = new File(entry.path);

                // Resumes from the file's length only when it is strictly shorter than the known
                // size; with totalBytes -1 the test is never true. createNewFile leaves an
                // existing file as it is, and writing then starts at offset 0.
                if (tmp.exists() && tmp.length() < entry.totalBytes)
                    entry.downloadedBytes = tmp.length();
                else
                {
                    tmp.createNewFile();
                    entry.downloadedBytes = 0;
                }

                // Reached when the start offset already equals the known size; an etag that no
                // longer matches the file restarts from an empty file, otherwise the entry counts
                // as complete.
                if (entry.downloadedBytes == sumBytes)
                {
                    //(3) this file is downloaded part at last time, but the Etag is the different, so we need to reDownload
                    if (null != entry.etag && !entry.etag.equals(FileStorage.getEtag(entry.path)))
                    {
                        //reset
                        tmp.delete();
                        tmp.createNewFile();
                        entry.downloadedBytes = 0;
                    }
                    else
                    {
                        closeQuietly( null, null, null );
                        return;
                    }
                }

                HttpURLConnection connection = null;

                // Recorded before the first attempt so a later failure can tell whether the
                // network changed during this download.
                networkType = NetworkHelper.getNetworkType(context);
                URL url = new URL(entry.url);
                RandomAccessFile out = null;
                InputStream in = null;
                // entry.priority doubles as the attempt budget: each pass spends one, so an entry
                // with priority 3 gets at most three attempts before STATE_RETRYOVER.
                while( entry.priority > 0 )
                {
                    try
                    {
                        Logger.debug("%s", entry.url);
                        entry.priority--;
                        connection = (HttpURLConnection)url.openConnection();
                        connection.setConnectTimeout(connectTimeout);
                        connection.setReadTimeout(readTimeout);
                        connection.setRequestMethod(requestMethod);

                        if (null == headers)
                            headers = requestConfig.getRequestHeaders();
                        HttpHeaders.applyHeaders(headers, connection);
                        // The loop handles redirects itself, so each hop gets the same headers and
                        // Range request.
                        connection.setInstanceFollowRedirects(false);

                        // Example: 4096 bytes on disk and a known size of 10000 send Range:
                        // bytes=4096-9999.
                        if (sumBytes != -1)
                            connection.setRequestProperty("Range", String.format("bytes=%d-%d", entry.downloadedBytes, sumBytes - 1));

                        connection.connect();

                        int HTTP_RESPONSE = connection.getResponseCode();

                        if (HTTP_RESPONSE / 100 == 3)
                        {
                            // A null location ends the entry with STATE_FAIL; otherwise the next
                            // pass requests the new URL.
                            String location = HttpHeaders.getRedirectUrl(connection, url.toString());
                            if (location == null)
                            {
                                downloadState = STATE_FAIL;
                                closeQuietly( in, out, connection );
                                return;
                            }
                            url = new URL(location);
                            closeQuietly( in, out, connection );
                            // a redirect does not use up a retry
                            entry.priority += 1;
                            continue;
                        }

                        switch(HTTP_RESPONSE)
                        {
                            case HttpURLConnection.HTTP_OK:
                            case HttpURLConnection.HTTP_PARTIAL:
                                //ok
                                long total = connection.getContentLength();
                                // A 206 Content-Length covers only the requested range, so the
                                // offset is added back: offset 4096 plus 5904 gives 10000. A
                                // length of -1 leaves totalBytes as it was.
                                if (total != -1 && HTTP_RESPONSE == HttpURLConnection.HTTP_PARTIAL)
                                    total += entry.downloadedBytes;
                                if (total != -1)
                                {
                                    if (entry.totalBytes != total)
                                        entry.totalBytes = total;
                                }

                                {
                                    boolean isNeedRetry = false;

                                    // rwd mode writes each update of the file content
                                    // synchronously to the device; seeking to the offset places
                                    // new bytes after those already on disk.
                                    out = new RandomAccessFile(tmp, "rwd");
                                    out.seek(entry.downloadedBytes);

                                    in = connection.getInputStream();
                                    int size;

                                    while( (size = in.read(buf)) != -1 )
                                    {
                                        out.write(buf, 0, size);

                                        entry.downloadedBytes += size;
                                        costBytes += size;

                                        // entry.paused is checked after every 8 KB chunk, so a
                                        // stop request ends the transfer with a partial file,
                                        // which the checks below may then discard.
                                        if (entry.paused)
                                        {
                                            Logger.info("Download task cancel [%s]", entry.getFileName());
                                            break;
                                        }
                                    }

                                    //if Etag has changed at the mid-download time, the file is dropped
                                    isNeedRetry = true
                                            && (entry.etag != null)
                                            && !entry.etag.equals(FileStorage.getEtag(entry.path))
                                    ;

                                    // Without an etag, a known total that differs from the bytes
                                    // counted also marks the file as changed: total 10000 with
                                    // 8192 received, as after a stop, gives STATE_CHANGED.
                                    if ( !isNeedRetry )
                                    {
                                        isNeedRetry = true
                                                && (entry.etag == null)
                                                && (total != -1)
                                                && (total != entry.downloadedBytes)
                                        ;
                                    }

                                    // A changed result does not loop again; it ends the entry with
                                    // STATE_CHANGED and the file is deleted below.
                                    boolean isChanged = isNeedRetry;

                                    downloadState = (isChanged ? STATE_CHANGED : -1);

                                    closeQuietly( in, out, connection );

                                    if (isChanged == false)
                                    {
                                        // Only files under the cache root count toward usedSize,
                                        // which is updated under the manager's lock because
                                        // several workers add to it.
                                        if ( entry.path.contains( FileStorage.getInstance(context).rootDir ) )
                                        {
                                            synchronized (DownloadManager.this)
                                            {
                                                usedSize += entry.totalBytes;
                                            }
                                        }
                                        Logger.info("Download task success [%s]", entry.getFileName());
                                    }

                                    do
                                    {
                                        if ( isChanged == false )
                                            break;

                                        (new File(entry.path)).delete();
                                    }
                                    while ( false );
                                }

                                // Any 200 or 206 ends the entry after one transfer, whatever its
                                // outcome.
                                return;
                        }

                        // Any other status closes the connection and falls through to the next
                        // pass, spending one attempt.
                        closeQuietly( in, out, connection );
                    }
                    catch (FileNotFoundException e)
                    {
                        // FileNotFoundException and MalformedURLException are IOException
                        // subclasses, so their clauses must come before the IOException one;
                        // neither is retried. The first can come from RandomAccessFile when the
                        // path cannot be opened, the second from a malformed redirect location.
                        Logger.error(e);
                        downloadState = STATE_FILENOTFOUND;
                        closeQuietly( in, out, connection );
                        return;
                    }
                    catch (MalformedURLException e)
                    {
                        Logger.error(e);
                        downloadState = STATE_FAIL;
                        closeQuietly( in, out, connection );
                        return;
                    }
                    catch (IOException e)
                    {
                        // I/O failures end the entry without a retry; the local networkType
                        // shadows the field, which is why the field is reached through
                        // DownloadManager.this.
                        Logger.error(e);
                        int networkType = NetworkHelper.getNetworkType(context);
                        Logger.info( "Download Failed - network type: %s", NetworkHelper.getNetworkName(networkType) );
                        if ( DownloadManager.this.networkType != networkType )
                        {
                            Logger.info(
                                    "Download Failed [network change: %s --> %s]",
                                    NetworkHelper.getNetworkName(DownloadManager.this.networkType),
                                    NetworkHelper.getNetworkName(networkType)
                            );
                            // A changed network pauses the whole queue, moving every pending entry
                            // to standby, and records the new type so later failures compare
                            // against it.
                            pauseQueue();
                            DownloadManager.this.networkType = networkType;
                            downloadState = STATE_NETWORK_CHANGED;
                        }
                        else
                            downloadState = STATE_IOERROR;

                        closeQuietly( in, out, connection );
                        return;
                    }
                    catch (Throwable e)
                    {
                        Logger.error(e);
                        closeQuietly( in, out, connection );

                        // Any other failure first checks whether a file matching the known etag is
                        // already on disk, and if so reports success.
                        if ( null != entry.etag && isDownloaded(entry) )
                        {
                            Logger.debug("[%s] error but has download ok", entry.getFileName());
                            downloadState = -1;
                            return;
                        }

                        // Otherwise the partial file is discarded and the offset reset, so a
                        // further attempt requests from byte 0 to the known end.
                        tmp.delete();
                        entry.downloadedBytes = 0;
                        Logger.info("Download", "Failed download - task file path: %s", tmp.getPath());

                        int networkType = NetworkHelper.getNetworkType(context);
                        Logger.info( "Download Failed - network type: %s", NetworkHelper.getNetworkName(networkType) );
                        // same network: try again
                        if ( DownloadManager.this.networkType == networkType )
                            continue;

                        Logger.info(
                                "Download Failed [network change: %s --> %s]",
                                NetworkHelper.getNetworkName(DownloadManager.this.networkType),
                                NetworkHelper.getNetworkName(networkType)
                        );
                        pauseQueue();
                        downloadState = STATE_NETWORK_CHANGED;
                        DownloadManager.this.networkType = networkType;
                        return;
                    }
                }

                // Reached only when the loop ends with the attempt budget spent, including when
                // priority was already zero or less at the start.
                downloadState = STATE_RETRYOVER;
            }
            catch (Throwable error)
            {
                // Failures before the loop, such as createNewFile or the URL constructor throwing,
                // are also reported as STATE_RETRYOVER.
                Logger.error(error);
                downloadState = STATE_RETRYOVER;
            }
            finally
            {
                // Runs for every outcome once an entry was polled, including each early return
                // above.
                if (listener != null)
                {
                    if (downloadState == -1)
                        listener.onCompleted(entry, costBytes);
                    else
                        listener.onStateChanged(entry, downloadState, costBytes);
                }
            }
        }
    }
}
