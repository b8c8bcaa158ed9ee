/*
 * Backs the reply screen of a fan-feed comment. Adapter position 0 shows the parent comment as a
 * header, and each later position shows the reply at index position minus one. Tapping a reply's
 * avatar toggles a per-user super-star menu. Delete and block controls work on the viewer's own
 * replies, or on any reply when an artist is logged in, and their result callbacks edit replies
 * and expandedPosition directly. Only one menu is open at a time: expandedPosition names the row
 * to reopen on rebind, and optionLayout and commentLayout hold the views currently shown.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentMeta;
import io.swagger.client.fanfeed.model.FanFeedContent;
import io.swagger.client.fanfeed.model.FanFeedReply;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.util.HashMap;
import java.util.List;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.FanFeedReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedCommentHolder;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedViewHolder;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

public final class FanFeedReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The parent comment; the delete and block callbacks lower its meta reply count.
     */
    public FanFeedComment comment;
    /**
     * Replies in display order, where index i is shown at adapter position i + 1. The delete and
     * block callbacks remove entries from this same list.
     */
    public List<FanFeedReply> replies;

    /**
     * Package-visible so the result callbacks can reach the activity's cached post and change
     * flag.
     */
    FanFeedReplyActivity activity;
    private RecyclerView recyclerView;
    private DisplayImageOptions imageOptions;

    public FanFeedCommentHolder commentHolder;
    /**
     * Adapter position of the row whose super-star menu stays open across rebinds, or -1 when none
     * is open.
     */
    public int expandedPosition;

    /**
     * Views of the menu currently shown; showSuperStarMenu hides them before opening another row's
     * menu.
     */
    private View optionLayout;
    private View commentLayout;
    /**
     * View type 0 is the header at position 0, and type 1 is every reply row. onCreateViewHolder
     * switches on the same literal values.
     */
    private final int headerType;
    private final int commentType;

    public FanFeedReplyAdapter(FanFeedReplyActivity activity, FanFeedComment comment, List<FanFeedReply> replies) {
        headerType = 0;
        commentType = 1;

        // No row starts expanded.
        expandedPosition = -1;
        this.activity = activity;

        // Images use disk caching only, clear the view before loading, are downsampled by an
        // integer factor and honour EXIF orientation. RGB_565 uses two bytes per pixel instead of
        // the four of ARGB_8888.
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(false);
            builder.cacheOnDisk(true);
            builder.resetViewBeforeLoading(true);
            builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
            builder.considerExifParams(true);

            imageOptions = builder.bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        this.comment = comment;
        this.replies = replies;
    }

    /**
     * Refreshes the list after a reply's user data arrives. replies.size() is the adapter position
     * of the last reply because the header takes position 0, so with 4 replies it is position 4.
     */
    public final void onUserResolved(FanFeedReply reply) {
        int adapterPosition = replies.size();

        FanFeedUser user = reply.getUser();
        // A missing user or an artist gets no menu, only a refresh.
        if (user == null || user.getIsArtist()) {
            notifyDataSetChanged();
            return;
        }

        // A user who already holds super stars has the menu reopened on that row by the rebind
        // that follows.
        if (user.getSuperstarCount() > 0) {
            expandedPosition = adapterPosition;
            notifyDataSetChanged();
            return;
        }

        notifyDataSetChanged();

        // For the signed-in user's own reply, the boost menu opens after 100 ms. The delay gives
        // the RecyclerView time to lay out the rows requested by notifyDataSetChanged, so the
        // holder lookup can find one.
        if (user.getMemberAppProfileId() == SysApplication.userId) {
            recyclerView.postDelayed(() -> showOptionsAt(adapterPosition, user), 100);
        }
    }

    private void showOptionsAt(int adapterPosition, FanFeedUser user) {
        // If the row is off screen or is not a reply row, the lookup gives no comment holder and
        // nothing is shown.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        if (holder instanceof FanFeedCommentHolder) {
            FanFeedCommentHolder commentHolder = (FanFeedCommentHolder) holder;
            showBoostMenu(commentHolder.superStarOptionLayout, commentHolder.commentLayout,
                    getSuperStarRecord(user), adapterPosition);
        }
    }

    @Override
    public final int getItemCount() {
        // The header row is counted even when replies is null, so the count is never below 1.
        return replies != null ? replies.size() + 1 : 1;
    }

    /**
     * Returns the cached super-star record for this post and user, or null for a null user.
     */
    private SuperStarBean getSuperStarRecord(FanFeedUser user) {
        if (user == null) {
            return null;
        }
        long profileId = user.getMemberAppProfileId();
        // The record is looked up by the constant 1, the post id and the user's profile id. A
        // missing record is built from the user and stored, so later binds share that object.
        SuperStarBean bean = SysApplication.getInstance().getFeedCacheItem(1, comment.getPostId(), profileId);

        if (bean == null) {
            bean = new SuperStarBean();
            bean.postId = comment.getPostId();
            bean.userId = profileId;
            bean.userName = user.getDisplayName();
            bean.starCount = user.getSuperstarCount();
            SysApplication.getInstance().putFeedCacheItem(1, comment.getPostId(), profileId, bean);
        }

        // The star count only rises here: a cached 3 with the user reporting 5 becomes 5, while a
        // cached 7 stays 7.
        if (user.getSuperstarCount() > bean.starCount) {
            bean.starCount = user.getSuperstarCount();
        }

        return bean;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onUserResolved and showOptionsAt, which look up holders on it and post delayed
        // work to it.
        this.recyclerView = recyclerView;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must agree with getItemViewType: type 1 inflates a reply row whose holder gets this
        // adapter, and type 0 inflates the header.
        switch (viewType) {
            case 1:
                return new FanFeedCommentHolder(this,
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.notzz_comment_item, parent, false));

            case 0:
                return new FanFeedViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.comment_header_layout, parent, false));

            default:
                throw new RuntimeException("there is no type that matches the type " +
                        viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reply rows need the position to index replies; the header binds only from comment.
        if (holder instanceof FanFeedCommentHolder) {
            onBindItemHolder((FanFeedCommentHolder) holder, position);
            return;
        }

        if (holder instanceof FanFeedViewHolder) {
            onBindHeaderHolder((FanFeedViewHolder) holder);
        }
    }

    private void onBindHeaderHolder(FanFeedViewHolder holder) {

        FanFeedCommentMeta commentMeta = comment.getMeta();
        // See more is offered only while the comment has more replies than its top replies and the
        // activity reports more data. For example, 10 replies with 3 top replies and more data
        // enables it.
        holder.setSeeMoreEnabled(commentMeta.getReplyCount() > commentMeta.getTopReplies().size() &&
                FanFeedReplyActivity.hasMoreData);
        holder.setTime(comment.getCreateTime());

        FanFeedUser user = comment.getUser();

        final String name = FeedUtil.resolveDisplayName(user.getIsArtist(),
                user.getMemberAppProfileId(), user.getDisplayName());
        final String avatar = FeedUtil.resolveAvatarUrl(user.getIsArtist(),
                user.getMemberAppProfileId(), user.getUserIcon());

        holder.loadIcon(avatar);

        holder.setSubIconVisible(FeedUtil.canSeeFanFeed(user.getIsSuperfan(),
                user.getMemberAppProfileId()));

        TextView messageView = holder.messageView;
        ImageView articonView = holder.articonView;

        // Users in the hidden-fans set show only their name and a fixed marker. Returning here
        // skips the sticker and the article text.
        if (SysApplication.getInstance().hideFansViewModel.getHiddenFans().contains(user.getMemberAppProfileId())) {
            articonView.setVisibility(View.GONE);
            messageView.setText(FeedUtil.buildFormattedText(name, "\ud83d\udeab"));
            return;
        }

        FanFeedContent content = comment.getContent();

        // type 4 is a sticker post
        if (content.getType() == 4) {
            articonView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(StickerAssetUtil.resolveStickerImageUrl(FeedUtil.extractPhotoOrIcon(content.getMetadata())), articonView, imageOptions);

            messageView.setText(FeedUtil.buildFormattedText(name, ""));
        } else {
            articonView.setVisibility(View.GONE);

            messageView.setText(F2FUtil.getInstance().buildTextWithInput(name,
                    content.getArticle(), activity.editText));

            // The article text may hold links, and this movement method makes them respond to
            // taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Binds the reply at position - 1, since position 0 is the header: position 1 shows
     * replies.get(0).
     */
    private void onBindItemHolder(FanFeedCommentHolder holder, int position) {
        new StringBuilder("onBindItemHolder(").append(position).append(")");

        FanFeedReply reply = replies.get(position - 1);
        FanFeedReplyActivity owner = activity;

        // Recycled holders may carry state from another reply, so these views are hidden before
        // binding.
        holder.rankTextView.setVisibility(View.GONE);
        holder.superstarLayout.setVisibility(View.GONE);
        holder.replyButton.setVisibility(View.GONE);
        holder.replyMoreTextView.setVisibility(View.GONE);

        FanFeedUser user = reply.getUser();
        // A reply without a user shows no avatar or name, and its recycled row keeps no listener.
        if (user == null) {
            ImageLoader.getInstance().displayImage(null, holder.iconImageView, holder.avatarOptions);
            holder.iconImageView.setOnClickListener(null);
            holder.bindComment(0L, "", owner.editText, reply);
            return;
        }

        long profileId = user.getMemberAppProfileId();
        final String avatar = FeedUtil.resolveAvatarUrl(user.getIsArtist(),
                profileId, user.getUserIcon());

        ImageLoader.getInstance().displayImage(avatar, holder.iconImageView, holder.avatarOptions);

        holder.setSubIconVisible(FeedUtil.canSeeFanFeed(user.getIsSuperfan(), profileId));

        holder.bindComment(profileId,
                FeedUtil.resolveDisplayName(user.getIsArtist(),
                        profileId, user.getDisplayName()),
                owner.editText,
                reply);

        final View optionLayout = holder.superStarOptionLayout;
        final View commentLayout = holder.commentLayout;
        final ImageView iconImageView = holder.iconImageView;

        // The super-star record drives the avatar menu and the delete and block controls below.
        final SuperStarBean bean = getSuperStarRecord(reply.getUser());

        if (bean != null) {
            // Only the row named by expandedPosition keeps its menu open. Every other bound row
            // hides its boost buttons, so a recycled holder never shows a stale menu.
            if (position == expandedPosition) {
                showSuperStarMenu(optionLayout, commentLayout, bean);
            } else {
                FanFeedBoostManager.getInstance().hideBoostButtons(optionLayout, commentLayout);
            }

            iconImageView.setOnClickListener(v -> onCommentOptionClick(optionLayout,
                    commentLayout, user, position, bean, v));

            boolean ownPost = SysApplication.userId == user.getMemberAppProfileId();
            boolean myArtist = SysApplication.getInstance().isArtistLoggedIn();
            // Delete and block appear for the viewer's own reply, or for any reply when an artist
            // is logged in, and only for replies with a positive reply id.
            boolean showChange = (ownPost || myArtist) && reply.getReplyId() > 0;

            View deleteLayout = holder.deleteLayout;
            View blockLayout = holder.blockLayout;

            if (showChange) {
                deleteLayout.setOnClickListener(v -> deleteReply(holder, reply, v));
                blockLayout.setOnClickListener(new BlockClickListener(this, reply, holder));
            } else {
                // Clearing the listeners stops a recycled holder from acting on a previous reply.
                deleteLayout.setOnClickListener(null);
                blockLayout.setOnClickListener(null);
            }

            // Tapping the comment body closes any open action views.
            commentLayout.setOnClickListener(v -> hideCommentOptions(holder, v));
        }
    }

    /**
     * Toggles the avatar menu. An open menu closes and clears expandedPosition, and artists get
     * nothing. Users with super stars get the menu at once, scrolled into view. The signed-in user
     * without stars gets the boost flow from showBoostMenu.
     */
    private void onCommentOptionClick(View optionLayout, View commentLayout,
                                      FanFeedUser user, int position,
                                      SuperStarBean bean, View v) {
        if (optionLayout.getVisibility() == View.VISIBLE) {
            expandedPosition = -1;
            FanFeedBoostManager.getInstance().hideBoostButtons(optionLayout, commentLayout);
            return;
        }

        if (!user.getIsArtist()) {
            if (user.getSuperstarCount() > 0) {
                expandedPosition = position;
                showSuperStarMenu(optionLayout, commentLayout, bean);
                activity.scrollToPosition(position);
                return;
            }

            if (user.getMemberAppProfileId() == SysApplication.userId) {
                showBoostMenu(optionLayout, commentLayout, bean, position);
            }
        }
    }

    /**
     * Closes the row's action views, then sends the delete only when the post, comment and reply
     * ids are all positive; otherwise it returns without a request.
     */
    private void deleteReply(FanFeedCommentHolder holder, FanFeedReply reply, View v) {
        holder.resetActionViews();

        final long postId = reply.getPostId();
        final long commentId = reply.getCommentId();
        final long replyId = reply.getReplyId();

        if (postId <= 0 || commentId <= 0 || replyId <= 0) {
            return;
        }

        // The change flag is set before the request, so it stays set even if the delete later
        // fails.
        activity.isReplyChanged = true;

        ApiManager.getInstance().getFanFeedClient().deleteReply(postId, commentId,
                replyId, new DeleteResultCallback(this, reply));
    }

    private static void hideCommentOptions(FanFeedCommentHolder holder, View v) {
        holder.resetActionViews();
    }

    /**
     * Runs the boost API call for this record. When the status changes, it updates the activity's
     * boost count and opens the super-star menu on that position.
     */
    private void showBoostMenu(View optionLayout, View commentLayout, final SuperStarBean bean,
                               int position) {
        FanFeedBoostManager.getInstance().callBoostApi(bean, 1, new ActionListener() {
            @Override
            public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onCallApiStart:
                        // do progress loading animation here...
                        activity.showProgress(true);
                        break;
                    // onFail falls through to onCancel, so the progress indicator is hidden in
                    // both cases. A failure whose params hold isNoCredit also rebinds every row.
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            notifyDataSetChanged();
                        }
                    case onCancel:
                        activity.showProgress(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStatusChanged(int newStatus) {

                activity.updateBoostCount(bean.starCount);

                // Setting expandedPosition keeps the menu open when the row is rebound later.
                expandedPosition = position;
                showSuperStarMenu(optionLayout, commentLayout, bean);
                activity.scrollToPosition(position);
                activity.showProgress(false);
            }
        });
    }

    /**
     * Opens the boost menu for one row. If option and comment differ from the tracked views, the
     * old menu is hidden and these views become the tracked ones.
     */
    final void showSuperStarMenu(View option, View comment, final SuperStarBean bean) {
        if (optionLayout != option || commentLayout != comment) {
            switchOptionLayout(option, comment);
        }

        // The first button's star amount comes from the cached post's first entry and from this
        // record's user and star count. When it is 0 or below that button gets no listener, and
        // the step button gets a listener only when the step is positive.
        int topRanked1Stars = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(activity.cachedPost), bean.userId, bean.starCount);
        int quarterRanked1Stars = FeedUtil.getBoostStep();

        FanFeedBoostManager.getInstance().bindBoostButtons(activity, bean, option, comment,
                topRanked1Stars, (topRanked1Stars <= 0) ? null : new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                        switch (event) {
                            case onClick:
                                //send tracker event
                                if (params instanceof com.milevio.EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyPortraitBoostMenuItemTap",
                                            ((com.milevio.EventParams) params).setCommentId(FanFeedReplyAdapter.this.comment.getCommentId()));
                                }
                                activity.showProgress(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    notifyDataSetChanged();
                                }
                            case onCancel:
                                activity.showProgress(false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int newStatus) {
                        new StringBuilder("originalRank: ").append(bean.rank).append(", newRank: ")
                                .append(activity.cachedPost.getSuperStars().indexOf(bean)).append(1);
                        // After a successful boost every row is rebound, and the boost count is
                        // refreshed when the record is the viewer's own. The menu then reopens
                        // with the same views so the new star totals are shown.
                        notifyDataSetChanged();

                        if (bean.userId == SysApplication.userId) {
                            activity.updateBoostCount(bean.starCount);
                        }

                        activity.showProgress(false);
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();

                        showSuperStarMenu(option, comment, bean);
                    }
                }, quarterRanked1Stars, (quarterRanked1Stars > 0) ? new ActionListener() {
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                        switch (event) {
                            case onClick:
                                //send tracker event
                                if (params instanceof com.milevio.EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyPortraitBoostMenuItemTap",
                                            ((com.milevio.EventParams) params).setCommentId(FanFeedReplyAdapter.this.comment.getCommentId()));
                                }
                                activity.showProgress(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    notifyDataSetChanged();
                                }
                            case onCancel:
                                activity.showProgress(false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int newStatus) {
                        new StringBuilder("originalRank: ").append(bean.rank).append(", newRank: ")
                                .append(activity.cachedPost.getSuperStars().indexOf(bean)).append(1);
                        notifyDataSetChanged();

                        if (bean.userId == SysApplication.userId) {
                            activity.updateBoostCount(bean.starCount);
                        }

                        activity.showProgress(false);
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();

                        showSuperStarMenu(option, comment, bean);
                    }
                } : null, new ActionListener() {
                    // The third listener is always passed. It shows progress both at the API start
                    // and on a tap, and it logs taps to analytics with the comment id.
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                        switch (event) {
                            case onCallApiStart:
                                // do progress loading animation here...
                                activity.showProgress(true);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    notifyDataSetChanged();
                                }
                            case onCancel:
                                activity.showProgress(false);
                                break;
                            case onClick:
                                //send tracker event
                                if (params instanceof com.milevio.EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyPortraitBoostMenuItemTap",
                                            ((com.milevio.EventParams) params).setCommentId(FanFeedReplyAdapter.this.comment.getCommentId()));
                                }
                                activity.showProgress(true);
                                break;
                            // A released long press is only logged; it does not show progress.
                            case onReleaseLongPress:
                                //send tracker event
                                if (params instanceof com.milevio.EventParams) {
                                    SysApplication.getInstance().amplitudeClient.logEvent("FanReplyPortraitBoostMenuItemPress",
                                            ((com.milevio.EventParams) params).setCommentId(FanFeedReplyAdapter.this.comment.getCommentId()));
                                }

                                break;
                        }
                    }

                    @Override
                    public void onStatusChanged(int newStatus) {
                        new StringBuilder("originalRank: ").append(bean.rank).append(", newRank: ")
                                .append(activity.cachedPost.getSuperStars().indexOf(bean)).append(1);
                        notifyDataSetChanged();

                        if (bean.userId == SysApplication.userId) {
                            activity.updateBoostCount(bean.starCount);
                        }

                        activity.showProgress(false);
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();

                        showSuperStarMenu(option, comment, bean);
                    }
                });
    }

    /**
     * Clears the open menu and rebinds the row that had it, so onBindItemHolder hides its boost
     * buttons.
     */
    public final void resetExpandedPosition() {
        int position = expandedPosition;
        expandedPosition = -1;
        notifyItemChanged(position);

    }

    /**
     * Hides the previously tracked menu before tracking the new views; showSuperStarMenu calls
     * this only when the views differ.
     */
    private void switchOptionLayout(View option, View comment) {
        FanFeedBoostManager.getInstance().hideBoostButtons(optionLayout, commentLayout);

        optionLayout = option;
        commentLayout = comment;
    }

    @Override
    public final int getItemViewType(int position) {
        // Position 0 is the header; every other position is a reply row.
        return position == 0 ? headerType : commentType;
    }
}
