package mobi.quarador.music.standard.util;

/**
 * Tells live-stream video links apart from recorded videos.
 */
public class LiveStreamUrls {

    /** True for an Akamai live HLS link, the same pattern the video view checks. */
    public static boolean isAkamaiLiveUrl(String url) {
        return url != null && url.matches("^http.+akamai.*live.*m3u8.*");
    }
}
