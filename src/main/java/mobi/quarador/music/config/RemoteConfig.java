/*
 * This is the root object Gson fills from the remote config JSON: one field per top-level key,
 * with each nested section typed by its own config class. Every getter returns its field as it is,
 * so a section whose key is missing comes back null, and callers must check for null before
 * reading inside it.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoteConfig {
    /**
     * Private with no setter, so only Gson fills it; VideoConfig has no fields, so any video
     * object parses to an empty instance.
     */
    @Expose
    @SerializedName("video")
    private VideoConfig video;
    /**
     * Boxed, so it is null when the key is missing.
     */
    @Expose
    @SerializedName("version")
    private Integer version;

    /**
     * Public section fields can be replaced directly, without going through the getters.
     */
    @Expose
    @SerializedName("promotion")
    public PromotionConfig promotion;

    @Expose
    @SerializedName("feed")
    public FeedConfig feed;

    @Expose
    @SerializedName("heart")
    public HeartConfig heart;

    @Expose
    @SerializedName("comment_interval")
    public CommentIntervalConfig commentInterval;

    /**
     * check_version maps to VersionCheckConfig, which nests a PeriodConfig under its android key.
     */
    @Expose
    @SerializedName("check_version")
    public VersionCheckConfig checkVersion;

    @Expose
    @SerializedName("misc")
    public MiscConfig misc;

    @Expose
    @SerializedName("notification")
    public NotificationConfig notification;

    @Expose
    @SerializedName("emoji")
    public EmojiConfig emoji;

    @Expose
    @SerializedName("subscription")
    public SubscriptionConfig subscription;

    @Expose
    @SerializedName("login")
    public LoginConfig login;

    @Expose
    @SerializedName("fanfeed")
    public FanFeedConfig fanFeed;

    @Expose
    @SerializedName("post_interval")
    public PostIntervalConfig postInterval;

    @Expose
    @SerializedName("store")
    public StoreConfig store;

    @Expose
    @SerializedName("translation")
    public TranslationConfig translation;

    /**
     * Private like video and version, so it can be reached only through getOfficialApp.
     */
    @Expose
    @SerializedName("officialapp")
    private OfficialAppConfig officialApp;

    public final PostIntervalConfig getPostInterval() {
        return postInterval;
    }

    public final FeedConfig getFeed() {
        return feed;
    }

    public final PromotionConfig getPromotion() {
        return promotion;
    }

    public final VideoConfig getVideo() {
        return video;
    }

    public final Integer getVersion() {
        return version;
    }

    public final HeartConfig getHeart() {
        return heart;
    }

    public final CommentIntervalConfig getCommentInterval() {
        return commentInterval;
    }

    public final VersionCheckConfig getCheckVersion() {
        return checkVersion;
    }

    public final MiscConfig getMisc() {
        return misc;
    }

    public final NotificationConfig getNotification() {
        return notification;
    }

    public final EmojiConfig getEmoji() {
        return emoji;
    }

    public final SubscriptionConfig getSubscription() {
        return subscription;
    }

    public final LoginConfig getLogin() {
        return login;
    }

    public final FanFeedConfig getFanFeed() {
        return fanFeed;
    }

    public final StoreConfig getStore() { return store;}

    public final TranslationConfig getTranslation() {
        return translation;
    }

    public final OfficialAppConfig getOfficialApp() { return officialApp; }
}
