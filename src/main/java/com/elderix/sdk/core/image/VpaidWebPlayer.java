/*
 * Plays an HTML ad page inside a WebView behind the PlayerEngine interface. setup wires the view
 * and a JavaScript bridge, and load builds a file URL whose fragment carries the video path, the
 * parameters and the mute state. Player commands become JavaScript snippets run through evaluate,
 * and the page answers through the methods exposed as "cesdk". Listener callbacks and every
 * evaluate run are posted to the handler. The prepared, started and muted flags decide whether a
 * command goes to the page now or is picked up later, and isReleased turns most entry points into
 * no-ops after release or an error.
 */
package com.elderix.sdk.core.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elderix.sdk.animation.WebViewSettings;
import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.util.AppInfo;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.asset.AdAsset;
import com.elderix.sdk.model.asset.AdParameters;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.StringParameter;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class VpaidWebPlayer implements PlayerEngine {
    /**
     * Receives all posted work. The destroy callback in release sets it to null once the WebView
     * is gone.
     */
    Handler handler = null;

    WebView webView = null;
    WebViewSettings webHelper = null;
    /**
     * Duration and progress are in milliseconds, converted from the seconds the page reports.
     */
    private int duration = 0;
    private int progress = 0;
    /**
     * Set by onPrepared on the handler. Until it is set, play, pause and mute are not sent and
     * VPAID events are queued.
     */
    boolean prepared = false;
    boolean playing = false;
    /**
     * Playback has been requested. The page reads it through isStarted once it has loaded.
     */
    boolean started = false;
    /**
     * Set by onError. It makes isReleased true, just as destroyed does.
     */
    boolean failed = false;
    boolean destroyed = false;
    /**
     * Starts true and is sent as silentstart in the page URL.
     */
    boolean muted = true;
    /**
     * The ready callback needs both prepareAsync (prepareRequested) and onPrepared;
     * prepareDeferred records that onPrepared came first.
     */
    boolean prepareRequested = false;
    boolean prepareDeferred = false;

    /**
     * Built by load. onPageFinished compares finished URLs against it as a prefix.
     */
    String pageUrl = null;
    private String htmlPath = null;
    public String videoPath = null;
    private String adParametersPath = null;
    /**
     * Grows by "&key=value" for each ad parameter and is appended to the page URL fragment.
     */
    private String extraParams = "";

    ErrorListener errorListener = null;
    CompleteListener completeListener = null;
    OnReadyListener preparedListener = null;
    public ReleaseCallback releaseCallback = null;

    /**
     * Events dispatched before the page was prepared, replayed by onPlaying.
     */
    List<String> pendingEvents = null;

    public VpaidWebPlayer(Handler handler) {
        this.handler = handler;
        pendingEvents = new ArrayList<String>();
    }

    /**
     * Must run before load, which uses the paths stored here. extraParams is appended to and never
     * reset, so a second call adds the pairs again. For entries a="1" and b="x" it becomes
     * "&a=1&b=x", in keySet iteration order.
     */
    public final void setup(Context context, String htmlPath, String adParametersPath, WebView web, WebViewSettings helper, AdParameters adParameters) {
        webView = web;
        webHelper = helper;
        this.htmlPath = htmlPath;
        this.adParametersPath = adParametersPath;

        if(adParameters != null) {
            for(Iterator<String> k = adParameters.keySet().iterator(); k.hasNext(); ) {
                final String key = k.next();
                // The VPAID entry itself is left out of the query string.
                if(key.equals(AssetType.VPAID.toString())) {
                    continue;
                }

                // Each remaining entry is cast to StringParameter, so it must be one or the cast
                // throws.
                final AdAsset asset = (AdAsset) adParameters.get(key);
                extraParams += "&";
                extraParams += key;
                extraParams += "=";
                extraParams += ((StringParameter)asset).value;
            }
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Only before Lollipop is the view made visible here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webView.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(SdkConfig.developEnabled) {
                // Remote debugging needs both the SDK develop flag and a debuggable host app.
                if ((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Exposes this object to page scripts as cesdk. Only the @JavascriptInterface methods are
        // callable from the page.
        this.webView.addJavascriptInterface(this, "cesdk");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (SdkConfig.developEnabled) {
                    Logger.debug("onPageFinished " + VpaidWebPlayer.this.destroyed + " " + failed + " " + (handler == null) + " " + VpaidWebPlayer.this.started);
                }

                if (!isReleased()) {

                    // Only the ad page's own URL matches. The javascript: loads from evaluate and
                    // the about:blank from release do not. The snippet plays at once if start was
                    // already called.
                    if (url.startsWith(pageUrl)) {
                        evaluate("var i2wAPI = getI2WAPI();" +
                                "if(i2wAPI !== undefined) {" +
                                "   if(cesdk.isStarted()) {" +
                                "       i2wAPI.play();" +
                                "   }" +
                                "}");
                    }
                }
            }
        });

        if(SdkConfig.developEnabled) {
            //獲得console log
            this.webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Logger.debug("onConsoleMessage: [" +consoleMessage.lineNumber()+"] ["+ consoleMessage.message()+"]");
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        }

        WebViewSettings.applyDefaultSettings(this.webView.getSettings());
        WebViewSettings.applyFileAccessSettings(this.webView.getSettings());
    }

    /**
     * Does nothing once released or before a WebView is set.
     */
    public final void updateLayout(Context context, RelativeLayout.LayoutParams layoutParams) {
        if (!isReleased()){
            if (webView != null) {
                webView.setLayoutParams(layoutParams);
                webView.setPadding(0, 0, 0, 0);

                int videoWidth = layoutParams.width;
                Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
                int screenWidth = display.getWidth();
                // Initial scale as a percentage of screen width over view width. For example, a
                // 1080 screen and a 540 wide view give 200.
                double scaleSize = new Double(screenWidth).doubleValue() / new Double(videoWidth).doubleValue() * 100;
                webView.setInitialScale((int) scaleSize);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
            }
        }
    }

    public final void release() {
        // This early check avoids posting twice. The repeat check inside the runnable covers two
        // releases queued before either ran.
        if(destroyed) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(destroyed) {
                        return;
                    }
                    destroyed = true;
                    prepared = false;
                    playing = false;
                    started = false;
                    prepareRequested = false;

                    pendingEvents.clear();

                    if (webView != null) {
                        // The client is removed before about:blank loads, so onPageFinished cannot
                        // fire for it.
                        webView.setWebViewClient(null);
                        webView.loadUrl("about:blank");
                        try {
                            webHelper.destroyView(webView, new WebViewSettings.DestroyCallback() {
                                @Override
                                public final void onDestroyed() {
                                    // webView and handler are cleared only once destroyView
                                    // reports completion, not straight away.
                                    webView = null;
                                    handler = null;
                                }
                            });
                        } catch(final Exception ex) {}
                    }

                    errorListener = null;
                    completeListener = null;
                    preparedListener = null;
                    releaseCallback = null;
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
        });
    }

    @Override
    public final void start() {
        if(isReleased()) {
            return;
        }

        if(SdkConfig.developEnabled) {
            Logger.debug("start");
        }
        // Recorded even when the page is not prepared. onPageFinished then starts playback by
        // reading isStarted.
        started = true;

        if(prepared) {
            evaluate("if(i2wAPI !== undefined) {" +
                    "i2wAPI.play();" +
                    "}");
        }
    }

    @Override
    public final void pause() {
        pausePlayback();
    }

    @Override
    public final void suspend() {
        pausePlayback();
    }

    private void pausePlayback() {
        if(isReleased()) {
            return;
        }

        // Both flags clear at once rather than waiting for the page's onPaused.
        started = false;
        playing = false;

        if(prepared) {
            evaluate("if(i2wAPI !== undefined) {" +
                    "i2wAPI.pause();" +
                    "}");
        }
    }

    @Override
    public final void restart() {
        if(isReleased()) {
            return;
        }

        // Does nothing before the page is prepared. It notifies releaseCallback, then seeks to
        // zero.
        if(prepared) {
            ReleaseCallback callback = releaseCallback;
            if(callback != null) {
                callback.onReleased();
            }
            seekTo(0);
        }
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final void seekTo(int position) {
        if(isReleased()) {
            return;
        }
        // A position equal to the last reported progress (in milliseconds) sends nothing. So
        // restart at position 0 only fires the callback.
        if(progress == position) {
            return;
        }

        // Unlike the other commands, this one is not gated on prepared. It relies only on the
        // script's i2wAPI check.
        evaluate("if(i2wAPI !== undefined) {" +
                "i2wAPI.seek(" + position + ");" +
                "}");
    }

    @Override
    public final int getCurrentPosition() {
        return progress;
    }

    @Override
    public final boolean isPlaying() {
        return playing;
    }

    @Override
    public final boolean isLooping() {
        return false;
    }

    @Override
    public final void setVideoPath(String videoPath) {
        // Only stored. It takes effect at the next load, because it is built into pageUrl.
        this.videoPath = videoPath;
    }

    @Override
    public final void setSurface(Surface surface) {
        // do nothing
    }

    @Override
    public final void setDisplay(SurfaceHolder surfaceHolder) {
        // do nothing
    }

    @Override
    public final void setDataSource(FileDescriptor fileDescriptor) {
        // do nothing
    }

    @Override
    public final void prepareAsync()   {
        if(SdkConfig.developEnabled) {
            Logger.debug("prepareAsync " + prepareDeferred);
        }

        if(isReleased()) {
            return;
        }

        // Preparing also requests playback through start.
        prepareRequested = true;
        start();
        // onPrepared already arrived and held back the ready callback, so it is delivered now on
        // the handler.
        if(prepareDeferred) {
            prepareDeferred = false;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if(isReleased()) {
                            return;
                        }


                        if(prepared) {
                            if(preparedListener != null) {
                                preparedListener.onReady(VpaidWebPlayer.this);
                            }
                        }
                    } catch(Exception e) {
                        Logger.error(e);
                    }
                }
            });
        }

    }

    @Override
    public final void prepareSurface() {
        // do nothing
    }

    @Override
    public final void releaseSurface() {
        // do nothing
    }

    public final void load() {
        if(isReleased()) {
            return;
        }

        pageUrl = "file://"+htmlPath+ "" +
                "#video_path="+videoPath+
                "&ad_parameters_path="+adParametersPath+
                "&silentstart="+muted+
                "&os_type=0"+
                "&vpaid_script_version="+ AppInfo.getVpaidScriptVersion()+
                "&sdk_version="+AppInfo.getSdkVersion()+
                extraParams;

        if (SdkConfig.developEnabled) {
            Logger.debug(pageUrl);
        }

        webView.loadUrl(pageUrl);
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        if(isReleased()) {
            return;
        }
        // Only the left volume counts. (0, 1) mutes, and any non-zero left value unmutes.
        boolean toMute = (leftVolume == 0.0f);

        if (toMute == muted) {
            return;
        }

        muted = toMute;
        // Before prepared the state is only stored. onPrepared sends it later.
        if(prepared) {
            evaluate("if(i2wAPI !== undefined) {" +
                    "i2wAPI.setMute(" + muted + ");" +
                    "}");
        }
    }

    @Override
    public final void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public final void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public final void setPreparedListener(OnReadyListener listener) {
        preparedListener = listener;
    }

    /**
     * Called by the page on a WebView background thread, so all state changes are posted to the
     * handler.
     */
    @JavascriptInterface
    public final void onPrepared() {
        if(SdkConfig.developEnabled) {
            Logger.debug("onPrepared " + prepareRequested);
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(isReleased()) {
                        return;
                    }

                    prepared = true;

                    // Re-sends the mute state so that setVolume calls made before the page was
                    // ready still apply.
                    evaluate("if(i2wAPI !== undefined) {" +
                            "i2wAPI.setMute(" + muted + ");" +
                            "}");

                    // Defer the prepared callback until prepareAsync has been requested
                    if(!prepareRequested) {
                        prepareDeferred = true;
                        return;
                    }

                    if(preparedListener != null) {
                        preparedListener.onReady(VpaidWebPlayer.this);
                    }

                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });

    }

    @JavascriptInterface
    public final void onComplete() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(isReleased()) {
                        return;
                    }

                    if(completeListener != null) {
                        completeListener.onComplete(VpaidWebPlayer.this);
                    }
                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    @JavascriptInterface
    public final void onError(final String errorJson) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(isReleased()) {
                        return;
                    }

                    // Set before the listener check, so any error stops all later commands even
                    // when no one is listening.
                    failed = true;

                    if(errorListener != null) {
                        JSONObject error;
                        try {
                            error = new JSONObject(errorJson);
                        } catch(Exception parseError) {
                            Logger.error(parseError);
                            // Unparseable error text gives an empty object, so the listener is
                            // still called.
                            error = new JSONObject();
                        }
                        errorListener.onError(VpaidWebPlayer.this, error);
                    }
                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    @JavascriptInterface
    public final void onProgressChange(float seconds) {
        if(isReleased()) {
            return;
        }
        // Runs on the bridge thread without posting. For example, 3.25 s becomes 3250 ms, and any
        // fraction of a millisecond is truncated.
        progress = (int)(seconds * 1000);
    }

    @JavascriptInterface
    public final void updateDuration(float seconds) {
        if(isReleased()) {
            return;
        }
        duration = (int)(seconds * 1000);
    }

    @JavascriptInterface
    public final void onPlaying() {
        if(SdkConfig.developEnabled) {
            Logger.debug("onPlaying");
        }
        if(isReleased()) {
            return;
        }
        playing = true;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(isReleased()) {
                        return;
                    }
                    // Each queued event is dispatched again, which posts anew. The list is cleared
                    // in this same run before those posts execute, so an event that still finds
                    // prepared false is queued again rather than lost.
                    if(pendingEvents.size() > 0) {
                        for(Iterator<String> i = pendingEvents.iterator(); i.hasNext(); ) {
                            String event = i.next();
                            dispatchVpaidEvent(event);
                        }
                        pendingEvents.clear();
                    }
                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    @JavascriptInterface
    public final void onPaused() {
        if(isReleased()) {
            return;
        }
        playing = false;
    }

    @JavascriptInterface
    public final boolean isStarted() {
        // Read by the script in onPageFinished to decide whether to play on load.
        if(isReleased()) {
            return false;
        }
        return started;
    }

    @JavascriptInterface
    public final void log(String msg) {
        if(SdkConfig.developEnabled) {

            // Messages under 2000 characters, newlines included, are logged whole.
            if(msg.length() < 2000) {
                Logger.debug(msg);
            } else {
                // Split long messages by line, in chunks of at most 2000 characters
                int s = 0;
                int length = msg.length();
                // Logs each line separately and splits lines longer than 2000 characters. For
                // example, a 4500 character line gives pieces 0 to 2000, 2000 to 4000 and 4000 to
                // 4500. s++ then skips the newline or passes the end.
                while(s < length) {
                    int k = msg.indexOf('\n', s);
                    if(k == -1) {
                        k = length;
                    }
                    do {
                        int e = Math.min(k, s + 2000);
                        Logger.debug(msg.substring(s, e));
                        s = e;
                    } while(s < k);
                    s++;
                }
            }
        }
    }

    public final void dispatchVpaidEvent(final String event) {
        if(isReleased()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    if(isReleased()) {
                        return;
                    }

                    if(prepared) {
                        // JSONObject.quote turns the event into an escaped JavaScript string
                        // literal.
                        evaluate("if(i2wAPI !== undefined) {" +
                                "i2wAPI.onVPAIDEvent(" + JSONObject.quote(event) + ");" +
                                "}");
                        return;
                    }

                    // Held until onPlaying replays it.
                    pendingEvents.add(event);

                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });

    }

    /**
     * Runs the snippet as a javascript: URL in the current page. It is posted so that loadUrl runs
     * on the handler.
     */
    final void evaluate(final String js) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Checked again at run time, because release or an error may have landed after
                    // posting.
                    if(isReleased()) {
                        return;
                    }
                    String code = "javascript:"+js;
                    if(SdkConfig.developEnabled) {
                        Logger.debug(code);
                    }
                    webView.loadUrl(code);
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
        });
    }

    public final boolean isReleased() {
        return destroyed || failed;
    }

    /**
     * Invoked by restart just before it seeks back to the start.
     */
    public interface ReleaseCallback {
        void onReleased();
    }
}
