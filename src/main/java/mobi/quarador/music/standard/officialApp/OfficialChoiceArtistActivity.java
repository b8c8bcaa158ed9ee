/*
 * Shows a web page where the user picks an artist and watches the page URLs for a forum id. The
 * WebView client passes every page start and finish to handleUrl. The first URL that begins with
 * the loaded address and carries a forumId parameter has that id saved to user preferences, then
 * the download screen opens and this one closes. A flag keeps that handoff to a single run, even
 * though each page reports twice.
 */
package mobi.quarador.music.standard.officialApp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import quarador.android.a637.R;

import java.util.Arrays;
import java.util.Locale;

import kotlin.text.StringsKt;

import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.UserPrefs;

public final class OfficialChoiceArtistActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Full start address including its query; handleUrl accepts only URLs that begin with it.
     */
    private String loadingUrl;

    /**
     * Overrides the WebViewClient methods to listen to the url of the
     * webpages.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) {
            super.onPageStarted(view, url, facIcon);
            progressBar.setVisibility(View.VISIBLE);
            handleUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            handleUrl(url);
        }

    };

    /**
     * Set on the first accepted URL so the second callback of the same page, or any later page,
     * cannot save the id or open the download screen again.
     */
    private boolean forumHandled;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_choice_artist);
        View vChoiceArtist = findViewById(R.id.wvChoiceArtist);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) vChoiceArtist, "findViewById(R.id.wvChoiceArtist)");
        webView = (WebView) vChoiceArtist;
        View vProgressBar = findViewById(R.id.pbChoiceArtist);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) vProgressBar, "findViewById(R.id.pbChoiceArtist)");
        progressBar = (ProgressBar) vProgressBar;

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webViewSettings = webView.getSettings();
            // From API 21 a WebView blocks insecure resources on a secure page by default. This
            // setting keeps them blocked.
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(webViewClient);
        kotlin.jvm.internal.StringCompanionObject mVar = kotlin.jvm.internal.StringCompanionObject.INSTANCE;
        // A stub.server system property, when set, replaces the host built from the artists
        // channel; "/officialapp" is appended in both cases.
        String format = System.getProperty("stub.server", String.format("https://%s.fanapp.example", Arrays.copyOf(new Object[]{EnvManager.getArtistsChannel()}, 1))) + "/officialapp";
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) format, "java.lang.String.format(format, *args)");

        // The query carries the platform, the default locale in its toString form such as en_US,
        // and the sub-platform read from preferences.
        loadingUrl = format + "?platform=ANDROID&lang=" + Locale.getDefault().toString() +
                "&subPlatform=" + (UserPrefs.getSubPlatform(getBaseContext()));
        webView.loadUrl(loadingUrl);
    }

    /**
     * Once a page of the artist chooser reports a forumId, stores it and
     * moves on to the download screen (only the first time).
     */
    private synchronized void handleUrl(String url) {
        if (url == null)
            return;
        if ((!url.startsWith(loadingUrl)) || (!StringsKt.contains((CharSequence) url, (CharSequence) "forumId=", false))) {
            return;
        }

        if(forumHandled)
            return;
        forumHandled = true;

        // Example: a URL ending in "&forumId=42&tab=1" gives "42&tab=1" here and "42" after the
        // cut below; an id with nothing after it is kept whole, and "forumId=&x" gives an empty
        // id.
        String forumId = StringsKt.substringAfter(url, "forumId=", url);
        if (StringsKt.contains((CharSequence) forumId, (CharSequence) "&", false)) {

            String str = forumId;
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(str, "receiver$0");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull("&", "delimiter");
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(str, "missingDelimiterValue");
            int index = StringsKt.indexOf((CharSequence) str, "&", 0, false);
            if (index == -1) {
                forumId = str;
            } else {
                forumId = str.substring(0, index);
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull((Object) forumId, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            }
        }

        // The id is stored before the next screen starts, and finish takes this screen off the
        // back stack so going back does not return to the chooser.
        UserPrefs.setForumId(OfficialChoiceArtistActivity.this, forumId);

        Intent intent = new Intent(OfficialChoiceArtistActivity.this, OfficialDownloadActivity.class);
        startActivity(intent);
        finish();
    }
}
