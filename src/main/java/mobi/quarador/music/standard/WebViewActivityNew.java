/*
 * Shows the URL passed in the "url" extra in an in-app WebView with JavaScript and DOM storage
 * enabled. The header page name is chosen from that URL. The view stays hidden behind a progress
 * bar until a page finishes loading. Links to the app's own site or to Google and Facebook account
 * pages stay inside the WebView, and other links open in an external app. The back key steps back
 * through WebView history, except from certain Facebook redirect pages.
 */
package mobi.quarador.music.standard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

public class WebViewActivityNew extends HeaderBaseActivity
{
	WebView webView;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_main_new);
		String url = getIntent().getStringExtra("url");
		// A missing extra becomes an empty string, which skips the WebView setup below and leaves
		// webView null.
		if (url == null)
			url = "";
		// The section is Help when the URL contains the site, FAQ or environment web address, and
		// fanboard for the four Google and Facebook prefixes. Any other URL keeps 0.
		int section = 0;
		if ((url.contains(getString(R.string.ourwebsite))) || (url.contains(getString(R.string.FaqLink)))
				|| (url.contains(EnvManager.getWebUrl())))
			section = R.string.MenuHelp;
		else if ((url.startsWith("https://accounts.google.com")) || (url.startsWith("https://plus.google.com"))
				|| (url.startsWith("https://www.facebook.com")) || (url.startsWith("https://m.facebook.com")))
		{
			section = R.string.menu_fanboard;
		}
		setPageName(section);
		if (!TextUtils.isEmpty(url))
		{
			progressBar = (ProgressBar) findViewById(R.id.webView_pb);
			webView = (WebView) findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setVisibility(View.GONE);
			webView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int newProgress)
				{
					// Loading progress is not displayed.
				}
			});
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true for every URL means the WebView never loads a link by itself;
					// the two in-app branches load it explicitly.
					if ((url.startsWith("https://accounts.google.com")) || (url.startsWith("https://plus.google.com"))
							|| (url.startsWith("https://www.facebook.com")) || (url.startsWith("https://m.facebook.com")))
					{
						webView.loadUrl(url);
					} else if (url.startsWith(SysApplication.getInstance().getString(R.string.ourwebsite)))
					{
						webView.loadUrl(url);
					} else
					{
						// NO_HISTORY keeps the external activity out of the back stack once the
						// user leaves it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						try
						{
							startActivity(intent);
						} catch (ActivityNotFoundException e)
						{
							// No installed app handles this link.
						}
					}
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// This runs on every page finish, so once the first page loads the view stays
					// visible and the progress bar stays hidden.
					webView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && webView != null)
			{
				new StringBuilder("onKeyDown ==> canGoBack() = ").append(webView.canGoBack()).append("\n getUrl() = ").append(webView.getUrl());
				// Facebook redirect pages are not navigated back to.
				if ((webView.canGoBack()) && ((!webView.getUrl().endsWith("?_rdr#_=_")) || (!webView.getUrl().startsWith("https://m.facebook.com/"))) && (((!webView.getUrl().endsWith("&_rdr")) || (!webView.getUrl().startsWith("https://m.facebook.com/")))))
				{
					webView.goBack();
					return true;
				}

			}
		}
		// Other keys, a null webView, and a back press with no history or on a skipped redirect
		// page all reach the default handling.
		return super.onKeyDown(keyCode, event);
	}


}
