package mobi.quarador.music.standard.util.deeplink;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.milevio.EventParams.TrafficSource;

import mobi.quarador.music.content.PageType.PageKind;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.CountEvent;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.redemption.RedemptionActivity;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.TextFormatUtil;
import mobi.quarador.music.standard.util.extendobject.ParamMap;

import org.greenrobot.eventbus.EventBus;

public final class DeepLinkParser {
    /**
     * Matches only when the segment after the scheme is the current forum id, so an esc link for
     * another forum ends up as an empty bean.
     */
    private static boolean isEscScheme(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("esc://" + SysApplication.forumId + "/");
    }

    private static boolean isEscapexScheme(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("escapex://");
    }

    private static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static DeepLinkBean parseEscData(String[] strs) {
        if (strs == null) return null;
        new StringBuilder("parseEscData(): ").append(Arrays.toString(strs));
        DeepLinkBean deeplinkBean = new DeepLinkBean();
        // The fall-through is what fills a segment and every lower one. Any segments beyond index
        // 7 are ignored, and an empty array (-1) falls to default, leaving every field null.
        switch (strs.length - 1 > 7 ? 7 : strs.length - 1) {
            case 7:
                deeplinkBean.threadElementId = strs[7];
            case 6:
                deeplinkBean.threadPage = strs[6];
            case 5:
                deeplinkBean.subElementId = strs[5];
            case 4:
                deeplinkBean.subPage = strs[4];
            case 3:
                deeplinkBean.elementId = strs[3];
            case 2:
                deeplinkBean.ui = strs[2];
            case 1:
                deeplinkBean.artistId = strs[1];
            case 0:
                deeplinkBean.prefix = strs[0];
            default:
                break;
        }

        return deeplinkBean;
    }

    private static DeepLinkBean parseEscapexData(String[] strs) {
        if (strs == null) return null;
        new StringBuilder("parseEscapexData(): ").append(Arrays.toString(strs));
        DeepLinkBean deepLinkBean = new DeepLinkBean();
        switch (strs.length - 1 > 9 ? 9 : strs.length - 1) {
            case 9:
                deepLinkBean.threadElementId = strs[9];
            case 8:
                deepLinkBean.threadPage = strs[8];
            case 7:
                deepLinkBean.subElementId = strs[7];
            case 6:
                deepLinkBean.subPage = strs[6];
            case 5:
                deepLinkBean.elementId = strs[5];
            case 4:
                deepLinkBean.elementPage = strs[4];
            case 3:
                deepLinkBean.artistId = strs[3];
            case 2:
                deepLinkBean.forum = strs[2];
            case 1:
                deepLinkBean.ui = strs[1];
            case 0:
                deepLinkBean.prefix = strs[0];
            default:
                break;
        }
        return deepLinkBean;
    }

    public static DeepLinkBean parse(String str) {
        // An empty or null string yields a bean with page NONE and a null rawUrl.
        if (TextUtils.isEmpty(str)) return new DeepLinkBean();
        Map<String, String> params = new HashMap<String, String>();
        String strs[];
        // split keeps only the text between the first and second '?' as the query, so anything
        // after a second '?' is dropped.
        if (str.contains("?")) {
            strs = str.split("\\?", -1)[0].split("://|/");
            params = parseParams(str.split("\\?", -1)[1].split("&"));
        } else {
            strs = str.split("://|/");
        }

        DeepLinkBean deepLinkBean = null;
        // The scheme is checked on the whole string, query included, not on the segments.
        if (isEscScheme(str)) {
            deepLinkBean = parseEscData(strs);
        } else if (isEscapexScheme(str)) {
            deepLinkBean = parseEscapexData(strs);
        } else if (isHttpUrl(str)) {
            // If we don't have a deeplink, but we do have a http(s) url, dispatch that to the browser.
            deepLinkBean = new DeepLinkBean();
            deepLinkBean.page = PageKind.BROWSER;
        }

        // For an unknown scheme, the parsed query and segments are thrown away.
        if (deepLinkBean == null) {
            return new DeepLinkBean();
        }

        deepLinkBean.rawUrl = str;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            new StringBuilder("key = ").append(entry.getKey()).append(", value = ").append(entry.getValue());
            // Only an exact "input=true" sets the flag; a bare "input" has a null value and leaves
            // the flag false.
            if (entry.getKey().equals("input") && "true".equals(entry.getValue())) {
                deepLinkBean.keyboard = true;
            }
        }

        // An http(s) bean has a null ui, so it skips this block and keeps BROWSER.
        if (deepLinkBean.ui != null) {
            PageKind pageKind = PageKind.NONE;
            // A ui value not listed here leaves the page at NONE.
            switch (deepLinkBean.ui) {
                case "star":
                    pageKind = PageKind.STAR_PAGE;
                    break;
                case "redeem":
                    pageKind = PageKind.REDEEM;
                    break;
                case "feed":
                case "fanfeed":
                    if (deepLinkBean.subElementId != null) {
                        if ("fanfeed".equals(deepLinkBean.ui)) {
                            pageKind = PageKind.FANFEED_REPLY_PAGE;
                        } else {
                            pageKind = PageKind.REPLY_PAGE;
                        }
                    } else if (deepLinkBean.subPage != null) {
                        if ("fanfeed".equals(deepLinkBean.ui)) {
                            pageKind = PageKind.FANFEED_COMMENT_PAGE;
                        } else {
                            pageKind = PageKind.COMMENT_PAGE;
                        }
                    } else if (deepLinkBean.elementId != null) {
                        if ("fanfeed".equals(deepLinkBean.ui)) {
                            pageKind = PageKind.FANFEED_SINGLE_PAGE;
                        } else {
                            pageKind = PageKind.SINGLE_PAGE;
                        }
                    } else {
                        if ("fanfeed".equals(deepLinkBean.ui)) {
                            pageKind = PageKind.FANFEED_LIST_PAGE;
                        } else {
                            pageKind = PageKind.FEED_LIST_PAGE;
                        }
                    }
                    break;
            }
            new StringBuilder("page: ").append(pageKind);
            deepLinkBean.page = pageKind;
        }

