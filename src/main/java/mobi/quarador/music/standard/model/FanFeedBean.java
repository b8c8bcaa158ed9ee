/*
 * Plain data holder for one fan-feed post, filled field by field and read through the FeedItem and
 * SuperStarHolder methods. The type code drives both name methods, the list getters create empty
 * lists on first call so callers get no null, and the count setters accept only positive values.
 */
package mobi.quarador.music.standard.model;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedContent;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.video.FeedItem;

public final class FanFeedBean implements SuperStarHolder, FeedItem {

    /**
     * Returned by both getFeedId and getPostIdLong.
     */
    public long postId;
    public int state;
    public String sharingLink;
    public long createTime;
    public long userId;
    public String userName;
    public String userIcon;
    public boolean isSuperFan;

    public FanFeedContent content;

    // type : 1-视频,2-直播,3-图片
    public int type;
    public String deepLink;
    public String video;
    public String liveChannel;
    public String photo;

    public String photoThumbnail;

    /**
     * 音乐链接(可空)
     */
    public String music;

    public int badgeCount;
    public int rankCount;

    /**
     * Changed by setSuperstarCount only when positive; direct writes to the public field skip that
     * check.
     */
    public int superstarCount;
    public int selfSuperstarCount;
    public int commentCount;
    public int engagementCount;
    public List<FanFeedComment> topComments;

    public boolean isDownloadTopFans;
    /**
     * Stays null until getSuperStars creates it.
     */
    public List<SuperStarBean> superStarList = null;
    public int nextStartPosition;

    @Override
    public String toString() {
        return "FanFeedBean{" +
                "postId=" + postId +
                ", state=" + state +
                ", sharingLink='" + sharingLink + '\'' +
                ", createTime=" + createTime +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", userIcon='" + userIcon + '\'' +
                ", isSuperFan=" + isSuperFan +
                ", content=" + content +
                ", deepLink='" + deepLink + '\'' +
                ", type=" + type +
                ", video='" + video + '\'' +
                ", liveChannel='" + liveChannel + '\'' +
                ", photo='" + photo + '\'' +
                ", photoThumbnail='" + photoThumbnail + '\'' +
                ", music='" + music + '\'' +
                ", superstarCount=" + superstarCount +
                ", selfSuperstarCount=" + selfSuperstarCount +
                ", commentCount=" + commentCount +
                ", engagementCount=" + engagementCount +
                ", topComments=" + topComments +
                ", isDownloadTopFans=" + isDownloadTopFans +
                ", superStarList=" + superStarList +
                ", nextStartPosition=" + nextStartPosition +
                '}';
    }

    /**
     * Lower-case content kind: codes 1 and 2 both give "video"; 3 and any other code, e.g. 0, give
     * "image".
     */
    public String getContentType() {
        String typeName = "image";

        if (type == 1) {
            typeName = "video";
        } else if (type == 2) {
            typeName = "video";
        }

        return typeName;
    }


    @Override
    public long getFeedId() {
        return postId;
    }

    public long getPostIdLong() {
        return postId;
    }

    @Override
    public String getVideoUrl() {
        String url = video;

        return url;
    }

    public void setCommentCount(int comments) {
        // Zero or negative counts are ignored, so this setter cannot bring the count back to 0.
        if (comments > 0) {
            commentCount = comments;
        }
    }

    public void setSuperstarCount(int superstars) {
        if (superstars > 0) {
            superstarCount = superstars;
        }
    }

    /**
     * Creates and keeps an empty list when none is set, so later calls return that same list.
     */
    public List<FanFeedComment> getTopComments() {
        if (topComments == null) {
            topComments = new ArrayList<>();
        }
        return topComments;
    }

    @Override
    public List<SuperStarBean> getSuperStars() {
        if (superStarList == null) {
            superStarList = new ArrayList<>();
        }

        return superStarList;
    }

    /**
     * Upper-case label for the type; codes other than 1 to 3 give "UNKNOWN", whereas
     * getContentType falls back to "image".
     */
    public String getTypeName() {
        String typeName = "UNKNOWN";

        switch (type) {
            case 1:
                typeName = "VIDEO";
                break;
            case 2:
                typeName = "LIVE";
                break;
            case 3:
                typeName = "IMAGE";
                break;
        }

        return typeName;
    }

    /**
     * The FeedItem cover URL is taken from liveChannel.
     */
    @Override
    public String getCoverUrl() {
        return liveChannel;
    }

    /**
     * The FeedItem audio URL is the same video field that getVideoUrl returns.
     */
    @Override
    public String getAudioUrl() {
        return video;
    }

    public String getSharingLink() {
        // The official package gets an empty string; other builds get the stored link, which may
        // be null.
        if (SysApplication.getInstance().isOfficialPackage) {
            return "";
        }

        return sharingLink;
    }
}
