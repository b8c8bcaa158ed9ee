package com.elderix.sdk.model;

import com.elderix.sdk.contract.AdEventListener;
import com.torrobex.sdk.InternalRequestInfo;

import java.util.PriorityQueue;
import java.util.TreeMap;

/** The slots FetchScheduler picked for one request, by layer, ready to be downloaded. */
public class FetchRequest {
    public int fetchType;
    public DisplayState state;
    public InternalRequestInfo requestInfo;
    public TreeMap<Integer, PriorityQueue<AdSlot>> holders;
    public AdEventListener listener;
}
