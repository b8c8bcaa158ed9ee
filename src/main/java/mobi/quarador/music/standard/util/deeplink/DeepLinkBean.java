/*
 * Mutable holder that DeepLinkParser fills with the positional path segments of a deep link, the
 * keyboard flag from its query, the resolved target page and the raw URL. dispatchPage then reads
 * the bean to choose a screen. A null segment field means the link had too few segments to reach
 * that position.
 */
package mobi.quarador.music.standard.util.deeplink;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.content.PageType.PageKind;

public final class DeepLinkBean {
    String prefix = null;
    String forum = null;
    String artistId = null;
    public String ui = null;
    String elementPage = null;
    public String elementId = null;
    String subPage = null;
    String subElementId = null;
    String threadPage = null;
    String threadElementId = null;
    boolean keyboard = false;
    private Map<String, String> parms = new HashMap<String, String>();
    /**
     * NONE stays when the link is unrecognised or its ui value is unknown, and dispatchPage's
     * default branch handles it.
     */
    public PageKind page = PageKind.NONE;
    /**
     * Set only for recognised schemes and http(s) links; the BROWSER dispatch parses it back into
     * a Uri.
     */
    String rawUrl = null;

    @Override
    public final String toString() {
        // rawUrl is not included in the output.
        return "DeepLinkBean{" +
                "prefix='" + prefix + '\'' +
                ", forum='" + forum + '\'' +
                ", artistId='" + artistId + '\'' +
                ", ui='" + ui + '\'' +
                ", elementPage='" + elementPage + '\'' +
                ", elementId='" + elementId + '\'' +
                ", subPage='" + subPage + '\'' +
                ", subElementId='" + subElementId + '\'' +
                ", threadPage='" + threadPage + '\'' +
                ", threadElementId='" + threadElementId + '\'' +
                ", keyboard=" + keyboard +
                ", parm=" + parms +
                ", page=" + page +
                '}';
    }
}
