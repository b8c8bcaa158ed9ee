/*
 * Builds the property map attached to analytics events, one fluent call at a time. Every setter
 * ends in addParam, which stores the value and returns the same instance, so calls chain. A later
 * call with a key already present replaces the earlier value. Some setters read shared application
 * state from SysApplication when they are called, so they record that state at build time rather
 * than at send time. These are the selected feed post, the foreground activity, the hearts text,
 * the promotion name and the subscription flag.
 */
package com.milevio;

import android.app.Activity;

import java.util.HashMap;

import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.FanBoardActivity;
import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.FanFeedReplyActivity;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.SettingsActivity;
import mobi.quarador.music.standard.StarBoardActivity;
import mobi.quarador.music.standard.WebViewActivityNew;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.FeedPostBean;

public final class EventParams extends HashMap {

    /**
     * Every setter funnels through here. HashMap.put overwrites an existing key, and returning
     * this lets callers chain the next setter on the same map.
     */
    public final EventParams addParam(String key, Object value) {
        super.put(key, value);
        return this;
    }

    public final EventParams addNew(boolean isNew) {
        return addParam("new", isNew);
    }

    /**
     * Example: setPostCommentSource(12, 34, TrafficSource.deeplink) stores postid "12", commentid
     * "34" and source "deeplink", because an enum's toString gives its constant name.
     */
    public final EventParams setPostCommentSource(long postId, long commentId, TrafficSource source) {
        return setPostId(postId).setCommentId(commentId).addParam("source", source.toString());
    }

    public final EventParams setPostSource(long postId, TrafficSource source) {
        return setPostId(postId).addParam("source", source.toString());
    }

    /**
     * Shares the "option" key with setOptionName, so whichever of the two runs last decides the
     * stored value.
     */
    public final EventParams setVote(VoteDirection direction) {
        return addParam("option", direction.toString());
    }

    public final EventParams setPostCommentType(long postId, long commentId, BoostType type) {
        return setPostId(postId).setCommentId(commentId).addParam("type", type.toString());
    }

    public final EventParams setPostState(long postId, int state) {
        return setPostId(postId).addParam("state", state);
    }

    /**
     * Marks an ad slot with the literal "ad" as postid and type, and lock false. A setPostId
     * called afterwards would replace the "ad" postid.
     */
    public final EventParams setAdPost() {
        return addParam("postid", "ad").setLock(false).addParam("type", "ad");
    }

    /**
     * A null post leaves the map unchanged. A post type outside the four listed cases still stores
     * "type", as an empty string.
     */
    public final EventParams setPost(FeedPostBean post) {
        if (post == null) return this;
        // params is this same map, because setPostId and setLock both return this.
        EventParams params = setPostId(post.getPostId()).setLock(post.getSubscriberOnly());
        String postType = "";
        switch (post.getPostType()) {
            case IMAGE:
                postType = "image";
                break;
            case VIDEO:
                postType = "video";
                break;
            case LIVE:
                postType = "live";
                break;
            case AUDIO:
                postType = "audio";
                break;
        }
        return params.addParam("type", postType);
    }

    /**
     * A null feed leaves the map unchanged. Only type codes 1 and 3 get a name, and any other code
     * stores an empty "type".
     */
    public final EventParams setFeedItem(FanFeedBean feed) {
        if (feed == null) return this;
        EventParams params = setPostId(feed.postId);
        String postType = "";
        switch (feed.type) {
            case 1: // Video
                postType = "video";
                break;
            case 3: // Image
                postType = "image";
                break;
        }
        return params.addParam("type", postType);
    }

    /**
     * Stores the tier's number rather than its name, e.g. FAN2 becomes 2.
     */
    public final EventParams setPostPosition(long postId, boolean lock, FanTier fanTier) {
        return setPostId(postId).setLock(lock).addParam("position", fanTier.value);
    }

    public final EventParams setPostBoost(long postId, boolean lock, int boostCount) {
        return setPostId(postId).setLock(lock).addParam("boostcount", boostCount);
    }

    public final EventParams setLock(boolean lock) {
        return addParam("lock", lock);
    }

