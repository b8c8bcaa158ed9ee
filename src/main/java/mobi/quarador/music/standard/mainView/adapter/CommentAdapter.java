/*
 * Feeds the comment screen's RecyclerView for one feed post as a flat list: a header row for the
 * post, the post's top comments, an optional bar row, then a section of star-user replies that can
 * grow and shrink. setThread calls rebuildItems, which builds the reply section from the post's
 * super stars first and records the comment ids shown there, then filters the comment section
 * against those ids so the first replies are not repeated above. getItemCount, getItemViewType,
 * getItem and the find and notify helpers all assume this same row order. Portrait taps open boost
 * menus whose callbacks re-rank or rebuild rows, and after each refresh the selected row is found
 * again from the activity's boost target.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.viewHolder.CommentViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.FanViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.NotzzCommentViewHolder;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedTranslator;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.ParamMap;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

import com.milevio.EventParams;

/**
 * Also acts as the ReplyOptionsHost, so isOptionVisible and dismissOptions page the reply section
 * in batches of three.
 */
public final class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ReplyOptionsHost {

    public CommentActivity activity;
    /**
     * Rows 1..comments.size(), taken from the post's top comments minus any whose id is in
     * topCommentIds.
     */
    public List<FeedComment> comments = new ArrayList<>();
    public FeedPostBean thread;
    /**
     * Held in reverse rank order, because buildReplies inserts each entry at index 0, so the last
     * row of the list is rank 1.
     */
    public List<SuperStarBean> replies = new ArrayList<>();
    /**
     * Set only by getTopReplies and only to true, when the post has at least one super star; it
     * adds the bar row to every position formula.
     */
    private boolean hasTopReplies;
    /**
     * Comment ids of at most three top-ranked replies, used by filterHiddenComments so those
     * comments are not listed twice.
     */
    public Set<Long> topCommentIds = new HashSet<>();
    /**
     * True when the post has more than three super stars; it sets whether the bar's button is
     * visible.
     */
    private boolean hasMoreReplies;
    /**
     * Size of the reply section just before a rebuild, so buildReplies can keep an expanded
     * section expanded instead of falling back to three rows.
     */
    public int previousReplyCount = 0;
    public NotzzCommentViewHolder holder;
    /**
     * Adapter position whose boost menu is open, or -1 when none is.
     */
    public int selectedPosition = -1;
    /**
     * The option and comment views whose boost buttons are currently shown, kept so that opening
     * another menu can hide them first.
     */
    private View selectedOptionView;
    private View selectedCommentView;
    public RecyclerView recyclerView;
    /**
     * Users hidden by the current user, read once at construction; their comments get no reply
     * controls.
     */
    private Set<Long> blockedUserIds;
    private FeedTranslator translationManager;

    public CommentAdapter(CommentActivity activity) {
        // The lists are still empty here, so refreshUserTags below only registers them with the
        // tagging data before anything is loaded.
        this.blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();
        this.activity = activity;
        refreshUserTags();
        this.translationManager = SysApplication.getInstance().getUserPlatform();
    }

    /**
     * Hides the boost buttons on the previously selected pair of views before remembering the new
     * pair, so only one menu stays open at a time.
     */
    private void updateSelectedViews(View optionView, View commentView) {
        if (selectedOptionView != optionView || selectedCommentView != commentView) {
            FanFeedBoostManager.getInstance().hideBoostButtons(selectedOptionView, selectedCommentView);
            selectedOptionView = optionView;
            selectedCommentView = commentView;
        }
    }

    /**
     * Sets a flag on the activity before leaving for a comment thread, so the activity scrolls
     * when the list is refreshed on return.
     */
    public final void markRefreshed() {
        activity.isPendingScroll = true;
    }

    /**
     * Builds the first reply batch and sets the two section flags from the post's super star
     * count. With five super stars and previousReplyCount 0, hasMoreReplies is true and three
     * replies come back.
     */
    public final List<SuperStarBean> getTopReplies(FeedPostBean post) {
        List<SuperStarBean> stars = new ArrayList<>();
        if (post == null) return stars;
        
        List<SuperStarBean> superStars = post.getSuperStars();
        if (superStars != null && superStars.size() > 0) {
            hasTopReplies = true;
            hasMoreReplies = superStars.size() > 3;
            // Start value 1 is what lets buildReplies record these entries in topCommentIds; later
            // batches pass a larger start.
            stars.addAll(buildReplies(1, superStars));
        }
        return stars;
    }

    /**
     * Builds a placeholder comment for a star user who has no real comment. Its commentId of 0 is
     * what hides the reply controls, blocks deletion and makes reportComment skip it.
     */
    public static FeedComment createStarComment(long postId, long userId, String userName, String userIcon, boolean isSuperFan) {
        return new FeedComment().postId(postId)
                .commentId(0L)
                .context(new FeedMessageContext().message("⭐️"))
                .author(new FeedStarUser().userId(userId)
                        .displayName(userName)
                        .portraitUrl(userIcon)
                        .superFan(isSuperFan));
    }

