/*
 * Static helpers for the post feeds. They turn server feed models into the app's beans, pack and
 * read message macros, and pick names and avatars for the artist and the current user. They also
 * build HTML-styled text and boost popups, do the boost arithmetic, classify links and report
 * purchases. Fan feed data flows from parseFanFeedPosts through toFeedPost for each post;
 * parseSuperstarLists then builds per-post star lists that attachSuperstars hangs on those beans
 * by post id. Boost screens combine sortSuperstars, firstEntryOf or findFanFeedEntry, and
 * calcBoostTop1Stars, while most methods read user state and view models from the SysApplication
 * singleton and two colour strings are cached in static fields.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.milevio.EventParams;
import com.talmetec.tracking.Analytics;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedContent;
import io.swagger.client.fanfeed.model.FanFeedPost;
import io.swagger.client.fanfeed.model.FanFeedPostMeta;
import io.swagger.client.fanfeed.model.FanFeedSuperstar;
import io.swagger.client.fanfeed.model.FanFeedSuperstarList;
import io.swagger.client.fanfeed.model.FanFeedUser;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedMultimediaAspect;
import io.swagger.client.feed.model.FeedStarUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.NotzzUploadActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.model.SuperStarHolder;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.extendobject.ParamMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedUtil {

    /**
     * Tag used by every Log.e call in this class.
     */
    private static String TAG = "FeedUtil";

    /**
     * Cached "#rrggbb" strings for the title and message colours; buildFormattedText fills each on
     * first use and never recomputes it once it is non-empty, so the value lasts for the rest of
     * the process.
     */
    private static String mainColorHex = "";
    private static String secondaryColorHex = "";

    /**
     * 從macro參數中取出貼圖值
     */
    public static String getStickerValue(Map<String, Object> macroMap) {
        // Returns "" when the map is null or holds no STICKER entry; the first map-valued entry
        // with type "STICKER" wins, in the map's own iteration order. If that entry has no
        // "value", String.valueOf yields the text "null".
        String stickerId = "";
        if (null != macroMap) {
            Map<String, Object> eachMacroMap = null;
            for (Map.Entry<String, Object> entry : macroMap.entrySet()) {
                Object entryValue = entry.getValue();
                if (entryValue instanceof Map) {
                    eachMacroMap = (Map<String, Object>) entryValue;
                }
                if (null != eachMacroMap && "STICKER".equals(String.valueOf(eachMacroMap.get("type")))) {
                    stickerId = String.valueOf(eachMacroMap.get("value"));
                    break;
                }
            }
        }

        return stickerId;
    }

    /**
     * Describes the current user as a star user for one post, taking id, avatar, name, artist and
     * subscriber flags from SysApplication; superstarCount is the cached count for this post and
     * user, or 0 when nothing is cached.
     */
    public static FeedStarUser toCurrentFeedStarUser(long clickerPostId) {
        final SysApplication app = SysApplication.getInstance();
        // existedStarCount
        SuperStarBean existedSuper = app.getFeedCacheItem(0, clickerPostId, SysApplication.userId);
        return new FeedStarUser().userId(SysApplication.userId).portraitUrl(app.getMyIcon()).displayName(app.getMyNickName())
                .artist(app.isArtistLoggedIn()).superFan(app.isSubscribed()).postId(clickerPostId).superstarCount(existedSuper == null ? 0 : existedSuper.starCount);
    }

    /**
     * Wraps a key in placeholder syntax, e.g. "MACRO1" becomes "${MACRO1}"; buildMessageContext
     * writes these into the message text and stores the matching entry under the same key in
     * macroArguments.
     */
    private static String wrapMacro(String key) {
        return "${" + key + "}";
    }

    /**
     * 發送到後端的 feed message context (message & macroArguments)
     */
    public static FeedMessageContext buildMessageContext(String stickerId, String message) {
        // A non-empty stickerId takes priority and message is ignored: the result holds the single
        // key "MACRO" with type STICKER and message "${MACRO}", the shape getStickerValue reads
        // back.
        if (!TextUtils.isEmpty(stickerId)) {
            Map<String, Object> param = new ParamMap().putParam("MACRO", new ParamMap().putParam("type", "STICKER").putParam("value", stickerId).putParam("stickerId", stickerId));
            return new FeedMessageContext().macroArguments(param).message(wrapMacro("MACRO"));
        } else {
            FeedMessageContext ctx = new FeedMessageContext();
            Map<String, Object> macroArguments = new ParamMap();
            try {
                // Otherwise message must be a JSON array of objects with text "w" and kind "t"; t
                // == 2 entries become USER macros keyed by array index and the rest are inlined.
                // Example: [{"t":1,"w":"hi "},{"t":2,"w":"@x","user_id":7}] gives message "hi
                // ${MACRO1}" and MACRO1 = {type USER, value "@x", userId 7}.
                JSONArray ja = new JSONArray(message);
                StringBuilder sb = new StringBuilder();
                final int n = ja.length();
                JSONObject jo;
                for (int i = 0; i < n; i++) {
                    String macroKey = "MACRO" + i;
                    jo = ja.getJSONObject(i);
                    String value = jo.optString("w");
                    // Entries with an empty "w" are dropped, but their index is still used up, so
                    // macro keys can skip numbers.
                    if (!TextUtils.isEmpty(value)) {
                        // getInt throws when "t" is missing, which aborts the whole parse.
                        if (jo.getInt("t") == 2) {
                            macroArguments.put(macroKey, new ParamMap().putParam("type", "USER").putParam("value", value).putParam("userId", jo.optLong("user_id", 0)));
                            sb.append(wrapMacro(macroKey));
                        } else {
                            sb.append(value);
                        }
                    }
                }
                // Reached only if every entry parsed; after any exception the context comes back
                // with neither message nor macros set.
                ctx.setMessage(sb.toString());
                // Leaves macroArguments unset rather than empty when the text has no mentions.
                if (!macroArguments.isEmpty()) {
                    ctx.setMacroArguments(macroArguments);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception e = " + e);
            }
            return ctx;
        }

    }

    /**
     * check用戶能否看到Fan feed
     */
    public static boolean canSeeFanFeed(boolean isArtist, long postUserId) {
        boolean canSee = false;
        // Visibility is false whenever subscriptions are disabled in remote config. Artists see
        // every fan feed post; anyone else only when postUserId is positive, equals their own user
        // id and they hold an active subscription.
        if (RemoteConfigHolder.config.subscription.isEnabled()) {
            if (!isArtist) {
                SysApplication app = SysApplication.getInstance();
                boolean canSubscribeFanFeed = (RemoteConfigHolder.config.subscription.isEnabled() && (postUserId > 0 && postUserId == SysApplication.userId) && app.isSubscribed());
                if (canSubscribeFanFeed) {
                    canSee = true;
                }
            } else {
                canSee = true;
            }
        }
        return canSee;
    }

    /**
     * 獲取Display name
     */
    public static String resolveDisplayName(boolean isArtist, long userId, String displayName) {
        // The artist's name always replaces the given one; on the current user's own posts the
        // local nickname wins unless it is empty; everyone else keeps displayName unchanged, which
        // may be null.
        if (isArtist) {
            Context appContext = SysApplication.getAppContext();
            displayName = OfficialImages.instance.getArtistName(appContext);
        } else if (userId > 0 && userId == SysApplication.userId) {
            SysApplication app = SysApplication.getInstance();
            String myNickName = app.getMyNickName();
            if (!TextUtils.isEmpty(myNickName)) {
                displayName = myNickName;
            }
        }
        return displayName;
    }

    /**
     * 獲取用戶頭像src
     */
    public static String resolveAvatarUrl(boolean isArtist, long userId, String userIcon) {
        // Same priority as resolveDisplayName: artist image, then the current user's own icon
        // (used even if empty), then the supplied icon.
        if (isArtist) {
            Context appContext = SysApplication.getAppContext();
            userIcon = OfficialImages.instance.getArtistImageSource(appContext);
        } else if ((userId > 0 && userId == SysApplication.userId)) {
            userIcon = SysApplication.getInstance().getMyIcon();
        } else {
            if (TextUtils.isEmpty(userIcon) || userIcon.startsWith("https://localhost/")) {
                userIcon = "drawable://" + R.drawable.icon_esc_feed_default_icon;
            }
        }
        return userIcon;
    }

    /**
     * Renders an optional bold title in the main colour followed by the message in the secondary
     * colour, both HTML-escaped before being wrapped in font tags. An empty title gives the
     * message only, an empty message gives the title only, and both empty give an empty Spanned.
     */
    public static Spanned buildFormattedText(String title, String message) {

        String titleHtmlString = "";
        String messageHtmlString = "";

        if (!TextUtils.isEmpty(title)) {
            String titleString = "";
            titleString += "<b><font color='";
            if (TextUtils.isEmpty(mainColorHex)) {
                // toHexString of the ARGB colour gives eight hex digits and substring(2) drops the
                // alpha pair, e.g. 0xFF3366CC becomes "ff3366cc" and then "#3366cc".
                mainColorHex = "#" + Integer.toHexString(ContextCompat.getColor(SysApplication.getInstance(), R.color.main_color)).substring(2);
            }
            titleString += mainColorHex + "'>" + TextUtils.htmlEncode(title) + "</font></b> ";
            titleHtmlString = titleString;
            messageHtmlString = titleHtmlString;
        }

        if (!TextUtils.isEmpty(message)) {
            // Starts from the title markup so the message follows it on the same line, after the
            // title's trailing space.
            String msgString = titleHtmlString;
            msgString += "<font color='";
            if (TextUtils.isEmpty(secondaryColorHex)) {
                secondaryColorHex = "#" + Integer.toHexString(ContextCompat.getColor(SysApplication.getInstance(), R.color.secondary_color)).substring(2);
            }
            // Newlines become <br> and double spaces become " &nbsp;" so HTML rendering does not
            // collapse them.
            msgString += secondaryColorHex + "'>" + TextUtils.htmlEncode(TextFormatUtils.unescapeUnicode(message)).replace("\n", "<br>").replace("  ", " &nbsp;") + "</font>";
            messageHtmlString = msgString;
        }
        return Html.fromHtml(messageHtmlString);
    }

    /**
     * Wraps addr in bold black markup after HTML escaping; a null or empty addr yields an empty
     * Spanned.
     */
    public static Spanned toBoldHtml(String addr) {
        String string = "";
        if (!TextUtils.isEmpty(addr)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<b><font color='#000'>");
            sb.append(TextUtils.htmlEncode(addr));
            sb.append("</font></b>");
            string = sb.toString();
        }
        Spanned spanned = Html.fromHtml(string);
        return spanned;
    }

    /**
     * Builds the popup and shows it at once at the bottom of the window, so context must be an
     * Activity (it is cast) and the returned popup is already visible. It fills the width, takes
     * focus and accepts outside touches.
     */
    public static PopupWindow createBoostExplainPopup(Context context, View.OnClickListener okClickListener) {
        View contentView = View.inflate(context, R.layout.boost_explain_layout, null);

        TextView tvBoostExplainMessage = contentView.findViewById(R.id.tvBoostExplainMessage);
        TextView tvBoostExplainButton = contentView.findViewById(R.id.tvBoostExplainButton);

        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        // Alpha 242 of 255 leaves the background colour about 95% opaque.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.color_playlist_group_background), 242)));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        String artistName = OfficialImages.instance.getArtistName(context);
        String text = "";
        // For the one fixed artist name compared here, a wording addressed to everyone replaces
        // the name-formatted message.
        if ("Sample Artist".equals(artistName)) {
            text = context.getString(R.string.first_boost_message_everyone);
        } else {
            text = String.format(context.getString(R.string.first_boost_message), artistName);
        }
        // The text goes through Html.fromHtml, so the appended exchange-rate sentence renders in
        // bold.
        text = text + "<b> " + context.getString(R.string.boost_exchange_rate) + "</b>";

        tvBoostExplainMessage.setText(Html.fromHtml(text));
        tvBoostExplainMessage.setTextColor(ContextCompat.getColor(context, R.color.color_super_star_popup_window_message));

        tvBoostExplainButton.setText(context.getString(R.string.first_boost_button));
        tvBoostExplainButton.setTextColor(ContextCompat.getColor(context, R.color.color_super_star_popup_window_confirm));
        tvBoostExplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first, then the popup closes; with a null listener
                // the button only closes it.
                if (null != okClickListener) {
                    okClickListener.onClick(v);
                }
                popupWindow.dismiss();
            }
        });

        return popupWindow;
    }

    /**
     * Unlike createBoostExplainPopup, this popup is returned without being shown, so the caller
     * picks where to display it; its message is set as plain text, not HTML.
     */
    public static PopupWindow createBoostOptionPopup(Context context) {
        View contentView = View.inflate(context, R.layout.boost_option_layout, null);

        TextView tvBoostMessage = contentView.findViewById(R.id.tvBoostOptionMessage);

        String artistName = OfficialImages.instance.getArtistName(context);
        String text = "";
        if ("Sample Artist".equals(artistName)) {
            text = context.getString(R.string.boost_message_everyone);
        } else {
            text = String.format(context.getResources().getString(R.string.boost_message), artistName);
        }
        tvBoostMessage.setText(text);

        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        return popupWindow;
    }

    /**
     * Looks the post up in the fan feed or the regular feed view model, depending on isFanFeed,
     * and returns the first superstar of its list. Returns null when the post is missing or its
     * list is null or empty.
     */
    public static SuperStarBean findFanFeedEntry(boolean isFanFeed, long postId) {
        SuperStarHolder holder;
        final SysApplication app = SysApplication.getInstance();
        if (isFanFeed) {
            holder = app.fanFeedListViewModel.findFanFeedById(postId);
        } else {
            holder = app.feedPostsViewModel.findPost(postId);
        }
        return firstEntryOf(holder);
    }

    /**
     * The head entry counts as first place only if the list was sorted highest first, as
     * sortSuperstars does with isDown false; calcBoostTop1Stars compares against it.
     */
    public static SuperStarBean firstEntryOf(SuperStarHolder holder) {
        if (null == holder) {
            return null;
        }

        List<SuperStarBean> starList = holder.getSuperStars();
        if (starList != null && starList.size() > 0) {
            return starList.get(0);
        }
        return null;
    }

    /**
     * Parses the hearts balance text, truncates it to an int and integer-divides by 10, e.g.
     * "57.9" becomes 57 and then 5. Non-numeric text throws NumberFormatException.
     */
    public static int getBoostStep() {
        final SysApplication app = SysApplication.getInstance();
        final int rate = 10;
        return (int) Double.parseDouble(app.creditViewModel.getHeartsText()) / rate;
    }

    /**
     * 計算boost達到top1需要star數
     */
    public static int calcBoostTop1Stars(SuperStarBean firstPost, long postId, int existedStarCount) {

        new StringBuilder("getBoostTop1Stars - firstUser: ").append(firstPost)
                .append(", userId: ").append(postId)
                .append(", userStars: ").append(existedStarCount);

        int boostTop1StarCount;
        // Stars needed to reach first place: 1 with no leader, 0 when the leader's userId equals
        // postId, otherwise the gap plus one, floored at 1. Example: a leader with 25 and existing
        // 10 gives 25 - 10 + 1 = 16; existing 30 gives -4, raised to 1.
        if (firstPost == null) {
            boostTop1StarCount = 1;
        } else {
            if (firstPost.userId == postId) {
                boostTop1StarCount = 0;
            } else {
                boostTop1StarCount = firstPost.starCount - existedStarCount + 1;
                if (boostTop1StarCount <= 0) {
                    boostTop1StarCount = 1;
                }
            }
        }
        return boostTop1StarCount;
    }

    /**
     * Prefixes "+" when bNegative is true. Counts under 1000 print as they are; larger ones show
     * thousands with one truncated decimal, dropped when zero: 999 gives "999", 1250 gives "1.2K",
     * 1999 gives "1.9K", 1050 gives "1K".
     */
    public static String formatStarCount(int count, boolean bNegative) {
        String sNegative = "";
        if (bNegative) {
            sNegative = "+";
        }

        String formattedStar;
        if (count < 1000) {
            formattedStar = sNegative + count;
        } else {
            int temp1 = count / 1000;
            int temp2 = (count % 1000) / 100;
            if (temp2 > 0) {
                formattedStar = sNegative + temp1 + "." + temp2 + "K";
            } else {
                formattedStar = sNegative + temp1 + "K";
            }
        }

        return formattedStar;
    }

    public static boolean canAffordBoost(int rate) {
        // Needs hearts of at least 10 × rate, the two compareTo checks covering greater and equal;
        // e.g. rate 3 needs 30 hearts, and 29.5 is not enough.
        int requestCredit = 10 * rate;
        return SysApplication.getInstance().creditViewModel.getHeartsDecimal().compareTo(new BigDecimal(requestCredit)) == 1
                || SysApplication.getInstance().creditViewModel.getHeartsDecimal().compareTo(new BigDecimal(requestCredit)) == 0;
    }

    /**
     * 對p2p & fan feed star user list根據star count排序
     */
    public static void sortSuperstars(List<SuperStarBean> gradeList, boolean isDown) {
        // Sorts in place with StarCountComparator: isDown false puts the highest star count first
        // and isDown true the lowest, e.g. counts 3, 9, 5 become 9, 5, 3 or 3, 5, 9.
        sortWithComparator(gradeList, isDown);
    }

    private static void sortWithComparator(List<SuperStarBean> list, boolean isDown) {
        Collections.sort(list, new StarCountComparator(isDown));
    }


    /**
     * 從Fanfeed bean中找出post id列表
     */
    public static List<Long> extractPostIds(List<FanFeedBean> postList) {
        // Keeps postList order and any duplicate ids; postList must not be null.
        List<Long> postIds = new ArrayList<>();
        for (FanFeedBean postBean : postList) {
            postIds.add(postBean.postId);
        }
        return postIds;
    }

    /**
     * 將superstar list設置到FeedBean的superstar list中
     */
    public static void attachSuperstars(List<FanFeedBean> postList, LongSparseArray<List<SuperStarBean>> superStarGroup) {
        // A null group leaves every bean untouched; beans whose post id has no entry keep their
        // current list and download flag.
        if (superStarGroup == null) {
            return;
        }
        for (FanFeedBean feedBean : postList) {
            List<SuperStarBean> superStarBeans = superStarGroup.get(feedBean.postId);
            if (superStarBeans != null) {
                // The bean now shares the list instance held in the group, so later changes
                // through either reference show in both.
                feedBean.superStarList = superStarBeans;
                feedBean.isDownloadTopFans = true;
            }
        }
    }

    /**
     * Replaces the holder's superstar contents with existedList, then pushes the holder to the
     * feed or fan-feed view model. postBean must be a FeedPostBean when isFeedPost is true and a
     * FanFeedBean otherwise, or the cast fails; a null holder does nothing.
     */
    public static void updateSuperstarList(SuperStarHolder postBean, List<SuperStarBean> existedList, boolean isFeedPost) {
        final SysApplication app = SysApplication.getInstance();
        if (postBean != null) {
            List<SuperStarBean> superStarList = postBean.getSuperStars();
            if (superStarList == null) {
                superStarList = new ArrayList<>();
            }
            // The copy is skipped when both are the same instance, because clear() would otherwise
            // empty existedList before addAll read it.
            if (superStarList != existedList) {
                superStarList.clear();
                superStarList.addAll(existedList);
            }
            if (isFeedPost) {
                app.feedPostsViewModel.updatePost((FeedPostBean) postBean);
            } else {
                app.fanFeedListViewModel.updateFanFeed((FanFeedBean) postBean);
            }
        }
    }

    /**
     * Copies a server star user into the bean used by the superstar lists; null in gives null out.
     */
    public static SuperStarBean toSuperstarEntry(FeedStarUser starUser) {
        if (starUser == null) {
            return null;
        }
        SuperStarBean superStarBean = new SuperStarBean();
        superStarBean.postId = starUser.getPostId();
        superStarBean.userId = starUser.getUserId();
        superStarBean.isSuperFan = starUser.getSuperFan();
        superStarBean.userName = starUser.getDisplayName();
        superStarBean.userIcon = starUser.getPortraitUrl();
        superStarBean.starCount = starUser.getSuperstarCount();
        return superStarBean.setLastCommentId(starUser.getLatestCommentId());
    }

    /**
     * Opens the system chooser for a plain-text ACTION_SEND carrying text.
     */
    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via)));
    }

    /**
     * Acts only for a logged-in artist: opens the composer from the screen given, with a link that
     * isFanFeedLink recognises.
     */
    public static void openUploadActivity(Context context, long postId, long userId, String userName) {
        final SysApplication app = SysApplication.getInstance();
        if (app.isArtistLoggedIn()) {
            Intent intent = new Intent(context, NotzzUploadActivity.class);
            String deepLink = "esc://" + SysApplication.forumId + "/fanfeed/" + postId;
            intent.putExtra("deeplink", deepLink);
            intent.putExtra("userId", userId);
            intent.putExtra("userName", userName);
            context.startActivity(intent);
        }
    }

    public static List<FanFeedBean> parseFanFeedPosts(int fromPos, List<FanFeedPost> feedPostList) {
        List<FanFeedBean> fanFeedBeanList = new ArrayList<>();
        // Null or empty input returns an empty list, while any exception during conversion returns
        // null, so callers must handle both.
        if (null == feedPostList || feedPostList.size() == 0) {
            return fanFeedBeanList;
        }
        try {
            List<Long> hidePostList = SysApplication.getInstance().getFanFeedHideIds();
            int size = feedPostList.size();
            for (int i = 0; i < size; i++) {
                // Posts that toFeedPost rejects and posts whose id is in SysApplication's hidden
                // list are skipped.
                FanFeedBean feedBean = toFeedPost(feedPostList.get(i));
                if (null == feedBean) {
                    continue;
                }
                long feedId = feedBean.postId;
                if (hidePostList != null && hidePostList.contains(feedId)) {
                    continue;
                }
                // The position counts the index in the input list, not in the result, so skipped
                // posts still advance it: with fromPos 20, the third input post (i = 2) gets 23.
                feedBean.nextStartPosition = fromPos + i + 1;
                fanFeedBeanList.add(feedBean);
            }
            new StringBuilder("parserFanFeed list: ").append(fanFeedBeanList);
        } catch (Exception e) {
            fanFeedBeanList = null;
            Log.e(TAG, "parserFanFeedPostListToFanFeedList: " + e);
        }
        return fanFeedBeanList;
    }

    public static FanFeedBean toFeedPost(FanFeedPost fanFeedPost) {
        // Returns null unless post, user and content are present, the metadata is brace-delimited
        // text and the type lies between 1 and 5.
        if (null == fanFeedPost) {
            return null;
        }
        FanFeedUser fanFeedUser = fanFeedPost.getUser();
        if (null == fanFeedUser) {
            return null;
        }
        FanFeedContent fanFeedContent = fanFeedPost.getContent();
        if (null == fanFeedContent) {
            return null;
        }
        String meta = fanFeedContent.getMetadata();
        // A cheap shape check before JSON parsing; it does not ensure the text parses.
        if (TextUtils.isEmpty(meta) || !meta.startsWith("{") || !meta.endsWith("}")) {
            return null;
        }
        int type = fanFeedContent.getType();
        if (type <= 0 || type > 5) {
            return null;
        }
        FanFeedBean fanFeedBean = new FanFeedBean();
        fanFeedBean.postId = fanFeedPost.getPostId();
        fanFeedBean.createTime = fanFeedPost.getCreateTime();
        fanFeedBean.state = fanFeedPost.getState();
        fanFeedBean.sharingLink = fanFeedPost.getSharingLink();
        // user
        fanFeedBean.userId = fanFeedUser.getMemberAppProfileId();
        fanFeedBean.userName = fanFeedUser.getDisplayName();
        fanFeedBean.userIcon = fanFeedUser.getUserIcon();
        fanFeedBean.isSuperFan = fanFeedUser.getIsSuperfan();
        // content
        fanFeedBean.content = fanFeedContent;
        fanFeedBean.deepLink = fanFeedContent.getDeeplink();
        fanFeedBean.type = type;
        try {
            JSONObject jsonObject = new JSONObject(meta);
            fanFeedBean.photo = jsonObject.optString("photo");
            fanFeedBean.photoThumbnail = jsonObject.optString("photo_thumbnail");
            // Type 5 carries music and types 1 and 2 a video link, with type 2 also giving a live
            // channel; types 3 and 4 keep only the photo fields.
            switch (type) {
                case 5:
                    fanFeedBean.music = jsonObject.optString("music");
                    break;
                case 1:
                    fanFeedBean.video = jsonObject.optString("res_link");
                    break;
                case 2:
                    fanFeedBean.video = jsonObject.optString("res_link");
                    fanFeedBean.liveChannel = jsonObject.optString("live_channel");
                    break;
                default:
                    break;
            }

            // photo_size wins over video_size; its width goes into badgeCount and its height into
            // rankCount.
            if (jsonObject.has("media_meta")) {
                JSONObject media_meta = jsonObject.getJSONObject("media_meta");
                if (media_meta.has("photo_size")) {
                    fanFeedBean.badgeCount = media_meta.getJSONObject("photo_size").getInt("width");
                    fanFeedBean.rankCount = media_meta.getJSONObject("photo_size").getInt("height");

                } else if (media_meta.has("video_size")) {
                    fanFeedBean.badgeCount = media_meta.getJSONObject("video_size").getInt("width");
                    fanFeedBean.rankCount = media_meta.getJSONObject("video_size").getInt("height");
                }

            }
        } catch (JSONException e) {
            // A malformed body that passed the brace check is only logged: the bean is still
            // returned with whatever fields were set before the failure.
            Log.e(TAG, "parserFanFeed JSONException == " + e);
        }

        // meta
        FanFeedPostMeta postMeta = fanFeedPost.getMeta();
        // Counts come from the post meta when present; without it the bean keeps its defaults.
        if (postMeta != null) {
            fanFeedBean.setSuperstarCount(postMeta.getSuperstarCount().intValue());
            fanFeedBean.selfSuperstarCount = postMeta.getSelfSuperstarCount();
            fanFeedBean.setCommentCount(postMeta.getCommentCount().intValue());
            fanFeedBean.engagementCount = postMeta.getEngagementCount();
            fanFeedBean.topComments = postMeta.getTopComments();
        }
        return fanFeedBean;
    }

    public static String extractPhotoOrIcon(String metadata) {
        // Returns "photo" if non-empty, else "articon" if non-empty, else null; null, empty or
        // unparsable metadata also give null.
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            String photo = jsonObject.optString("photo");
            if (!TextUtils.isEmpty(photo)) {
                return photo;
            } else {
                photo = jsonObject.optString("articon");
                if (!TextUtils.isEmpty(photo)) {
                    return photo;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parserFanFeed JSONException == " + e);
        }
        return null;
    }

    /**
     * 轉換api返回superstar list
     */
    public static LongSparseArray<List<SuperStarBean>> parseSuperstarLists(List<FanFeedSuperstarList> superStarList) {
        // Keys the result by post id. A post with a null list gets no key, which attachSuperstars
        // leaves as is, while an empty list is stored and replaces that post's stars. A repeated
        // post id keeps the later list, null rows are skipped, and superStarList must not be null.
        LongSparseArray<List<SuperStarBean>> superstarMap = new LongSparseArray<>();
        for (FanFeedSuperstarList superstarList : superStarList) {
            long postId = superstarList.getPostId();
            List<FanFeedSuperstar> list = superstarList.getSuperstarList();
            if (list != null) {
                List<SuperStarBean> singleSuperstarMap = new ArrayList<>();
                for (FanFeedSuperstar row : list) {
                    if (row != null) {
                        SuperStarBean superStarBean = new SuperStarBean();
                        superStarBean.postId = postId;
                        superStarBean.userId = row.getMemberAppProfileId();
                        superStarBean.isSuperFan = row.getSuperfan();
                        superStarBean.userName = row.getNickName();
                        superStarBean.userIcon = row.getUserIcon();
                        superStarBean.starCount = row.getSuperstar();
                        singleSuperstarMap.add(superStarBean.setLastCommentId(row.getLastCommentId()));
                    }
                }
                superstarMap.put(postId, singleSuperstarMap);
            }
        }
        return superstarMap;
    }

    /**
     * 收到deeplink判斷是否fan feed link
     */
    public static boolean isFanFeedLink(String link) {
        return (!TextUtils.isEmpty(link) && link.startsWith("esc://" + SysApplication.forumId + "/fanfeed"));
    }

    public static boolean isEscLink(String link) {
        return (!TextUtils.isEmpty(link) && link.startsWith("esc://" + SysApplication.forumId + "/"));
    }

    public static boolean isHttpUrl(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        if (link.startsWith("Http")) {
            link = link.replaceFirst("Http", "http");
        }
        return link.startsWith("http://") || link.startsWith("https://");
    }

    public static boolean isEscOrHttpUrl(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        // Accepts esc links for the current forum first, then applies the same http check as
        // isHttpUrl.
        if (link.startsWith("esc://" + SysApplication.forumId + "/")) {
            return true;
        } else if (link.startsWith("Http")) {
            link = link.replaceFirst("Http", "http");
        }
        return link.startsWith("http://") || link.startsWith("https://");
    }

    /**
     * 在Feed頁購買後上报IAP统计
     */
    public static void trackIapPurchase(String productId) {
        // Order matters: the stored "IAP" event is sent and removed, then the revenue values are
        // read from the "RevenueIAP" entry before it is removed. That entry must be present and
        // its purchase_charge must parse as a number, otherwise this throws.
        SysApplication.getInstance().amplitudeClient
                .trackEvent("IAP",
                        SysApplication.getInstance().amplitudeClient.instances.get("IAP"));
        SysApplication.getInstance().amplitudeClient.instances.remove("IAP");

        String item = String.valueOf(SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("productId"));
        double charge = Double.parseDouble(String.valueOf(SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("purchase_charge")));
        String receipt = String.valueOf(SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("receipt"));
        String signature = String.valueOf(SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("signature"));

        // The revenue call gets 70% of the charge (4.99 becomes 3.493), while the AppsFlyer and
        // Facebook calls below receive the full charge in USD.
        Analytics.instance.sendRevenue(item, charge * 0.7, "IAP", receipt, signature);


        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_revenue", charge);
        eventValues.put("af_content_id", item);
        eventValues.put("af_content_type", "IAP");
        eventValues.put("af_currency", "USD");
        AppsFlyerLib.getInstance().trackEvent(SysApplication.getInstance(), "af_purchase", eventValues);
        AppEventsLogger logger = AppEventsLogger.newLogger(SysApplication.getInstance().getApplicationContext());
        logger.logPurchase(BigDecimal.valueOf(charge), Currency.getInstance("USD"));

        SysApplication.getInstance().amplitudeClient.instances.remove("RevenueIAP");

        // Reuses any pending "IAP_In_Feed_Page" params and adds the product id flagged "Y" and the
        // price. The entry is removed after logging so the next purchase starts fresh.
        EventParams iapEventParam = SysApplication.getInstance().amplitudeClient.instances.get("IAP_In_Feed_Page");
        if (iapEventParam == null) {
            iapEventParam = new EventParams();
        }
        iapEventParam.addParam(productId, "Y")
                .addParam("Price", Double.valueOf(charge))
                .setUserType()
                .setCurrentPostId()
                .setFeedPostType()
                .setCurrentPostType();
        JSONObject eventProperties = iapEventParam != null ? new JSONObject(iapEventParam) : null;
        // Analytics.testMode picks which named instance receives the event.
        com.amplitude.api.Amplitude.getInstance(Analytics.testMode ? "TestInstance" : "ProdInstance")
                .logEvent("IAP_In_Feed_Page", eventProperties, false);
        new StringBuilder("eventName: ").append("IAP_In_Feed_Page").append(", property: ").append(eventProperties);
        SysApplication.getInstance().amplitudeClient.instances.remove("IAP_In_Feed_Page");
    }

    /**
     * Height over width of the post's media aspect, e.g. 1080 high by 1920 wide gives 0.5625.
     * Returns 1 when data or the aspect is null or either side is not positive.
     */
    public static float getMediaRatio(FeedPostBean data) {
        if (data == null) {
            return 1.f;
        }
        FeedMultimediaAspect meta = data.getMultimedia().getMediaAspect();
        if (meta == null) {
            return 1.f;
        }
        float height = meta.getHeight().intValue();
        float width = meta.getWidth().intValue();

        if (height > 0f && width > 0f) {
            return height / width;
        }
        return 1.f;
    }
}
