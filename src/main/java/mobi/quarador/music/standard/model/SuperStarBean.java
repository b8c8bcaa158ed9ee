/*
 * One user's super-star entry on a post: who they are, how many stars they gave and their latest
 * comment. The comment setters keep lastCommentId in step with the comment object, and the name
 * and icon getters fill missing values from userBean, the icon falling back further to a bundled
 * drawable.
 */
package mobi.quarador.music.standard.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.feed.model.FeedComment;

import mobi.quarador.music.standard.application.SysApplication;

public final class SuperStarBean {
    public long userId;
    public long lastCommentId;
    public long postId;
    public boolean isSuperFan;

    public int starCount;
    public String userIcon;
    public String userName;

    public FeedComment lastComment;
    public FanFeedComment lastFanFeedComment;

    public int rank;
    /**
     * Fallback source for name and icon; the getters skip it when null.
     */
    private UserBean userBean;


    @Override
    public String toString() {
        return "SuperStarBean{" +
                "userId=" + userId +
                ", lastCommentId=" + lastCommentId +
                ", postId=" + postId +
                ", isSuperFan=" + isSuperFan +
                ", starCount=" + starCount +
                ", userIcon='" + userIcon + '\'' +
                ", userName='" + userName + '\'' +
                ", lastComment=" + lastComment +
                ", lastFanFeedComment=" + lastFanFeedComment +
                ", rank=" + rank +
                ", userBean=" + userBean +
                '}';
    }

    public SuperStarBean() {
    }

    public SuperStarBean(long postId) {
        this.postId = postId;
    }

    public boolean isSuperFan() {
        return isSuperFan;
    }

    public SuperStarBean setLastCommentId(Long lastCommentId) {
        // A null id is stored as 0.
        this.lastCommentId = lastCommentId == null ? 0 : lastCommentId;

        return this;
    }

    public SuperStarBean setLastFanComment(FanFeedComment lastFanFeedComment) {
        this.lastFanFeedComment = lastFanFeedComment;
        // lastCommentId becomes 0 when the comment or its id is null; returns this so calls can be
        // chained.
        this.lastCommentId = lastFanFeedComment == null ? 0 : lastFanFeedComment.getCommentId() == null ? 0 : lastFanFeedComment.getCommentId();

        return this;
    }

    public void setLastComment(FeedComment lastComment) {
        this.lastComment = lastComment;
        // Same id rule for a feed comment; unlike the fan-comment setters, this one returns
        // nothing.
        this.lastCommentId = lastComment == null ? 0 : lastComment.getCommentId() == null ? 0 : lastComment.getCommentId();
    }

    public void setLastFanFeedComment(FanFeedComment lastFanFeedComment) {
        this.lastFanFeedComment = lastFanFeedComment;
        this.lastCommentId = lastFanFeedComment == null ? 0 : lastFanFeedComment.getCommentId() == null ? 0 : lastFanFeedComment.getCommentId();
    }


    public long getUserId() {
        return userId;
    }

    public int getStarCount() {
        return starCount;
    }

    public String getUserIcon() {
        // The fallback is written back into userIcon, so later calls return it directly.
        if (TextUtils.isEmpty(userIcon) && userBean != null) {
            userIcon = userBean.icon;
        }

        if (TextUtils.isEmpty(userIcon)) {
            userIcon = "drawable://2131230968";
        }

        return userIcon;
    }

    public String getUserName() {
        // The name falls back to userBean as well but has no default, so this can return null.
        if (TextUtils.isEmpty(userName) && userBean != null) {
            userName = userBean.name;
        }
        return userName;
    }

    public SuperStarBean loadMyProfile() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance());
        // Missing profile values become empty strings, which getUserIcon then replaces with its
        // fallback.
        userIcon=preference.getString("myIcon", "");
        userName=preference.getString("myNickName", "");

        return this;
    }
}