    /**
     * Takes the first min(size, max(previousReplyCount, 3)) super stars and makes sure each has a
     * lastComment, either a new placeholder or a real comment whose author data is copied back
     * onto the star. Example: four stars A to D with previousReplyCount 0 give a limit of 3 and
     * return [C, B, A].
     */
    private List<SuperStarBean> buildReplies(int start, List<SuperStarBean> superStars) {
        List<SuperStarBean> replies = new ArrayList<>();
        if (superStars == null) return replies;
        
        int size = superStars.size();
        int checkLimit = previousReplyCount > 3 ? previousReplyCount : 3;
        int maxCount = size > checkLimit ? checkLimit : size;
        
        for (int index = 0; index < maxCount; index++) {
            SuperStarBean superstar = superStars.get(index);
            FeedComment comment = superstar.lastComment;
            if (comment == null) {
                // Storing the placeholder on the star means later binds and preloads reuse the
                // same object instead of creating a new one.
                comment = createStarComment(superstar.postId, superstar.userId, superstar.getUserName(), superstar.getUserIcon(), superstar.isSuperFan);
                superstar.setLastComment(comment);
            } else {
                FeedStarUser author = comment.getAuthor();
                if (author != null) {
                    superstar.userName = author.getDisplayName();
                    superstar.userIcon = author.getPortraitUrl();
                    superstar.isSuperFan = author.getSuperFan();
                }
            }
            // Only the first batch records ids, and at most three of them, so replies loaded later
            // by isOptionVisible may also appear in the comment section.
            if (start == 1 && topCommentIds.size() < 3) {
                topCommentIds.add(comment.getCommentId());
            }
            // Prepending reverses rank order; onBindViewHolder relies on this when it computes
            // rank from the distance to the end of the list.
            replies.add(0, superstar);
        }
        return replies;
    }

    /**
     * Returns the post's top comments except those already shown as top replies; getTopReplies has
     * to run first so that topCommentIds is filled.
     */
    public final List<FeedComment> getThreadComments(FeedPostBean post) {
        List<FeedComment> comments = new ArrayList<>();
        if (post == null) return comments;
        comments.addAll(filterHiddenComments(post.topComments));
        return comments;
    }