        return deepLinkBean;
    }

    /**
     * A piece that does not split into exactly two parts maps to null. "a" gives a null value,
     * "a=" also gives null because split drops trailing empties, and "a=b=c" gives null too. For a
     * repeated key, the last value wins.
     */
    private static Map<String, String> parseParams(String[] params) {
        Map<String, String> mapRequest = new HashMap<String, String>();
        String strs[];
        for (String param : params) {
            strs = param.split("=");
            if (strs.length == 2) {
                mapRequest.put(strs[0], strs[1]);
            } else {
                mapRequest.put(strs[0], null);
            }
        }
        return mapRequest;
    }

    public static void dispatchPageFromSource(Context context, DeepLinkBean deepLinkBean, TrafficSource trafficSource) {
        // With a null source the map carries no "source" entry.
        ParamMap extraMap = trafficSource == null ? new ParamMap() : new ParamMap().putParam("source", trafficSource);
        dispatchPage(context, deepLinkBean, extraMap);
    }

    public static void dispatchPage(Context context, DeepLinkBean deepLinkBean, ParamMap extraMap) {
        new StringBuilder("dispatchPage(): ").append(deepLinkBean).append(", extraMap: ").append(extraMap);
        boolean keyboard = deepLinkBean.keyboard;
        // A missing or non-numeric id must not come out above zero, because each branch below
        // opens its screen only for positive ids.
        long elementId = TextFormatUtil.parseLongOrZero(deepLinkBean.elementId);
        long subElementId = TextFormatUtil.parseLongOrZero(deepLinkBean.subElementId);

        switch (deepLinkBean.page) {
            case SINGLE_PAGE:
                if (elementId > 0) {
                    ActivityNavigator.openNotzzPage(context, elementId, extraMap == null ? new ParamMap() : extraMap);
                }
                break;
            case COMMENT_PAGE:
                if (elementId > 0) {
                    // The post id is stored on the shared feed view model before the comment
                    // screen opens.
                    SysApplication.getInstance().feedPostsViewModel.lastPostId = elementId;
                    // Only the feed comment and reply pages receive the keyboard flag; the fanfeed
                    // variants are opened without it.
                    ActivityNavigator.openComment(context, elementId, (extraMap == null ? new ParamMap() : extraMap).putParam("isPopupKeyboard", keyboard));
                }
                break;
            case REPLY_PAGE:
                if (elementId > 0 && subElementId > 0) {
                    ActivityNavigator.openFeedReply(context, elementId, subElementId, (extraMap == null ? new ParamMap() : extraMap).putParam("isPopupKeyboard", Boolean.valueOf(keyboard)));
                }
                break;
            // List pages open no activity; they post a CountEvent with the matching tab position
            // and call sendNotifyEnable(false).
            case FEED_LIST_PAGE:
                EventBus.getDefault().post(new CountEvent(MainActivity.notzzPosition));
                SysApplication.getInstance().sendNotifyEnable(false);
                break;
            case FANFEED_SINGLE_PAGE:
                if (elementId > 0) {
                    ActivityNavigator.openFanFeed(context, elementId, extraMap == null ? new ParamMap() : extraMap);
                }
                break;
            case FANFEED_COMMENT_PAGE:
                if (elementId > 0) {
                    ActivityNavigator.openFanFeedComment(context, elementId, extraMap == null ? new ParamMap() : extraMap);
                }
                break;
            case FANFEED_REPLY_PAGE:
                if (elementId > 0 && subElementId > 0) {
                    ActivityNavigator.openFanFeedReply(context, elementId, subElementId, (extraMap == null ? new ParamMap() : extraMap));
                }
                break;
            case FANFEED_LIST_PAGE:
                EventBus.getDefault().post(new CountEvent(MainActivity.webPosition));
                SysApplication.getInstance().sendNotifyEnable(false);
                break;
            case STAR_PAGE:
                ActivityNavigator.openHistory(context, ApiManager.LoginType2.TYPE_DEEPLINK);
                break;
            case REDEEM:
                ActivityNavigator.openActivity(context, RedemptionActivity.class, ApiManager.LoginType2.TYPE_DEEPLINK);
                break;
            case BROWSER:
                // rawUrl is set in parse for every BROWSER bean, so it is not null here.
                ActivityNavigator.openInBrowser(context, Uri.parse(deepLinkBean.rawUrl));
                break;
            default:
                // NONE and any kind not listed land here, raising the fragment's pending
                // first-load flag.
                NotzzFragment.isFirstLoadPending = true;
                SysApplication.getInstance().sendNotifyEnable(false);
                break;
        }
    }
}
