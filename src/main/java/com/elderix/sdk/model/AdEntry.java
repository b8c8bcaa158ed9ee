package com.elderix.sdk.model;

import com.elderix.sdk.contract.RequestOptions;
import com.torrobex.sdk.InternalRequestInfo;

/** A request waiting in a placement group's queue (AdQueue) for an ad to be served. */
public class AdEntry {
    public String id;
    /** Gets onServed/onError when it is a ServeResultCallback. */
    public Object callback;
    public InternalRequestInfo request;
    public RequestOptions options;
    public String placement;
    public int adType;
    public int count;
    /** A stand-by entry (not a user request); AdQueue orders it a day later. */
    public boolean fictitious;
    /** When the request times out. */
    public long deadline;
    /** The queue's sort key. */
    public long timestamp;
}
