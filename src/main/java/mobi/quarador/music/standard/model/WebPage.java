/*
 * Pairs a page URL with the WebView that shows it.
 */
package mobi.quarador.music.standard.model;

import android.webkit.WebView;

public final class WebPage {

    public String url;
    public WebView webView;
}
