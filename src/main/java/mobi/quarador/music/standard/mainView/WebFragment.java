/*
 * Embeds one WebView per fragment to show a social-media page, with a progress bar and a
 * full-screen container for web video. onCreate builds and configures the WebView once, and
 * onCreateView re-parents that same instance into each newly inflated layout. The first
 * onCreateView copies the "url" argument into webState and calls reload, which loads it and wipes
 * navigation history; onPageFinished finishes that wipe through the reloadAfterHistoryClear flag.
 * The WebViewClient sends Play Store, Instagram and Twitter links to outside apps, and
 * CustomChromeClient swaps the page layout for a video view and back.
 */
package mobi.quarador.music.standard.mainView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import quarador.android.a637.R;

import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.model.WebPage;
import mobi.quarador.music.standard.event.EnabledEvent;
import mobi.quarador.music.standard.util.extendobject.CallbackWebView;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebFragment extends Fragment {
    /**
     * Created once in onCreate and kept across view recreation, so onDestroy is the only place it
     * is destroyed; webState.webView points to the same instance.
     */
    public WebView webView;
    Activity activity;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    public WebPage webState;
    /**
     * Set by reload() and consumed by onPageFinished, which clears history a second time once the
     * new page has committed.
     */
    boolean reloadAfterHistoryClear;

    /**
     * The URL travels in the arguments bundle under "url", which onCreateView reads the first time
     * webState.url is empty.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webFragment.setArguments(bundle);
        return webFragment;
    }

    /**
     * Does nothing until onCreate has created both webState and webView.
     */
    public final void reload() {
        if (webState != null && webView != null) {
            reloadAfterHistoryClear = true;
            webView.loadUrl(webState.url);
            // This clear runs right after loadUrl starts, before the new page is committed, so the
            // page being left can still end up in the back stack; the flag makes onPageFinished
            // repeat the clear.
            webView.clearHistory();
            webView.onResume();
            return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        webState = new WebPage();

        // Has to be a CallbackWebView, because both CustomChromeClient's constructor call and
        // onCreateView cast webView to that type.
        webView = new CallbackWebView(activity);
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // Stays hidden until onPageFinished, so only the progress bar shows while a page loads.
        webView.setVisibility(View.GONE);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        webView.setWebChromeClient(new CustomChromeClient((CallbackWebView) webView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the link itself; the Play Store
                // intent uses NO_HISTORY so it does not stay in the activity stack.
                if (url.contains("play.google.com") || url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    activity.startActivity(intent);
                    return true;
                }
                else if (url.startsWith("intent://instagram.com/")) {
                    // 解析出 user name
                    Pattern pattern_instagram = Pattern.compile("^intent://instagram.com/_u/(\\w+)/#Intent;package=com.instagram.android;scheme=https;end$");
                    Matcher matcher_instagram = pattern_instagram.matcher(url.trim());
                    if (matcher_instagram.find()) {
                        String user = matcher_instagram.group(1);

                        // 执行跳转
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://instagram.com/_u/" + user));
                        // Pinning the package makes startActivity throw ActivityNotFoundException
                        // when the app is absent, which triggers the browser fallback below.
                        intent.setPackage("com.instagram.android");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Instagramが無ければブラウザで表示
                            new StringBuilder("shouldOverrideUrlLoading - ActivityNotFoundException: ").append(ex);
                            // The fallback drops the "_u/" segment and sets no package, so any
                            // handler of the https link can open it.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://instagram.com/" + user)));
                        }
                        return true;
                    }
                }
                else if (url.startsWith("twitter://user")) {
                    // 解析出 user name
                    // twitter://user?screen_name=TwitterDev
                    Pattern pattern_twitter_user = Pattern.compile("^twitter://user\\?screen_name=(\\w+)$");
                    Matcher matcher_twitter_user = pattern_twitter_user.matcher(url.trim());
                    if (matcher_twitter_user.find()) {
                        String user = matcher_twitter_user.group(1);

                        // 执行跳转
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/user?screen_name=" + user));
                        intent.setPackage("com.twitter.android");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Twitterが無ければブラウザで表示
                            new StringBuilder("shouldOverrideUrlLoading - ActivityNotFoundException: ").append(ex);
                            // Same URL as the app attempt, but without the package restriction.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://twitter.com/intent/user?screen_name=" + user)));
                        }
                        return true;
                    }
                }

                // 其他 url 一律放行
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hides the page for every navigation, not only the first one, so each load shows
                // the progress bar instead of stale content.
                webView.setVisibility(View.GONE);
                ProgressBar pb;
                // The bar is found through the web view's grandparent, cast to RelativeLayout;
                // before onCreateView attaches the view there is no parent and nothing is shown.
                if (view.getParent()!=null) {
                    RelativeLayout relativeLayout = (RelativeLayout) view.getParent().getParent();
                    if (relativeLayout != null) {
                        pb = (ProgressBar) relativeLayout.findViewById(R.id.webView_pb);
                        if (pb != null){
                            pb.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                // Drop the history left over from the page loaded by reload()
                if (reloadAfterHistoryClear) {
                    view.clearHistory();
                    reloadAfterHistoryClear = false;
                }
                super.onPageFinished(view, url);
                //页面加载结束
                ProgressBar pb;
                // Same grandparent lookup as onPageStarted, but with null checks at each step, so
                // a detached view just skips hiding the bar.
                RelativeLayout relativeLayout = view.getParent()!=null?(RelativeLayout) view.getParent().getParent():null;
                pb = relativeLayout!=null?(ProgressBar) relativeLayout.findViewById(R.id.webView_pb):null;
                if(pb!=null){
                    pb.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);
            }
        });

        // Runs before onCreateView has copied the argument URL into webState, so the page the user
        // sees is loaded by the reload() call made from onCreateView.
        webView.loadUrl(webState.url);
        webState.webView = webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.socialmedia_webview, container, false);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.webView_pb);

        ((CallbackWebView)webView).setCallbacks(new CallbackWebView.Callbacks () {
            @Override
            public void enableSwipeRefreshLayout () {
                // Defaults to true when the host is not a MainActivity, so the posted EnabledEvent
                // then always carries true.
                boolean isAppBarExpanded = true;
                if (activity instanceof MainActivity){
                    isAppBarExpanded =  ((MainActivity) activity).isAppBarExpanded;
                }
                EventBus.getDefault ().post (new EnabledEvent(isAppBarExpanded));
            }
        });
        // The reused WebView may still belong to the previous layout, and addView throws if a
        // child already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }

        FrameLayout webviewlayout = (FrameLayout) view.findViewById(R.id.webView_container);
        webviewlayout.addView(webView);

        // start
        if (webState != null && TextUtils.isEmpty(webState.url)){
            // Only while webState.url is empty, so a view recreated after the first load keeps the
            // current page instead of reloading.
            webState.url = getArguments().getString("url");
            reload();
        }
        // The inflated bar starts in its layout default state; it is shown here only when a load
        // is still below 100 percent.
        if (webView.getProgress() < 100) {
            pb.setVisibility(View.VISIBLE);
        }
        return view;

    }

    @Override
    public void onPause() {
        if (webView != null) {
            // Pausing the WebView along with the fragment stops its timers and media, and onResume
            // undoes this.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Detached before destroy so the destroyed view is no longer part of any layout.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Shows HTML5 full-screen views, such as video, in place of the normal page, using fields
     * shared with the fragment for the container and callback.
     */
    final class CustomChromeClient extends WebChromeClient {
        private View customView;//视频UI
        private WebView webView;

        private RelativeLayout mainLayout;

        CustomChromeClient(WebView webView) {
            this.webView = webView;
        }

        @Override  //视频进入方法
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Only one custom view at a time: a second request is rejected at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Walks three levels up from the WebView to reach the layout holding both
            // webView_main_layout and webView_frameLayout.
            RelativeLayout relativeLayout = (RelativeLayout)webView.getParent().getParent().getParent();
            mainLayout = (RelativeLayout) relativeLayout.findViewById(R.id.webView_main_layout);
            mainLayout.setVisibility(View.GONE);
            FrameLayout mwebView_frameLayout = (FrameLayout) relativeLayout.findViewById(R.id.webView_frameLayout);
            customViewContainer = mwebView_frameLayout;
            customViewContainer.setBackgroundResource(android.R.color.black);
            customViewContainer.addView(view);
            customView = view;
            // Kept so onHideCustomView can report the view as hidden to the WebView.
            customViewCallback = callback;
            customViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            //退出方法
            if (customView == null) {
                // Guards against a hide with no shown view, when mainLayout, the container and the
                // callback might never have been set.
                return;
            }
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            // Notifies the WebView after the view is detached, then brings the normal page layout
            // back.
            customViewCallback.onCustomViewHidden();
            mainLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    }
}
