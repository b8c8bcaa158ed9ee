/*
 * Holds the mutable state of one download (source url, local path, byte counts, flags and the ad
 * model it serves) and supplies a comparator that orders entries for processing. Equality and
 * hashing are based on assetId and url, and the file name is derived lazily from the url and then
 * cached.
 */
package com.elderix.sdk.download;

import com.elderix.sdk.model.AdModel;

import java.io.File;
import java.util.Comparator;

public final class DownloadEntry {
   public DownloadManager.DownloadFlags status = null;
   public int priority = 3;
   public String path = null;
   public String url = null;
   public long totalBytes = -1L;
   public long downloadedBytes = 0L;
   public boolean paused = false;
   public boolean prefetch = false;
   public long timestamp = 0L;
   public String assetId = null;
   public String etag = null;
   public DownloadManager.DownloadListener source = null;
   public AdModel asset = null;
   public String type = null;
   private String fileName = null;

   /**
    * Uses the asset's preferred length unless that is -1, in which case it falls back to the
    * asset's plain length; with no asset the result is 0.
    */
   public final int getLength() {
      return this.asset != null?(this.asset.getPreferredLength() != -1?this.asset.getPreferredLength():this.asset.getLength()):0;
   }

   /**
    * A null status counts as 0, so unflagged entries rank lowest in the comparator's status step.
    */
   public final int getStatus() {
      return this.status != null?this.status.packedValue:0;
   }

   public final File getFile() {
      return this.path != null?new File(this.path):null;
   }

   public final String getFileName() {
      if(this.url != null && this.fileName == null) {
         String[] segments = this.url.split("/");
         this.fileName = segments[segments.length - 1];
      }

      return this.fileName;
   }

   /**
    * Returns false unless this entry's assetId, url and type are all non-null. When they are, it
    * compares only assetId and url.
    */
   @Override
   public final boolean equals(Object other) {
      return other != null  && other instanceof DownloadEntry && this.assetId != null && this.url != null && this.type != null ?this.assetId.equals(((DownloadEntry)other).assetId) && this.url.equals(((DownloadEntry)other).url):false;
   }

   @Override
   public final int hashCode() {
      return 31 * (this.assetId != null?this.assetId.hashCode():0) + (this.url != null?this.url.hashCode():0);
   }

   public static final class PriorityComparator implements Comparator<DownloadEntry> {
      // Non-prefetch entries first, then higher status, then older timestamp
      @Override
      public final int compare(DownloadEntry first, DownloadEntry second) {
         // Because the status step uses second minus first, a status of 4 against 2 gives -2, so
         // the entry with status 4 sorts ahead.
         return first.prefetch && !second.prefetch?1:(!first.prefetch && second.prefetch?-1:(first.getStatus() != second.getStatus()?second.getStatus() - first.getStatus():(first.timestamp < second.timestamp?-1:(first.timestamp == second.timestamp?0:1))));
      }
   }
}
