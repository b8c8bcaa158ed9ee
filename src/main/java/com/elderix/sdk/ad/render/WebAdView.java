/*
 * Renders an ad whose HTML tag markup is loaded into a WebView, with a white cover view and a
 * hidden progress spinner stacked over it in the parent layout. PageClient drives the loading
 * state: a page start shows the overlay and sets pageLoading, and a page finish clears it and
 * posts fallbackTask one second later. If no new page has started by then, fallbackTask hides the
 * overlay, sets fallbackShown and calls onFallback. From then on onUrlOverride reports link taps
 * to the click listener and opens them outside the WebView. attachTo must run before show, hide or
 * destroy, because it creates jsBridge.
 */
package com.elderix.sdk.ad.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elderix.sdk.model.AdModel;
import com.elderix.sdk.model.AdType;
import com.elderix.sdk.model.asset.AssetType;
import com.elderix.sdk.model.asset.TextAsset;
import com.elderix.sdk.animation.WebViewSettings;

public class WebAdView extends BaseAdView {

    protected WebView webView = null;
    protected View loadingCover = null;
    protected ProgressBar progressBar = null;
    protected WebViewSettings jsBridge = null;

    protected boolean resumed = false;

    /**
     * True between onPageStarted and onPageFinished; fallbackTask checks it so the page is not
     * revealed while a new page is loading.
     */
    protected boolean pageLoading = false;
    /**
     * Set once fallbackTask has run; after that, navigations are opened externally instead of
     * loading inside the WebView.
     */
    protected boolean fallbackShown = false;
    protected Runnable fallbackTask = new Runnable() {
        @Override
        public final void run() {
            // A page that started after the last finish (for example a redirect) skips this run;
            // its own onPageFinished posts the task again.
            if (WebAdView.this.pageLoading) {
                return;
            }
            WebAdView.this.fallbackShown = true;
            // 8 is View.GONE, so the white cover and the spinner stop hiding the page.
            WebAdView.this.setOverlayVisibility(8);
            WebAdView.this.onFallback();
        }
    };

    public WebAdView(Context context, AdType adType, AdModel model, CardFactory.CardListener adListener) {
        super(context, adType, model, adListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void attachTo(RelativeLayout parent) {
		super.attachTo(parent);
		this.jsBridge = new WebViewSettings();
		Context context = this.context;
		// -16777216 is opaque black (0xFF000000), shown around the WebView when it is smaller than
		// the parent.
		parent.setBackgroundColor(-16777216);
        int width = this.getDefaultWidth();
		int height = this.getDefaultHeight();
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(width, height);
		// 13 is RelativeLayout.CENTER_IN_PARENT; the same params are reused for the cover, so the
		// cover sits exactly over the WebView.
		webViewParams.addRule(13);
        TextAsset tagAsset = (TextAsset)this.adInfo.getAsset(AssetType.TAG);
        WebView webView = new WebView(context);
		{
			WebSettings webSettings = webView.getSettings();
			WebViewSettings.applyDefaultSettings(webSettings);
		}
		WebViewClient client = new PageClient();
		webView.setWebViewClient(client);
		webView.setLayoutParams(webViewParams);
		webView.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
		// The tag text is loaded as inline HTML with no base URL, so relative links in it have
		// nothing to resolve against.
		webView.loadDataWithBaseURL(null, tagAsset.text, "text/html", "utf-8", null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		parent.addView(webView);
		this.webView = webView;
		View cover = new View(context);
		cover.setBackgroundColor(-1);
		cover.setLayoutParams(webViewParams);
		// Added after the WebView so it is drawn on top and hides the page until fallbackTask
		// removes it.
		parent.addView(cover);
		this.loadingCover = cover;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
		params.addRule(13);
                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setId(10001);
                progressBar.setLayoutParams(params);
                // The spinner starts GONE; onPageStarted makes it visible together with the cover.
                progressBar.setVisibility(8);
                parent.addView(progressBar);
		this.progressBar = progressBar;
	}
    
    protected boolean onUrlOverride(WebView view, String url)
    {
      // Any navigation cancels a pending reveal, so a redirect within the one-second delay keeps
      // the overlay up.
      this.handler.removeCallbacks(this.fallbackTask);
      if (this.fallbackShown) {
        this.clickListener.onClick(view);
        try
        {
          String str = url;

          if (str.indexOf("http") == -1) {
            str = "http://" + str;
          }
          Uri uri = Uri.parse(str);
          Intent intent = new Intent("android.intent.action.VIEW", uri);
          // 268435456 is FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the context is not
          // an Activity.
          intent.addFlags(268435456);
          this.context.startActivity(intent);
        } catch (Exception e) {
          // links that cannot be opened are ignored
        }
        // True stops the WebView from loading the URL; returning false lets pages load in place
        // while the ad is still being revealed.
        return true;
      }
      return false;
    }
    
    /**
     * No-op hook called by fallbackTask once the page is revealed; subclasses override it.
     */
    protected void onFallback() {}


    final class PageClient extends WebViewClient
    {
      private PageClient()
      {
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        return WebAdView.this.onUrlOverride(view, url);
      }
      
      @Override
      public void onPageFinished(WebView view, String url)
      {
        WebAdView.this.pageLoading = false;
        // The one-second delay gives a page time to start a redirect before it is treated as the
        // final ad content.
        WebAdView.this.handler.postDelayed(WebAdView.this.fallbackTask, 1000L);
      }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        WebAdView.this.pageLoading = true;
        WebAdView.this.setOverlayVisibility(0);
      }
    }

    protected final void setOverlayVisibility(int visibility)
    {
      if(this.loadingCover != null)
        this.loadingCover.setVisibility(visibility);
      if(this.progressBar != null)
        this.progressBar.setVisibility(visibility);
    }

	@Override
	public boolean show() {
		// Nothing is sent to the page unless the base class accepted the show.
		if(!super.show()) {
			return false;
		}
		
		resumed = true;
		// Tells the page script it is visible; hide sends the matching "onPause".
		this.jsBridge.dispatchLifecycle(this.webView, "onResume");
		
		return true;
	}
    
	@Override
	public boolean hide() {
		if(!super.hide()) {
			return false;
		}
		
		resumed = false;
		this.jsBridge.dispatchLifecycle(this.webView, "onPause");
		
		return true;
	}

        @Override
        public final void destroy()
        {
            // The base destroy is postponed until jsBridge reports the WebView destroyed, and the
            // field is cleared only then.
            this.jsBridge.destroyView(this.webView, new WebViewSettings.DestroyCallback()
            {
              @Override
              public final void onDestroyed()
              {
                WebAdView.this.webView = null;
                WebAdView.super.destroy();
              }
            });
        }

	@Override
    public final int getContentWidth() {
		// The content is the same size as the WebView, which is created at the default width and
		// height.
		return getDefaultWidth();
    }
	
	@Override
    public final int getContentHeight() {
        return getDefaultHeight();
    }
	
	@Override
	public final View getVideoView() {
        // Returns null after destroy has completed.
        return this.webView;
    }
}
