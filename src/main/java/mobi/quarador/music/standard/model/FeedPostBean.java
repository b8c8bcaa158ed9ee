/*
 * Wraps an API FeedPost by copying its fields in the constructor, and overrides getters so missing
 * values come back as defaults instead of null: 0 for the id, the epoch for the creation time, and
 * empty objects for the context, multimedia and per-user data. It also builds SuperStarBean
 * entries from the star users and answers the FeedItem calls by picking URLs and sizes from the
 * multimedia, preferring the "preview" resolution. Shared URLs are hidden in the official package.
 */
package mobi.quarador.music.standard.model;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedMultimedia;
import io.swagger.client.feed.model.FeedMultimediaAspect;
import io.swagger.client.feed.model.FeedMultimediaResolution;
import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedPostMe;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.video.FeedItem;

import org.joda.time.DateTime;

public final class FeedPostBean extends FeedPost implements SuperStarHolder, FeedItem {

    /**
     * Filled in the constructor from the star users, so it is not null after construction.
     */
    public List<SuperStarBean> superStars = null;

    /**
     * Separate from the inherited top comments that the constructor copies.
     */
    public List<FeedComment> topComments = new ArrayList<>();

    public FeedPostBean(FeedPost sdkObj) {
        super.setPostId(sdkObj.getPostId());
        super.setPostType(sdkObj.getPostType());
        super.setPostStatus(sdkObj.getPostStatus());
        super.setSubscriberOnly(sdkObj.getSubscriberOnly());
        super.setCreatedAt(sdkObj.getCreatedAt());

        super.setForumId(sdkObj.getForumId());
        super.setEngagementCount(sdkObj.getEngagementCount());
        super.setCommentCount(sdkObj.getCommentCount());
        super.setReplyCount(sdkObj.getReplyCount());
        super.setSuperstarCount(sdkObj.getSuperstarCount());
        super.setStarUsers(sdkObj.getStarUsers());
        // Runs after the post id and star users are copied, because each SuperStarBean takes both
        // from this object.
        rebuildSuperStars();
        // Reverses the source post's comment list in place, so the caller's FeedPost sees the new
        // order too.
        Collections.reverse(sdkObj.getTopComments());
        super.setTopComments(sdkObj.getTopComments());

        super.setMe(sdkObj.getMe());
        super.setContext(sdkObj.getContext());
        super.setMultimedia(sdkObj.getMultimedia());
        super.setSharedUrl(sdkObj.getSharedUrl());
        super.setDeepLink(sdkObj.getDeepLink());
        super.setPinned(sdkObj.getPinned());

        // For a video or live post without a media URL, an empty URL is stored so getVideoUrl does
        // not return null; getMultimedia here yields a new object when none is set.
        if (getMediaKind().equals("video") &&
                (getMultimedia() == null || getMultimedia().getMediaUrl() == null)) {
            FeedMultimedia media = new FeedMultimedia();
            media.mediaUrl("");
            setMultimedia(media);
        } else if (getPostType() == FeedPost.PostTypeEnum.LIVE && getMultimedia() != null && getMultimedia().getMediaUrl().contains(".mp4")) {
            getMultimedia().setMediaUrl("");
        }
    }

    /**
     * LIVE and VIDEO both count as "video"; every other post type counts as "image".
     */
    public String getMediaKind() {
        switch (super.getPostType()) {
            case LIVE:
            case VIDEO:
                return "video";
            default:
                return "image";
        }
    }

    @Override
    public long getFeedId() {
        return getPostId();
    }

    @Override
    public String getVideoUrl() {
        // Image posts give an empty string; video posts give the media URL, which the constructor
        // made non-null for the multimedia it received.
        if (getMediaKind().equals("video")) {
            return getMultimedia().getMediaUrl();
        }

        return "";
    }

    @Override
    public String getCoverUrl() {
        // The multimedia's live channel name serves as the cover URL.
        return getMultimedia() != null ? getMultimedia().getLiveChannelName() : "";
    }

    @Override
    public String getAudioUrl() {
        // Example: with a "preview" resolution at URL P and a main URL M, this returns P; without
        // the preview key it returns M.
        if (getMultimedia() != null && getMultimedia().getResolutions() != null && getMultimedia().getResolutions().containsKey("preview")) {
            return getMultimedia().getResolutions().get("preview").getMediaUrl();
        } else if (getMultimedia() != null) {
            return getMultimedia().getMediaUrl();
        }

        return "";
    }