    /**
     * Identifiers go in as decimal strings, e.g. 42 becomes "42". setContextId and setPostIdValue
     * store raw longs instead.
     */
    public final EventParams setUserId(long userId) {
        return addParam("userid", String.valueOf(userId));
    }

    public final EventParams setPostId(long postId) {
        return addParam("postid", String.valueOf(postId));
    }

    public final EventParams setCommentId(long commentId) {
        return addParam("commentid", String.valueOf(commentId));
    }

    public final EventParams setTagCounts(long tagsSize) {
        return addParam("tagcounts", tagsSize);
    }

    public final EventParams setFree(boolean free) {
        return addParam("free", free);
    }

    public final EventParams setEnough(boolean enough) {
        return addParam("enough", enough);
    }

    public final EventParams setOptionName(String name) {
        return addParam("option", name);
    }

    public final EventParams setMessage(String message) {
        return addParam("message", message);
    }

    public final EventParams setStars() {
        // The hearts text is read from the application's credit view model at the moment this
        // runs.
        return addParam("stars", SysApplication.getInstance().creditViewModel.getHeartsText());
    }

    public final EventParams setCampaign() {
        return addParam("campaign", SysApplication.getInstance().promotionName);
    }

    public final EventParams setLocation(String location) {
        return addParam("location", location);
    }

    public final EventParams setTypeSix() {
        // Stores the integer 6, not a string, under the same "type" key that other setters fill
        // with strings.
        return addParam("type", 6);
    }

    public final EventParams setRead(boolean read) {
        return addParam("read", read);
    }

    public final EventParams setType(String type) {
        return addParam("type", type);
    }

    public final EventParams setTarget(long target) {
        return addParam("target", String.valueOf(target));
    }

    public final EventParams setAmount(int amount) {
        return addParam("amount", amount);
    }

    public final EventParams setReceiver(long nativeNotificationTo) {
        // Stores "self" when the recipient equals SysApplication.userId, otherwise the id as text.
        // With userId 7, an argument of 7 gives "self" and 9 gives "9".
        return addParam("receiver", String.valueOf(nativeNotificationTo == SysApplication.userId ? "self" : String.valueOf(nativeNotificationTo)));
    }

    public final EventParams setMedia(String tag, boolean playable, boolean preview, boolean locking) {
        // "status" receives the boolean preview here, while setStatus puts a String under the same
        // key.
        return addParam("mediatype", tag).addParam("attachment", playable).addParam("status", preview).setLock(locking);
    }

    public final EventParams setUrl(String url) {
        return addParam("url", url);
    }

    public final EventParams setSource(String source) {
        return addParam("source", source);
    }

    public final EventParams setSuccess(boolean success) {
        return addParam("success", success);
    }

    public final EventParams setHint(boolean hint) {
        return addParam("hint", hint);
    }

    public final EventParams setStatus(String status) {
        return addParam("status", status);
    }

    public final EventParams setLanguage(String language) {
        return addParam("language", language);
    }

    public final EventParams setContextId(long contentId) {
        return addParam("contextid", contentId);
    }

    /**
     * Uses the same "postid" key as setPostId but stores a long, so the value's type depends on
     * which setter ran last.
     */
    public final EventParams setPostIdValue(long postId) {
        return addParam("postid", postId);
    }

    public final EventParams setDuration(long duration) {
        return addParam("duration", duration);
    }

    public final EventParams setItem(String item) {
        return addParam("item", item);
    }

    public final EventParams setUserType() {
        // Reads the subscription state at call time, giving "Superfan" or "Non_Superfan".
        return addParam("User_Type", SysApplication.getInstance().isSubscribed() ? "Superfan" : "Non_Superfan");
    }

    public final EventParams setCurrentPostId() {
        FeedPostBean currentPost = SysApplication.getInstance().feedPostsViewModel.selectedPost.getValue();
        // With no selected post this stores "-1", so the key is always present.
        return addParam("Post_Id", String.valueOf(currentPost == null ? -1L : currentPost.getPostId()));
    }

    public final EventParams setCurrentPostType() {
        FeedPostBean currentPost = SysApplication.getInstance().feedPostsViewModel.selectedPost.getValue();
        // Empty when nothing is selected. Otherwise it is "Locked_Post" for subscriber-only posts
        // and "All_Fan_Post" for the rest.
        return addParam("Post_Type", currentPost == null ? "" : currentPost.getSubscriberOnly() ? "Locked_Post" : "All_Fan_Post");
    }

