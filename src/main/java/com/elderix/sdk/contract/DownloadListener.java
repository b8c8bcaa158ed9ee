package com.elderix.sdk.contract;

import com.elderix.sdk.download.DownloadEntry;

/** Told when a download ended: the entry, the bytes it took and the result (-1 success, else the reason). */
public interface DownloadListener {
    void onDownloadTraffic(DownloadEntry entry, long size, int result);
}
