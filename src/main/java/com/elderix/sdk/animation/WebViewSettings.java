/*
 * Sets up and tears down the WebViews that show ad content. Two static helpers apply
 * API-level-gated settings: one for script, storage and viewport, the other for file and content
 * access. Instance methods run resume, pause and destroy either directly or, when the version flag
 * is false, through reflective no-argument calls. destroyView hides the view, destroys it through
 * dispatchLifecycle and then notifies the callback.
 */
package com.elderix.sdk.animation;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewSettings {
    /**
     * Computed once per instance; decides between direct lifecycle calls and reflection.
     */
    private boolean isHoneycombOrLater = (Build.VERSION.SDK_INT >= 11);

    @SuppressLint({"SetJavaScriptEnabled"})
    public static void applyDefaultSettings(WebSettings paramWebSettings) {
        paramWebSettings.setJavaScriptEnabled(true);
        paramWebSettings.setDomStorageEnabled(true);
        paramWebSettings.setDatabaseEnabled(true);
        paramWebSettings.setDefaultTextEncodingName("UTF-8");
        paramWebSettings.setUseWideViewPort(true);
        paramWebSettings.setLoadWithOverviewMode(true);
        // Mixed-content mode exists only from API 21, so older versions keep their platform
        // default.
        if (Build.VERSION.SDK_INT >= 21)
            paramWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    public static void applyFileAccessSettings(WebSettings paramWebSettings) {
        paramWebSettings.setAllowFileAccess(true);
        paramWebSettings.setAllowContentAccess(true);
        // Pages loaded from files may not reach other files or origins; these setters exist only
        // from API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            paramWebSettings.setAllowFileAccessFromFileURLs(false);
            paramWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= 17)
            paramWebSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * When the view or its settings is null, nothing happens and the callback is never called.
     */
    public final void destroyView(WebView paramWebView, DestroyCallback paramDestroyCallback) {
        if (paramWebView != null && paramWebView.getSettings() != null) {
            if (this.isHoneycombOrLater)
                paramWebView.getSettings().setDisplayZoomControls(false);
            // 8 is View.GONE, so the view is hidden and takes no layout space.
            paramWebView.setVisibility(8);
            dispatchLifecycle(paramWebView, "onDestroy");
            paramDestroyCallback.onDestroyed();
        }
    }

    public final void dispatchLifecycle(WebView paramWebView, String paramString) {
        if (paramWebView == null)
            return;
        if (this.isHoneycombOrLater) {
            if (paramString.equals("onResume")) {
                paramWebView.onResume();
                return;
            }
            if (paramString.equals("onPause")) {
                paramWebView.onPause();
                return;
            }
            // Clears the cache, removes the view from its parent when it has one, clears the
            // history, and only then destroys it.
            if (paramString.equals("onDestroy")) {
                paramWebView.clearCache(true);
                ViewGroup viewGroup = (ViewGroup)paramWebView.getParent();
                if (viewGroup != null)
                    viewGroup.removeView(paramWebView);
                paramWebView.clearHistory();
                paramWebView.destroy();
            }
        } else {
            // Maps onDestroy to WebView's destroy method; onResume and onPause keep their names.
            invokeLifecycle(paramWebView, paramString.equals("onDestroy") ? "destroy" : paramString);
        }
    }

    // Reflection fallback for older platform versions; failures are ignored
    private static void invokeLifecycle(WebView paramWebView, String paramString) {
        try {
            // Passing null as the parameter types selects the public no-argument method of that
            // name.
            Class.forName("android.webkit.WebView").getMethod(paramString, (Class[])null).invoke(paramWebView, (Object[])null);
            return;
        } catch (Error error) {
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static interface DestroyCallback {
        void onDestroyed();
    }
}
