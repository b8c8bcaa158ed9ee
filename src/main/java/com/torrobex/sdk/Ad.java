package com.torrobex.sdk;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Base of the full-screen ads. timeout is the current load's timeout in ms: with 0, callbacks
 * raised on the main thread are delivered at once instead of being posted.
 */
public abstract class Ad {
    protected long timeout = -1;

    protected static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public abstract String getVideoCoverPath(Context context);

    public abstract JSONObject getExtra();

    public abstract String getCampaignId();

    public abstract void setCuePointValue(long value);

    public abstract boolean isValid();
}
