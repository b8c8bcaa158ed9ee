package mobi.quarador.music.content;

/**
 * The pages a deep link can open, and a test for Spotify track URIs.
 */
public final class PageType {

    public enum PageKind {
        NONE, BROWSER, STAR_PAGE, REDEEM, SINGLE_PAGE, FANFEED_SINGLE_PAGE, COMMENT_PAGE,
        FANFEED_COMMENT_PAGE, REPLY_PAGE, FANFEED_REPLY_PAGE, FEED_LIST_PAGE, FANFEED_LIST_PAGE
    }

    private PageType() {
    }

    /**
     * Spotify songs ("content_type" "3") carry a "spotify:" URI, such as "spotify:track:&lt;id&gt;".
     */
    public static boolean isSpotifyUri(String uri) {
        return uri != null && uri.startsWith("spotify:");
    }
}
