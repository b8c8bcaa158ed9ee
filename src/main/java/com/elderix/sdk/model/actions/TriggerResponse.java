/*
 * Holds the parsed fields of one trigger response and keeps its whole JSON, which execute reads
 * for tracking URLs and writeToParcel writes as a string. init must be given the JSON before the
 * getters or execute return anything but defaults. On the receiving side CREATOR passes that
 * string back to TriggerResponseFactory, so a parcelled response is rebuilt from its JSON rather
 * than field by field.
 */
package com.elderix.sdk.model.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderix.sdk.triggerresponse.ResponseContext;
import com.elderix.sdk.triggerresponse.TrackingMacroProcessor;
import com.elderix.sdk.triggerresponse.TriggerResponseFactory;
import com.torrobex.sdk.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an ad event triggers ({"action", "url", "data", "open_external", "return", "tracking_urls",
 * "callback_body"}). It travels in a Bundle as its JSON; TriggerResponseFactory rebuilds it.
 */
public abstract class TriggerResponse implements Parcelable {

    protected JSONObject json = new JSONObject();
    protected String url = null;
    protected String data = null;
    protected boolean openExternal = false;
    protected boolean handled = false;

    public boolean init(JSONObject jo) {
        json = jo;
        url = jo.optString("url", null);
        data = jo.optString("data", null);
        openExternal = jo.optBoolean("open_external", false);
        // The JSON key "return" is what sets handled.
        handled = jo.optBoolean("return", false);
        return true;
    }

    /** Sends the response's tracking URLs, if any. */
    public void execute(ResponseContext context) {
        JSONArray urls = json.optJSONArray("tracking_urls");
        if (urls == null || urls.length() == 0) return;
        String[] list = new String[urls.length()];
        // optString turns a null or non-string entry into an empty string or its text form, so
        // list always has the array's length.
        for (int i = 0; i < list.length; i++) list[i] = urls.optString(i);
        TrackingMacroProcessor.sendTrackingUrls(context, list, json.optJSONArray("callback_body"));
    }

    public String getUrl() { return url; }

    public String getData() { return data; }

    public boolean isHandled() { return handled; }

    public boolean isOpenExternal() { return openExternal; }

    /** Opens url in the browser (external) or in the SDK's WebViewActivity. */
    public static void openUrl(boolean external, Context context, int maxRetries, String url, ResponseContext source) {
        // A null url opens nothing.
        if (url == null) return;
        Intent intent = external ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(context, WebViewActivity.class).putExtra("mUrlPath", url);
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
        // requires it to start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeString(json.toString()); }

    public static final Creator<TriggerResponse> CREATOR = new Creator<TriggerResponse>() {
        @Override
        public TriggerResponse createFromParcel(Parcel in) {
            try {
                // Any parse or factory error gives null, so a bad string does not throw out of
                // unparcelling.
                return TriggerResponseFactory.create(new JSONObject(in.readString()));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public TriggerResponse[] newArray(int size) { return new TriggerResponse[size]; }
    };
}