    public final EventParams setFeedPostType() {
        return addParam("Feed_Post_Type", currentFeedPostType());
    }

    public final EventParams setFeedPostTypeAs(String key) {
        // Same value as setFeedPostType, stored under a key the caller chooses.
        return addParam(key, currentFeedPostType());
    }

    /**
     * Uses display labels that differ from setPost's lowercase names, e.g. LIVE gives
     * "Stream_Video" here but "live" there. Returns an empty string when nothing is selected or
     * the type is not listed.
     */
    private static String currentFeedPostType() {
        String postType = "";
        FeedPostBean currentPost = SysApplication.getInstance().feedPostsViewModel.selectedPost.getValue();
        if (currentPost == null) return "";
        switch (currentPost.getPostType()) {
            case IMAGE:
                postType = "Photo";
                break;
            case VIDEO:
                postType = "Video";
                break;
            case LIVE:
                postType = "Stream_Video";
                break;
            case AUDIO:
                postType = "Mp3+Photo";
                break;
        }
        return postType;
    }

    /**
     * Maps the foreground activity to a "pageSrc" value. Any activity, tab or sourceType that no
     * branch handles leaves the map unchanged and returns this.
     */
    public final EventParams setPageSource() {
        Activity activity = SysApplication.getInstance().currentActivity;
        if (activity instanceof MainActivity) {
            // The tab comes from MainActivity's static pageName, not from the activity instance.
            String page = MainActivity.pageName;
            switch (page) {
                case "Notzz":
                    return addParam("pageSrc", "feed");
                case "SocialMedia":
                    // The SocialMedia tab is tagged only while its web page is showing.
                    if (((MainActivity) activity).isOnWebPage())
                        return addParam("pageSrc", "fanfeed");
                    return this;
                case "Action":
                    return addParam("pageSrc", "activity");
                case "Image":
                    return addParam("pageSrc", "music");
            }
        } else if (activity instanceof CommentActivity) {
            return addParam("pageSrc", "comment");
        } else if (activity instanceof CommentReplyActivity) {
            return addParam("pageSrc", "reply");
        } else if (activity instanceof FanFeedCommentActivity) {
            return addParam("pageSrc", "fanfeedComment");
        } else if (activity instanceof FanFeedReplyActivity) {
            return addParam("pageSrc", "fanfeedReply");
        } else if (activity instanceof StarBoardActivity) {
            int sourceType = ((StarBoardActivity) activity).sourceType;
            // sourceType 1 gives "starBoard" and 2 gives "fanfeedStarBoard". Any other value falls
            // through to the final return without adding a key.
            if (sourceType == 1) {
                return addParam("pageSrc", "starBoard");
            } else if (sourceType == 2) {
                return addParam("pageSrc", "fanfeedStarBoard");
            }
        } else if (activity instanceof SettingsActivity) {
            return addParam("pageSrc", "settings");
        } else if (activity instanceof FanBoardActivity) {
            return addParam("pageSrc", "fanboard");
        } else if (activity instanceof WebViewActivityNew) {
            return addParam("pageSrc", "help");
        }
        return this;
    }

    public enum TrafficSource {
        organic,
        deeplink,
        activity
    }

    public enum VoteDirection {
        up,
        down
    }

    public enum BoostType {
        admin,
        boosted,
        unboosted
    }

    public enum FanTier {
        SELF(0),
        FAN1(1),
        FAN2(2),
        FAN3(3),
        MORE(4);
        /**
         * Holds the number stored by setPostPosition, 0 for SELF up to 4 for MORE.
         */
        int value;

        FanTier(int v) {
            value = v;
        }
    }

    public enum PromptSource {
        Locked_post,
        Menu,
        Top_right_corner,
        Fanfeed_create,
        Locked_music_tab
    }

    @Override
    public final EventParams put(Object key, Object value) {
        // Sends plain Map puts through addParam too. The key must be a String, or the cast throws
        // ClassCastException.
        return addParam((String) key, value);
    }


}