    @Override
    public List<SuperStarBean> getSuperStars() {
        // The constructor already filled the list, so this build runs only if superStars was set
        // back to null.
        if (superStars == null) {
            superStars = new ArrayList<>();

            List<FeedStarUser> sdkObj = getStarUsers();
            if (sdkObj != null) {
                for (FeedStarUser starUser : sdkObj) {
                    SuperStarBean superStar = new SuperStarBean();
                    superStar.userId = starUser.getUserId();
                    superStar.postId = getPostId();
                    superStar.starCount = starUser.getSuperstarCount();
                    superStar.userIcon = starUser.getPortraitUrl();
                    superStar.userName = starUser.getDisplayName();
                    superStar.setLastCommentId(starUser.getLatestCommentId());
                    superStar.isSuperFan = starUser.getSuperFan();

                    superStars.add(superStar);
                }
            }
        }

        return superStars;
    }

    /**
     * Rebuilds the super star list from the post's star users.
     */
    private void rebuildSuperStars() {
        // Refills the same list object on reuse, so anyone holding it sees the new entries.
        if (superStars == null) {
            superStars = new ArrayList<>();
        } else {
            superStars.clear();
        }

        List<FeedStarUser> sdkObj = getStarUsers();
        if (sdkObj != null) {
            for (FeedStarUser starUser : sdkObj) {
                SuperStarBean superStar = new SuperStarBean();
                superStar.userId = starUser.getUserId();
                superStar.postId = getPostId();
                superStar.starCount = starUser.getSuperstarCount();
                superStar.userIcon = starUser.getPortraitUrl();
                superStar.userName = starUser.getDisplayName();
                superStar.setLastCommentId(starUser.getLatestCommentId());
                superStar.isSuperFan = starUser.getSuperFan();

                superStars.add(superStar);
            }
        }
    }

    @Override
    public Long getPostId() {
        // A missing id reads as 0.
        return super.getPostId() == null ? 0L : super.getPostId().longValue();
    }

    @Override
    public Boolean getSubscriberOnly() {
        // True only when the post is marked subscriber-only and the remote subscription setting is
        // enabled.
        return super.getSubscriberOnly() && RemoteConfigHolder.config.subscription.isEnabled();
    }

    @Override
    public FeedPostMe getMe() {
        if (super.getMe() == null) {
            // The new empty FeedPostMe is stored, so later changes made through it are kept.
            super.setMe(new FeedPostMe());
        }
        return super.getMe();
    }

    @Override
    public DateTime getCreatedAt() {
        if (super.getCreatedAt() == null) {
            // The byte is widened to long, so this is the instant 0 milliseconds after the epoch.
            return new DateTime((byte) 0);
        }
        return super.getCreatedAt();
    }

    @Override
    public FeedMessageContext getContext() {
        if (super.getContext() == null) {
            // The empty context is returned without being stored, so each call gives a new object
            // and writes to it are not kept.
            return new FeedMessageContext();
        }
        return super.getContext();
    }

    @Override
    public FeedMultimedia getMultimedia() {
        // Likewise a new, unstored multimedia object on every call when none is set.
        return super.getMultimedia() == null ? new FeedMultimedia() : super.getMultimedia();
    }

    @Override
    public String getSharedUrl() {
        if (SysApplication.getInstance().isOfficialPackage) {
            // The official package gets an empty string instead of the post's URL.
            return "";
        }
        return super.getSharedUrl();
    }

    private FeedMultimediaResolution getPreviewResolution() {
        Map<String, FeedMultimediaResolution> resolutions = getMultimedia().getResolutions();
        // Null when there are no resolutions or no "preview" key.
        if (resolutions == null) {
            return null;
        }
        if (resolutions.containsKey("preview")) {
            return resolutions.get("preview");
        }
        return null;
    }

    private static FeedMultimediaAspect getResolutionAspect(FeedMultimediaResolution resolution) {
        if (resolution == null) {
            return null;
        }
        return resolution.getMediaAspect();
    }

    private static FeedMultimediaAspect getMultimediaAspect(FeedMultimedia multimedia) {
        if (multimedia == null) {
            return null;
        }
        return multimedia.getMediaAspect();
    }

    /**
     * Width of the preview resolution if known, else of the main media, else 0; e.g. no preview
     * aspect and a media aspect 720 wide gives 720.
     */
    public int getPreviewWidth() {
        FeedMultimediaAspect aspect = getResolutionAspect(getPreviewResolution());
        if (aspect != null && aspect.getWidth() != null) {
            return aspect.getWidth();
        }
        aspect = getMultimediaAspect(getMultimedia());
        if (aspect != null && aspect.getWidth() != null) {
            return aspect.getWidth();
        }
        return 0;
    }

    /**
     * Same fallback order as getPreviewWidth, applied to height.
     */
    public int getPreviewHeight() {
        FeedMultimediaAspect aspect = getResolutionAspect(getPreviewResolution());
        if (aspect != null && aspect.getHeight() != null) {
            return aspect.getHeight();
        }
        aspect = getMultimediaAspect(getMultimedia());
        if (aspect != null && aspect.getHeight() != null) {
            return aspect.getHeight();
        }
        return 0;
    }
}
