/*
 * Holds four independent translation switches, for posts and comments in two feeds, and each
 * getter returns its flag unchanged.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class TranslationConfig {
    /**
     * Keys are camelCase, unlike most sections, and a missing or misspelled key leaves the flag
     * false.
     */
    @Expose
    @SerializedName("feedPostEnable")
    public boolean feedPostEnable;

    @Expose
    @SerializedName("feedCommentEnable")
    public boolean feedCommentEnable;

    @Expose
    @SerializedName("fanFeedPostEnable")
    public boolean fanFeedPostEnable;

    @Expose
    @SerializedName("fanFeedCommentEnable")
    public boolean fanFeedCommentEnable;

    public final boolean isFeedPostEnable() {
        return feedPostEnable;
    }

    public final boolean isFeedCommentEnable() {
        return feedCommentEnable;
    }

    public final boolean isFanFeedPostEnable() {
        return fanFeedPostEnable;
    }

    public final boolean isFanFeedCommentEnable() {
        return fanFeedCommentEnable;
    }
}