    public final List<FeedComment> filterHiddenComments(List<FeedComment> commentList) {
        List<FeedComment> filtered = new ArrayList<>();
        if (commentList == null) return filtered;
        for (FeedComment item : commentList) {
            if (!topCommentIds.contains(item.getCommentId())) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Passes the adapter's current comment and reply lists to the user-tagging data, so it has to
     * run again each time both lists are rebuilt.
     */
    public final void refreshUserTags() {
        UserTaggingLocal.INSTANCE.updateData(comments, replies);
    }

    public final void setThread(FeedPostBean post) {
        this.thread = post;
        rebuildItems();
    }

    /**
     * The order matters: topCommentIds is cleared and refilled by getTopReplies before
     * getThreadComments filters against it, and previousReplyCount is read before replies is
     * cleared.
     */
    private void rebuildItems() {
        topCommentIds.clear();
        previousReplyCount = replies.size();
        replies.clear();
        replies.addAll(getTopReplies(this.thread));
        comments.clear();
        comments.addAll(getThreadComments(this.thread));
        refreshUserTags();
        refreshAll();
    }

    /**
     * Runs the same steps as rebuildItems; preloadReplies uses it when a re-ranked star falls
     * outside the rows already shown.
     */
    private void refreshReplies() {
        topCommentIds.clear();
        previousReplyCount = replies.size();
        replies.clear();
        replies.addAll(getTopReplies(this.thread));
        comments.clear();
        comments.addAll(getThreadComments(this.thread));
        refreshUserTags();
        refreshAll();
    }

    /**
     * Called after a boost moves a star from oldRank to newRank. It first gives every star at
     * indices newRank through min(oldRank, size - 1) a lastComment so those rows can be bound.
     */
    public final void preloadReplies(int newRank, int oldRank) {
        List<SuperStarBean> allSuperStars = thread.getSuperStars();
        int bound = allSuperStars.size() - 1;
        int endIndex = oldRank > bound ? bound : oldRank;
        
        for (int index = newRank; index <= endIndex; index++) {
            SuperStarBean superstar = allSuperStars.get(index);
            if (superstar.lastComment == null) {
                FeedComment starComment = createStarComment(superstar.postId, superstar.userId, superstar.getUserName(), superstar.getUserIcon(), superstar.isSuperFan);
                superstar.setLastComment(starComment);
            }
        }
        // A zero end index (the star had no earlier rank) or one that reaches past the loaded
        // replies needs a full rebuild. Otherwise the loaded rows are only re-sorted in place.
        if (endIndex <= 0 || endIndex >= replies.size()) {
            refreshReplies();
            return;
        }
        FeedUtil.sortSuperstars(replies, true);
        refreshAll();
    }

    /**
     * Turns a comment back into the placeholder form (id 0, no replies, star message) while
     * keeping the object, so every star holding it shows the placeholder.
     */
    private static void resetComment(FeedComment comment) {
        if (comment == null) return;
        comment.commentId(0L)
                .replyCount(0)
                .topReplies(null);

        FeedMessageContext context = comment.getContext();
        if (context != null) {
            context.setMessage("⭐️");
            context.setMacroArguments(null);
        }
    }

    /**
     * Removes a deleted comment from local state: the adapter list, the post's top comments, the
     * counters, and any star whose last comment it was. Placeholders and other ids below 1 are
     * ignored.
     */
    final void removeComment(FeedComment comment) {
        if (comment == null) return;
        Long commentId = comment.getCommentId();
        if (commentId != null && commentId >= 1L) {
            Iterator<FeedComment> iterator = comments.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                FeedComment feedComment = iterator.next();
                if (commentId.equals(feedComment.getCommentId())) {
                    // The break right after the removal matters: the loop stops before the
                    // iterator is used again on the changed list.
                    iterator.remove();
                    break;
                }
            }
            for (FeedComment topComment : this.thread.getTopComments()) {
                if (commentId.equals(topComment.getCommentId())) {
                    // Removing inside a for-each is only safe because break ends the loop before
                    // the next iteration step.
                    this.thread.getTopComments().remove(topComment);
                    break;
                }
            }
            for(FeedComment topComment2 : this.thread.topComments) {
                if (commentId.equals(topComment2.getCommentId())) {
                    this.thread.topComments.remove(topComment2);
                    break;
                }
            }

            FeedPostBean feedPostBean = this.thread;
            // Both counters drop by the comment itself plus its replies. With commentCount 10 and
            // replyCount 2 the new count is 7.
            feedPostBean.setCommentCount(Integer.valueOf((feedPostBean.getCommentCount().intValue() - 1) - comment.getReplyCount().intValue()));
            FeedPostBean feedPostBean2 = this.thread;
            feedPostBean2.setEngagementCount(Integer.valueOf((feedPostBean2.getEngagementCount().intValue() - 1) - comment.getReplyCount().intValue()));

            // Every loaded reply has a lastComment from buildReplies, so no null check is needed
            // here, unlike the loop over all super stars.
            for (int index = 0; index < replies.size(); index++) {
                FeedComment superstarComment = replies.get(index).lastComment;
                if (commentId.equals(superstarComment.getCommentId())) {
                    replies.get(index).lastCommentId = 0L;
                    resetComment(superstarComment);
                    break;
                }
            }
            int i2 = 0;
            while (i2 < this.thread.getSuperStars().size()) {
                FeedComment superStarComment2 = this.thread.getSuperStars().get(i2).lastComment;
                // super stars that were never shown may not have a comment yet
                if (superStarComment2 != null && commentId.equals(superStarComment2.getCommentId())) {
                    this.thread.getSuperStars().get(i2).lastCommentId = 0L;
                    resetComment(superStarComment2);
                    break;
                } else {
                    i2++;
                }
            }
            // The activity keeps its own star for the current user, which may be a separate object
            // from the thread's, so it is reset separately.
            SuperStarBean mySuperStar = activity.getMySuperstar();
            if (mySuperStar != null) {
                FeedComment superStarComment = mySuperStar.lastComment;
                if (superStarComment != null && commentId.equals(superStarComment.getCommentId())) {
                    mySuperStar.lastCommentId = 0L;
                    resetComment(superStarComment);
                }
            }
            // An update of the open post, not a new selection: the page takes it in place, unreloaded.
            SysApplication.getInstance().feedPostsViewModel.updateMode = 1;
            SysApplication.getInstance().feedPostsViewModel.updatePost(this.thread);
        }
    }

    /**
     * One header row, the comments, the replies, and one bar row when top replies exist. Example:
     * 2 comments, 3 replies and the bar give 2 + 1 + 3 + 1 = 7.
     */
    @Override // android.support.v7.widget.RecyclerView.Adapter
    public final int getItemCount() {
        List<FeedComment> commentList = this.comments;
        int commentSize = commentList == null ? 0 : commentList.size();
        
        List<SuperStarBean> replyList = this.replies;
        int replySize = replyList != null ? replyList.size() : 0;
        
        return commentSize + 1 + replySize + (this.hasTopReplies ? 1 : 0);
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        List<FeedComment> commentList = this.comments;
        int commentSize = commentList != null ? commentList.size() : 0;
        
        if (this.hasTopReplies && position == commentSize + 1) {
            return 2;
        }
        int boundary = commentSize + (this.hasTopReplies ? 1 : 0);
        if (position > boundary) {
            return 3;
        }
        return 1;
    }

    /**
     * Maps a position back to its data by the same row order: position 0 is the post, then the
     * comments, then the bar (skipped, so it maps to null), then the replies. Example: 2 comments
     * and the bar, position 5 gives reply index 5 - 1 - 2 - 1 = 1.
     */
    public final Object getItem(int position) {
        if (position < 0) return null;
        if (position == 0) return this.thread;
        
        int index = position - 1;
        int commentSize = this.comments.size();
        if (index < commentSize) {
            return this.comments.get(index);
        }
        
        index -= commentSize;
        if (this.hasTopReplies) {
            index--;
        }
        if (index >= 0 && index < this.replies.size()) {
            return this.replies.get(index);
        }
        return null;
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that other code can reach the attached list; the adapter itself only stores it.
        this.recyclerView = recyclerView;
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                return new CommentViewHolder(layoutInflater.inflate(R.layout.comment_header_layout, parent, false));
            // Comments and replies share one layout and holder; onBindViewHolder tells them apart
            // by the item's class, not by the view type.
            case 1:
            case 3:
                LayoutInflater layoutInflater2 = LayoutInflater.from(parent.getContext());
                return new NotzzCommentViewHolder(this, layoutInflater2.inflate(R.layout.notzz_comment_item, parent, false));
            case 2:
                LayoutInflater layoutInflater3 = LayoutInflater.from(parent.getContext());
                return new FanViewHolder(this, layoutInflater3.inflate(R.layout.notzz_comment_super_bar, parent, false));
            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            SysApplication.getInstance();
        }
        // Handles both comment and reply rows. Every control that is set in one branch is cleared
        // or hidden in the other, because holders are recycled between rows.
        if (holder instanceof NotzzCommentViewHolder) {
            Object item = getItem(position);
            if (item == null) return;

            NotzzCommentViewHolder viewHolder = (NotzzCommentViewHolder) holder;
            FeedComment comment;
            SuperStarBean superstar;

            if (item instanceof SuperStarBean) {
                superstar = (SuperStarBean) item;
                comment = superstar.lastComment;
                if (comment == null) return;
                
                // Rank counts up from the end of the list, so the last row is rank 1. The boost
                // callbacks compare this stored rank with the new index to choose between
                // preloadReplies and refreshAll.
                superstar.rank = getItemCount() - position;
                viewHolder.bindFeedItem(superstar, activity.editText);
            } else if (item instanceof FeedComment) {
                comment = (FeedComment) item;
                FeedStarUser userProfile = comment.getAuthor();
                // A plain comment gets its star data from the app cache by post and author, so a
                // comment by a star user can be boosted from the comment section too.
                superstar = SysApplication.getInstance().getFeedCacheItem(0, comment.getPostId(), userProfile != null ? userProfile.getUserId() : 0);
                viewHolder.bindComment(comment, activity.editText);
            } else {
                return;
            }

            View commentLayout = viewHolder.commentLayout;
            LinearLayout superStarOptionLayout = viewHolder.superStarOptionLayout;
            ImageView iconImageView = viewHolder.iconImageView;
            
            FeedStarUser profile = comment.getAuthor();
            String displayName = profile == null ? "" : profile.getDisplayName();
            long userId = profile == null ? 0L : profile.getUserId();
            boolean isArtist = profile != null && profile.getArtist();
            
            long superstarUserId = 0L;
            // A star id is used only when a star was found and the comment has a display name;
            // otherwise both canBoost and isSelf stay false.
            if (superstar != null && !TextUtils.isEmpty(displayName)) {
                superstarUserId = superstar.userId;
            }
            
            boolean canBoost = false;
            // Boosting needs a star user who is not the artist and who already has stars; isSelf
            // alone leads to the boost dialog from onPortraitTap instead.
            if (!isArtist && superstarUserId > 0L && superstar.starCount > 0) {
                canBoost = true;
            }
            boolean isSelf = false;
            if (superstarUserId > 0L && superstarUserId == SysApplication.userId) {
                isSelf = true;
            }
            
            if (canBoost) {
                superstar.userName = displayName;
                // Re-binding the selected position reopens its menu, which is how the menu comes
                // back after notifyItemChanged in updateHighlight.
                if (position == this.selectedPosition) {
                    showBoostMenu(superStarOptionLayout, commentLayout, superstar, position);
                } else {
                    FanFeedBoostManager.getInstance().hideBoostButtons(superStarOptionLayout, commentLayout);
                }
            } else {
                FanFeedBoostManager.getInstance().hideBoostButtons(superStarOptionLayout, commentLayout);
            }
            
            final FeedComment finalComment = comment;
            final boolean finalIsArtist = isArtist;
            final boolean finalCanBoost = canBoost;
            final boolean finalIsSelf = isSelf;
            final SuperStarBean finalSuperstar = superstar;
            // The position is read at tap time with getAdapterPosition, so rows inserted or
            // removed after binding do not leave it out of date.
            iconImageView.setOnClickListener((v) -> onPortraitTap(finalComment, finalIsArtist, finalCanBoost, finalIsSelf, superStarOptionLayout, commentLayout, viewHolder.getAdapterPosition(), finalSuperstar, v));
            
            TextView replyTextView = viewHolder.replyButton;
            // Reply, more-replies and thread taps exist only for real comments (id not 0) from
            // users who are not hidden; placeholders and hidden users get cleared listeners.
            if (comment.getCommentId() != 0L && !blockedUserIds.contains(userId)) {
                replyTextView.setVisibility(View.VISIBLE);
                final long finalUserId = userId;
                replyTextView.setOnClickListener((v) -> onReplyTap(finalComment, finalIsArtist, finalUserId, displayName, v));
                final long finalUserId2 = userId;
                viewHolder.bindReplyMore(comment.getReplyCount().intValue(), (v) -> onMentionTap(finalComment, finalIsArtist, finalUserId2, displayName, v));
                final long finalUserId3 = userId;
                commentLayout.setOnClickListener((v) -> onThreadTap(finalComment, viewHolder, finalIsArtist, finalUserId3, displayName, v));
            } else {
                replyTextView.setVisibility(View.GONE);
                viewHolder.bindReplyMore(0, null);
                commentLayout.setOnClickListener(null);
            }
            
            // Clears any loading state left on a recycled holder; onTranslateTap sets it again
            // only while a fetch is running.
            viewHolder.setTranslating(false);
            int textRes = comment.getContext().getTranslationToggle() ? R.string.OriginalTap : R.string.TranslationTap;
            viewHolder.setTranslateText(activity.getString(textRes));
            final FeedComment finalComment2 = comment;
            viewHolder.setTranslateListener((v) -> onTranslateTap(finalComment2, viewHolder, v));
            
            boolean isArtistLoggedIn = SysApplication.getInstance().isArtistLoggedIn();
            boolean isAuthor = false;
            if (SysApplication.userId == comment.getAuthor().getUserId()) {
                isAuthor = true;
            }
            // Delete and block are offered to the comment's author or a logged-in artist, and only
            // for real comments with a positive id.
            boolean canDelete = (isAuthor || isArtistLoggedIn) && comment.getCommentId() > 0L;
            
            LinearLayout deleteLayout = viewHolder.deleteLayout;
            LinearLayout blockLayout = viewHolder.blockLayout;
            if (canDelete) {
                deleteLayout.setOnClickListener((v) -> onDeleteTap(viewHolder, comment, v));
                blockLayout.setOnClickListener((v) -> onBlockTap(viewHolder, comment, v));
            } else {
                deleteLayout.setOnClickListener(null);
                blockLayout.setOnClickListener(null);
            }
        } else {
            if (holder instanceof FanViewHolder) {
                // The reply section can grow to at most 20 rows, so the bar shows as expanded
                // while fewer than min(20, super star count) replies are loaded.
                int superStarCount = thread.getSuperStars().size();
                int targetPosition = superStarCount > 20 ? 20 : superStarCount;
                
                FanViewHolder fanHolder = (FanViewHolder) holder;
                fanHolder.setExpanded(targetPosition > replies.size());
                fanHolder.setButtonVisible(hasMoreReplies);
                fanHolder.setCommentTime(activity.commentsCursor);
                fanHolder.setStarUserTime(activity.starUsersCursor);
            } else {
                if (holder instanceof CommentViewHolder) {
                    CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                    if (thread == null) return;
                    
                    boolean showSeeMore = false;
                    // More can be fetched while the activity reports the list as incomplete and
                    // the post's engagement count exceeds the top comments already held.
                    if (!CommentActivity.isListComplete && thread.getEngagementCount().intValue() > thread.topComments.size()) {
                        showSeeMore = true;
                    }
                    commentViewHolder.setSeeMoreEnabled(showSeeMore);
                    commentViewHolder.loadOfficialIcon();
                    commentViewHolder.setTime(thread.getCreatedAt());
                    
                    String artistName = OfficialImages.instance.getArtistName(activity);
                    if (thread.getSubscriberOnly()) {
                        artistName = artistName + " " + activity.getString(R.string.FeedSuperArticlePrefix);
                    }
                    
                    TextView messageView = commentViewHolder.messageView;
                    FeedMessageContext context = thread.getContext();
                    String message = context.getMessage();
                    String translatedMessage = context.getTranslatedMessage();
                    
                    // The translation is shown only when the toggle is on and the translated text
                    // is not empty; otherwise the original message is used.
                    if (!TextUtils.isEmpty(translatedMessage) && context.getTranslationToggle()) {
                        message = translatedMessage;
                    }
                    
                    // A pinned post gets a fixed marker in front; a null message becomes empty
                    // first so the builder gets no null.
                    if (thread.getPinned()) {
                        StringBuilder pinnedMessage = new StringBuilder();
                        pinnedMessage.append("\ud83d\udccc");
                        if (message == null) {
                            message = "";
                        }
                        pinnedMessage.append(message);
                        message = pinnedMessage.toString();
                    }
                    
                    CharSequence fullMessage = F2FUtil.getInstance().buildMessageWithInput(artistName, message, context.getMacroArguments(), activity.editText);
                    messageView.setText(fullMessage);
                    // LinkMovementMethod makes the clickable spans built into the message respond
                    // to taps.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * Logs the tap as admin, unboosted or boosted, then toggles the boost menu for boostable rows
     * or opens the boost dialog for the user's own star.
     */
    void onPortraitTap(FeedComment comment, boolean isArtist, boolean hasStars, boolean isOwner, View optionView, View commentView, int position, SuperStarBean superstar, View v) {
        SysApplication.getInstance().amplitudeClient.logEvent("CommentPortraitTap",
                new EventParams()
                        .setPostId(thread.getPostId())
                        .setCommentId(comment.getCommentId())
                .setType(isArtist ? EventParams.BoostType.admin.toString() : (!hasStars && !isOwner ? EventParams.BoostType.unboosted.toString() : EventParams.BoostType.boosted.toString()))
        );
        
        if (hasStars) {
            if (optionView.getVisibility() == View.VISIBLE) {
                // Closing clears the activity's boost target as well, so updateHighlight does not
                // reopen this menu on the next refresh.
                activity.setBoostTarget(-1L, 0, -1L);
                selectedPosition = -1;
                FanFeedBoostManager.getInstance().hideBoostButtons(optionView, commentView);
            } else {
                // The middle value records the section: 0 for a reply row past the bar, 1 for a
                // comment row. updateHighlight uses it to decide which section to search first.
                activity.setBoostTarget(comment.getCommentId(), position > comments.size() + 1 ? 0 : 1, comment.getAuthor().getUserId());
                selectedPosition = position;
                showBoostMenu(optionView, commentView, superstar, position);
            }
        } else if (isOwner) {
            showBoostDialog(superstar, position);
        }
    }

    /**
     * Opens the comment thread screen with the author as the mention target, except for artist
     * comments, which open without one.
     */
    private void onReplyTap(FeedComment comment, boolean isArtist, long userId, String displayName, View v) {
        ParamMap paramMap = isArtist ? null : new ParamMap().putParam("mentionUserId", Long.valueOf(userId)).putParam("mentionName", displayName);
        ActivityNavigator.openFeedComment(activity, comment, paramMap);
        markRefreshed();
    }

    /**
     * Follows the same path as onReplyTap, but is bound to the more-replies control.
     */
    private void onMentionTap(FeedComment comment, boolean isArtist, long userId, String displayName, View v) {
        ParamMap paramMap = isArtist ? null : new ParamMap().putParam("mentionUserId", Long.valueOf(userId)).putParam("mentionName", displayName);
        ActivityNavigator.openFeedComment(activity, comment, paramMap);
        markRefreshed();
    }

    /**
     * Hides the row's options before leaving, then opens the thread with the same mention rule as
     * onReplyTap.
     */
    private void onThreadTap(FeedComment comment, NotzzCommentViewHolder holder, boolean isArtist, long userId, String displayName, View v) {
        SysApplication.getInstance().amplitudeClient.logEvent("CommentThreadTap",
                new EventParams()
                        .setPostId(thread.getPostId())
                        .setCommentId(comment.getCommentId())
        );
        holder.hideOptions();
        ParamMap paramMap = isArtist ? null : new ParamMap().putParam("mentionUserId", Long.valueOf(userId)).putParam("mentionName", displayName);
        ActivityNavigator.openFeedComment(activity, comment, paramMap);
        markRefreshed();
    }

    /**
     * Switches a comment between original and translated text. A translation is fetched only the
     * first time; later switches flip the stored toggle and rebind the row. The analytics event is
     * logged at once, before any fetch finishes.
     */
    private void onTranslateTap(FeedComment comment, NotzzCommentViewHolder holder, View v) {
        long contextId = comment.getCommentId();
        FeedMessageContext context = comment.getContext();
        EventParams eventParams = new EventParams();
        
        if (!context.getTranslationToggle()) {
            if (context.getTranslatedMessage() == null) {
                holder.setTranslating(true);
                translationManager.getCommentTranslation(comment, new FeedTranslator.TranslateCallback() {
                    @Override
                    public final void onSuccess() {
                        // A fetch can succeed with no text, so the toggle is turned on only when
                        // there is something to show; the row is rebound on failure as well so the
                        // loading state clears.
                        if (!TextUtils.isEmpty(context.getTranslatedMessage())) {
                            context.setTranslationToggle(true);
                        }
                        notifyCommentChanged(comment.getCommentId());
                    }

                    @Override
                    public final void onFailure() {
                        notifyCommentChanged(comment.getCommentId());
                    }
                });
            } else {
                context.setTranslationToggle(true);
                notifyCommentChanged(comment.getCommentId());
            }
            eventParams.setStatus("Translation");
        } else {
            context.setTranslationToggle(false);
            notifyCommentChanged(comment.getCommentId());
            eventParams.setStatus("Original");
        }
        
        String locale = context.getLocale();
        if (!TextUtils.isEmpty(locale)) {
            eventParams.setLanguage(locale);
        }
        eventParams.setContextId(contextId);
        eventParams.setPostIdValue(comment.getPostId());
        SysApplication.getInstance().amplitudeClient.logEvent("CommentTranslateTap", eventParams);
    }

    /**
     * Proceeds only when showNoInternetIfNeeded returns true. The server request is sent and the
     * comment is removed locally without waiting for a reply.
     */
    private void onDeleteTap(NotzzCommentViewHolder holder, FeedComment comment, View v) {
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) return;
        holder.hideOptions();
        reportComment(comment.getCommentId(), false, null);
        removeComment(comment);
    }

    /**
     * Asks for a reason with two buttons; both lead to the same steps as delete, plus the block
     * flag and the chosen reason text.
     */
    private void onBlockTap(NotzzCommentViewHolder holder, FeedComment comment, View v) {
        final String spamReason = activity.getString(R.string.feed_block_spam);
        final String abuseReason = activity.getString(R.string.feed_block_abusive);
        
        DialogUtil.showTwoButtonDialog(activity, activity.getString(R.string.feed_block_message), spamReason, abuseReason, new DialogUtil.TwoButtonListener() {
            @Override
            public final void onLeftClick() {
                blockWithReason(spamReason);
            }

            @Override
            public final void onRightClick() {
                blockWithReason(abuseReason);
            }

            private void blockWithReason(String reason) {
                if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) return;
                holder.hideOptions();
                reportComment(comment.getCommentId(), true, reason);
                removeComment(comment);
            }
        });
    }

    /**
     * Runs the boost flow for the user's own star. The progress dialog opens when the API call
     * starts and closes on failure, cancel or a status change.
     */
    public final void showBoostDialog(SuperStarBean superstar, int position) {
        BoostManager.getInstance().callBoostApi(superstar, 1, new ActionListener() {
            @Override
            public final void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onCallApiStart:
                        activity.showProgressDialog(true);
                        return;
                    case onFail:
                        // A failure with the isNoCredit key rebinds every row before it falls
                        // through to closing the dialog.
                        if (params != null && params.containsKey("isNoCredit")) {
                            notifyDataSetChanged();
                        }
                        // fallthrough
                    case onCancel:
                        activity.showProgressDialog(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public final void onStatusChanged(int status) {
                // After a boost the activity's own count is updated and the list scrolls back to
                // the boosted row's position.
                activity.updateBoostCount(superstar.starCount);
                activity.scheduleScrollToPosition(position);
                activity.showProgressDialog(false);
            }
        });
    }

    /**
     * Resets the selection first, then rebinds the old row so it draws without its menu.
     */
    public final void clearHighlight() {
        int oldPosition = selectedPosition;
        selectedPosition = -1;
        notifyItemChanged(oldPosition);
    }

    /**
     * Clearing before the full rebind stops the old position being reopened if rows have moved;
     * updateHighlight then finds the target again by ids.
     */
    public final void refreshAll() {
        clearHighlight();
        notifyDataSetChanged();
        updateHighlight();
    }

    /**
     * Same order as refreshAll, but with a range insert so the existing rows keep their views.
     */
    public final void onRangeInserted(int positionStart, int itemCount) {
        clearHighlight();
        notifyItemRangeInserted(positionStart, itemCount);
        updateHighlight();
    }

    /**
     * Finds the row matching the activity's boost target. The section recorded in boostPosition is
     * searched first and the other section is the fallback, since the same comment can appear in
     * both.
     */
    private void updateHighlight() {
        long commentId = activity.boostCommentId;
        long userId = activity.boostUserId;
        
        if (commentId > -1L || userId > -1L) {
            if (activity.boostPosition == 0) {
                selectedPosition = findReplyPosition(commentId, userId);
                if (selectedPosition == -1) {
                    selectedPosition = findCommentPosition(commentId, userId);
                }
            } else {
                selectedPosition = findCommentPosition(commentId, userId);
                if (selectedPosition == -1) {
                    selectedPosition = findReplyPosition(commentId, userId);
                }
            }
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition);
            }
        }
    }

    /**
     * Comment rows start at position 1, after the header.
     */
    private int findCommentPosition(long commentId, long userId) {
        for (int index = 0; index < comments.size(); index++) {
            if (comments.get(index).getCommentId() == commentId && comments.get(index).getAuthor().getUserId() == userId) {
                return index + 1;
            }
        }
        return -1;
    }

    /**
     * Reply positions come after the header, the comments and the bar. Example: 2 comments, bar,
     * reply index 1 gives 2 + 1 + 1 + 1 = 5.
     */
    private int findReplyPosition(long commentId, long userId) {
        for (int index = 0; index < replies.size(); index++) {
            if (replies.get(index).lastCommentId == commentId && replies.get(index).lastComment.getAuthor().getUserId() == userId) {
                return (comments.size() + (hasTopReplies ? 1 : 0)) + index + 1;
            }
        }
        return -1;
    }

    /**
     * Opens the boost options for a star on the given views. Three listeners are passed: the first
     * only when defaultStars is above 0, the second only when boostStep is above 0, and the third
     * always.
     */
    private void showBoostMenu(View optionView, View commentView, SuperStarBean superstar, int position) {
        if (selectedOptionView != optionView || selectedCommentView != commentView) {
            updateSelectedViews(optionView, commentView);
        }
        
        // defaultStars comes from the post's first entry and the star's current count; when it is
        // 0 or below, the first option gets no listener.
        int defaultStars = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(thread), superstar.userId, superstar.starCount);
        int boostStep = FeedUtil.getBoostStep();
        
        ActionListener normalListener = new ActionListener() {
            @Override
            public final void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            refreshAll();
                        }
                        // fallthrough
                    case onCancel:
                        activity.showProgressDialog(false);
                        break;
                    case onIAPSuccess:
                        FeedUtil.trackIapPurchase("Comment");
                        return;
                    case onClick:
                        SysApplication.getInstance().amplitudeClient.logEvent("CommentPortraitBoostMenuItemTap", params);
                        activity.showProgressDialog(true);
                        return;
                    default:
                        break;
                }
            }

            @Override
            public final void onStatusChanged(int status) {
                int oldRank = superstar.rank;
                int newRank = thread.getSuperStars().indexOf(superstar) + 1;
                
                new StringBuilder().append("originalRank: ").append(oldRank).append(", newRank: ").append(newRank);
                
                // A rank of 0 means no earlier rank was stored; either that or a move up means
                // rows may need new comments, so preloadReplies runs. Otherwise a plain refresh is
                // enough.
                if (oldRank == 0 || newRank < oldRank) {
                    preloadReplies(newRank, oldRank);
                } else {
                    refreshAll();
                }
                
                if (superstar.userId == SysApplication.userId) {
                    activity.updateBoostCount(superstar.starCount);
                }
                // Scrolls to the selected position, which the refresh just above may have changed
                // through updateHighlight.
                activity.scheduleScrollToPosition(selectedPosition);
                activity.showProgressDialog(false);
                ToastUtil.makeToastFromResource(activity, R.string.boost_completed, 0).show();
            }
        };
        
        BoostManager.getInstance().bindSuperstarOptions(activity, superstar, optionView, commentView, defaultStars, defaultStars <= 0 ? null : normalListener, boostStep, boostStep > 0 ?
                new ActionListener() {
                    @Override
                    public final void onEvent(BoostEvent event, HashMap<String, Object> params) {
                        switch (event) {
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    refreshAll();
                                }
                                // fallthrough
                            case onCancel:
                                activity.showProgressDialog(false);
                                break;
                            case onIAPSuccess:
                                FeedUtil.trackIapPurchase("Comment");
                                return;
                            case onClick:
                                SysApplication.getInstance().amplitudeClient.logEvent("CommentPortraitBoostMenuItemTap", params);
                                activity.showProgressDialog(true);
                                return;
                            default:
                                break;
                        }
                    }

                    @Override
                    public final void onStatusChanged(int status) {
                        int oldRank = superstar.rank;
                        int newRank = thread.getSuperStars().indexOf(superstar) + 1;
                        
                        // Same rank handling as the first listener: preload on a move up or a
                        // missing rank, otherwise refresh everything.
                        new StringBuilder().append("originalRank: ").append(oldRank).append(", newRank: ").append(newRank);
                        
                        if (oldRank == 0 || newRank < oldRank) {
                            preloadReplies(newRank, oldRank);
                        } else {
                            refreshAll();
                        }
                        
                        if (superstar.userId == SysApplication.userId) {
                            activity.updateBoostCount(superstar.starCount);
                        }
                        activity.scheduleScrollToPosition(selectedPosition);
                        activity.showProgressDialog(false);
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, 0).show();
                    }
                }
                : null, new ActionListener() {
            @Override
            public final void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    // onCallApiStart and onClick leave the switch with break and reach the
                    // progress dialog at the end; the other events return first.
                    case onCallApiStart:
                        break;
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            refreshAll();
                        }
                        // fallthrough
                    case onCancel:
                        activity.showProgressDialog(false);
                        // fallthrough
                    default:
                        return;
                    case onIAPSuccess:
                        FeedUtil.trackIapPurchase("Comment");
                        return;
                    case onClick:
                        SysApplication.getInstance().amplitudeClient.logEvent("CommentPortraitBoostMenuItemTap", params);
                        break;
                    // A released long press is only logged and does not open the progress dialog.
                    case onReleaseLongPress:
                        SysApplication.getInstance().amplitudeClient.logEvent("CommentPortraitBoostMenuItemPress", params);
                        return;
                }
                activity.showProgressDialog(true);
            }

            @Override
            public final void onStatusChanged(int status) {
                // Same rank handling as the other two listeners, so all three boost paths leave
                // the list in the same state.
                int oldRank = superstar.rank;
                int newRank = thread.getSuperStars().indexOf(superstar) + 1;
                
                new StringBuilder().append("originalRank: ").append(oldRank).append(", newRank: ").append(newRank);
                
                if (oldRank == 0 || newRank < oldRank) {
                    preloadReplies(newRank, oldRank);
                } else {
                    refreshAll();
                }
                
                if (superstar.userId == SysApplication.userId) {
                    activity.updateBoostCount(superstar.starCount);
                }
                activity.scheduleScrollToPosition(selectedPosition);
                activity.showProgressDialog(false);
                ToastUtil.makeToastFromResource(activity, R.string.boost_completed, 0).show();
            }
        }
        );
        
        // Scrolls to the tapped row so that the menu opened on it can be seen.
        activity.scheduleScrollToPosition(position);
    }

    @Override
    public final boolean isOptionVisible() {
        if (thread == null || thread.getSuperStars() == null) return false;
        
        List<SuperStarBean> superstars = thread.getSuperStars();
        int totalSize = superstars.size();
        
        int maxShow = totalSize > 20 ? 20 : totalSize;
        int currentShown = replies.size();
        
        if (maxShow > currentShown) {
            int nextBatchEnd = currentShown + 3;
            if (nextBatchEnd > maxShow) {
                nextBatchEnd = maxShow;
            }
            List<SuperStarBean> newBatch = superstars.subList(currentShown, nextBatchEnd);
            // A start above 1 keeps these replies out of topCommentIds, so they are not removed
            // from the comment section.
            List<SuperStarBean> buildedReplies = buildReplies(currentShown + 1, newBatch);
            int count = buildedReplies.size();
            
            int insertPos = comments.size() + 1;
            int beforeSize = replies.size();
            // The batch comes back reversed and goes to the front of the list, keeping the section
            // in reverse rank order; it therefore appears directly after the bar.
            replies.addAll(0, buildedReplies);
            
            // The inserted rows begin one past the bar, which sits at comments.size() + 1.
            onRangeInserted(insertPos + 1, count);
            currentShown = beforeSize + count;
        }
        
        SysApplication.getInstance().amplitudeClient.logEvent("CommentMoreTap", new EventParams().setPostState(thread.getPostId(), currentShown).addParam("page", "feed"));
        
        return currentShown < maxShow;
    }

    /**
     * Shrinks the reply section back to three rows by removing from the front, which holds the
     * lowest-ranked entries, and notifies the matching range just after the bar.
     */
    @Override
    public final void dismissOptions() {
        int headerOffset = comments.size() + 1;
        int removed = 0;
        while (replies.size() > 3) {
            replies.remove(0);
            removed++;
        }
        
        if (removed > 0) {
            // Moves from the bar's position to the first reply row, where the removed range
            // starts.
            headerOffset++;
            clearHighlight();
            notifyItemRangeRemoved(headerOffset, removed);
            updateHighlight();
        }
        
        SysApplication.getInstance().amplitudeClient.logEvent("CommentMoreTap", new EventParams().setPostState(thread.getPostId(), 3).addParam("page", "feed"));
    }

    /**
     * Sends the delete request, and for a block also the flag and reason; ids of 0 or below are
     * never sent. Both callbacks are empty, so the result has no effect on the list.
     */
    final void reportComment(long commentId, boolean blockUser, String reason) {
        if (commentId <= 0L) return;
        
        Map<String, String> params = new HashMap<>();
        params.put("commentId", String.valueOf(commentId));
        
        if (blockUser) {
            params.put("blockUser", String.valueOf(true));
            params.put("blockReason", reason);
        }
        
        EscapeXApi.deleteComment(params, new ApiCallback() {
            @Override
            public final void onSuccess(Object result) {
            }

            @Override
            public final void onFailure(Object error) {
            }
        });
    }

    /**
     * Rebinds every row showing the comment. The comment section is searched and then the reply
     * section, because replies loaded after the first batch can repeat a comment listed above.
     */
    final void notifyCommentChanged(long commentId) {
        for (int index = 0; index < comments.size(); index++) {
            if (comments.get(index).getCommentId() == commentId) {
                notifyItemChanged(index + 1);
                break;
            }
        }
        
        for (int index = 0; index < replies.size(); index++) {
            FeedComment reply = replies.get(index).lastComment;
            if (reply != null && reply.getCommentId() == commentId) {
                // The offset of 2 counts the header and the bar in front of the reply rows.
                notifyItemChanged(comments.size() + index + 2);
                return;
            }
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }
}
