// Stand-in for the Branch deep-link and attribution SDK (not available here): sends nothing and
// never has referral data; each session start answers on the main thread with an empty object and
// an error.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static void enableTestMode() {
    }

    public static void enableLogging() {
    }

    public Branch setRequestMetadata(String key, String value) {
        return this;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onInitFinished(new JSONObject(), new BranchError("Branch can't be reached here")));
        return true;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
