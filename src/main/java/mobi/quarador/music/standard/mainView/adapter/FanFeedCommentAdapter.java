/*
 * Feeds a RecyclerView for one fan-feed post's comment screen. Row 0 is the post header, then the
 * post's plain top comments, then an optional bar row, then super-star rows, each drawn through
 * the star's last comment or a star placeholder comment. reload rebuilds both lists from the post
 * bean, collecting super stars first so that their comment ids can be filtered out of the plain
 * comments. Boost options are tracked by openedPosition and the last option and comment layouts,
 * and opening another row's options hides the previous one. Boost results come back through
 * listeners that re-rank super stars and refresh rows, while the bar's more and less actions grow
 * the super-star area three at a time up to twenty and shrink it back to three.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentMeta;
import io.swagger.client.fanfeed.model.FanFeedContent;
import io.swagger.client.fanfeed.model.FanFeedReply;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedCommentHolder;
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.FanViewHolder;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

/**
 * SuperStar可顯示前3名, 其他則需按MORE顯示.<br>
 * 由COMMENT API取得所有資料需要過濾:<br>
 * 1. 去除屬於SuperStar的留言<br>
 * 2. SuperStar留言只取排名前三<br>
 */
public final class FanFeedCommentAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ReplyOptionsHost {
    private static final String TAG = "FanFeedCommentAdapter";
    /**
     * Plain comment rows in display order, which is the reverse of the post's top comments with
     * tracked super-star comments removed; adapter rows 1 to size map onto this list.
     */
    public List<FanFeedComment> comments = new ArrayList<>();
    public List<SuperStarBean> superStarBeans = new ArrayList<>();
    /**
     * Comment ids of at most three leading super stars, filled only by collectSuperStars called
     * with from 1; filterOutSuperStarComments skips these ids, so they must be filled before the
     * comment list is built.
     */
    public Set<Long> superStarCommentIds = new HashSet<>();
    public FanFeedCommentActivity activity;
    /* reload前顯示的super star數量 */
    public int superStarLimit = 0;
    /**
     * -1 means no row has its boost options open; the value is an adapter position and is shifted
     * when rows are inserted or removed above it.
     */
    public int openedPosition = -1;//目前可留言或boost的位置
    public RecyclerView recyclerView;
    public FanFeedCommentHolder currentHolder;
    public FanFeedBean postBean;
    /**
     * Set to true by buildSuperStarBeans once the post has any super star, which adds the bar row
     * right after the comments.
     */
    public boolean hasSuperBar;
    /**
     * True when the post has more than three super stars; it decides whether the bar shows its
     * button.
     */
    private boolean superBarHasMore;
    /**
     * Option and comment layouts of the row whose boost buttons were last shown;
     * switchOptionLayout hides them before another row's options are shown.
     */
    private View lastOptionLayout;
    private View lastCommentLayout;

    /**
     * With no bean the lists stay empty and only the header row counts; tagging data is pushed in
     * both cases.
     */
    public FanFeedCommentAdapter(FanFeedCommentActivity activity, FanFeedBean detailBean) {
        this.activity = activity;
        if (detailBean != null) {
            postBean = detailBean;
            reload();
        }
        syncUserTagging();
    }


    /**
     * 建立SuperStar顯示資料.
     *
     * @param postBean 貼文內容
     * @return 顯示資料
     */
    public List<SuperStarBean> buildSuperStarBeans(final FanFeedBean postBean) {
        final List<SuperStarBean> supers = new ArrayList<>();
        if (postBean == null) {
            return supers;
        }

        final List<SuperStarBean> srcSuperStars = postBean.getSuperStars();
        if (srcSuperStars != null && srcSuperStars.size() > 0) {/*super fans area*/
            // Only a non-empty list turns the bar on, and more than three stars lets the bar offer
            // further rows.
            hasSuperBar = true;
            superBarHasMore = (srcSuperStars.size() > 3);
            // Passing from 1 lets this first pass record the top super stars' comment ids.
            supers.addAll(collectSuperStars(1, srcSuperStars));
        }

        return supers;
    }

    /**
     * Builds a placeholder comment with id 0 and a fixed star article, carrying the star's user
     * id, name and icon; id 0 is how onBindViewHolder and notifyRankChanged tell placeholders from
     * real comments.
     */
    private static FanFeedComment createStarComment(final SuperStarBean superStarBean) {
        return new FanFeedComment()
                .postId(superStarBean.postId)
                .commentId(0L)
                .meta(new FanFeedCommentMeta())
                .content(new FanFeedContent().article("[{\"t\":0,\"w\":\"⭐️\"}]"))
                .user(new FanFeedUser()
                        .memberAppProfileId(superStarBean.userId)
                        .userIcon(superStarBean.getUserIcon())
                        .displayName(superStarBean.getUserName()));
    }

    /**
     * 取得排名前三的SuperStar.
     * @param from starting rank
     * @param srcSuperStars beans
     * @return list
     */
    private List<SuperStarBean> collectSuperStars(
            final int from,
            final List<SuperStarBean> srcSuperStars) {
        final List<SuperStarBean> superStars = new ArrayList<>();
        if (srcSuperStars == null) {
            return superStars;
        }

        // Three rows unless an earlier MORE left superStarLimit above 3, then capped at the list
        // size; e.g. a limit of 6 with 4 stars gives 4.
        int limit = superStarLimit > 3 ? superStarLimit/*from MORE*/ : 3;
        if (limit > srcSuperStars.size()) {
            limit = srcSuperStars.size();
        }

        for (int i = 0; i < limit; i++) {
            SuperStarBean superStarBean = srcSuperStars.get(i);
            FanFeedComment comment = superStarBean.lastFanFeedComment;
            // A real fan comment supplies the current name and icon, while an artist comment or a
            // missing comment is replaced by the star placeholder.
            if (comment != null && !comment.getUser().getIsArtist()) {
                superStarBean.userName = comment.getUser().getDisplayName();
                superStarBean.userIcon = comment.getUser().getUserIcon();
                // Ids are recorded only in the first pass and no more than three, so stars added
                // later by MORE keep their comments in the plain list as well.
                if (from == 1 && superStarCommentIds.size() < 3) {
                    superStarCommentIds.add(superStarBean.lastCommentId);
                }
            } else {
                superStarBean.setLastFanFeedComment(createStarComment(superStarBean));
            }
            // Inserting at index 0 reverses the order, so the top-ranked star ends last and is
            // drawn in the bottom row; ranks 1, 2, 3 come out as 3, 2, 1.
            superStars.add(0, superStarBean);
        }

        return superStars;
    }

    /**
     * Must run after buildSuperStarBeans within the same rebuild, because the filter reads
     * superStarCommentIds.
     */
    public List<FanFeedComment> buildCommentList(final FanFeedBean postBean) {
        final List<FanFeedComment> comments = new ArrayList<>();
        if (postBean == null) {
            return comments;
        }

        final List<FanFeedComment> srcComments = postBean.getTopComments();
        comments.addAll(filterOutSuperStarComments(srcComments));

        return comments;
    }

    /**
     * 留言移除SuperStar的段落.
     *
     * @param srcComments original comments
     * @return 可顯示留言資料
     */
    public List<FanFeedComment> filterOutSuperStarComments(final List<FanFeedComment> srcComments) {
        final List<FanFeedComment> comments = new ArrayList<>();
        if (srcComments == null) {
            return comments;
        }
        for (FanFeedComment comment : srcComments) {
            // Kept comments are inserted at the front too, so the display order is the reverse of
            // the top comments list.
            if (!superStarCommentIds.contains(comment.getCommentId())) {
                comments.add(0, comment);
            }
        }
        return comments;
    }

    public void markActivityRefreshed() {
        // Only raises the activity's pendingCommentScroll flag; the adapter's own methods here
        // never read it.
        activity.pendingCommentScroll = true;
    }

    public void syncUserTagging() {
        // Hands the current comment and super-star lists to the shared tagging data; call it after
        // either list changes.
        UserTaggingLocal.INSTANCE.updateData(comments, superStarBeans);
    }

    /**
     * 重建資料並取得新的super star名單.
     */
    public void reload() {
        // Ids are cleared first so the new top three are recorded afresh by the rebuild below.
        superStarCommentIds.clear();
        // The previous row count is saved before clearing, so an expanded MORE view keeps its size
        // after reload.
        superStarLimit = superStarBeans.size();
        superStarBeans.clear();
        // Super stars are built before comments because the comment filter depends on the ids
        // recorded in this step.
        superStarBeans.addAll(buildSuperStarBeans(postBean));
        comments.clear();
        comments.addAll(buildCommentList(postBean));
        syncUserTagging();
        notifyDataSetChanged();
    }

    /**
     * 當SuperStar有排名變動時刷新介面.
     */
    public void notifyRankChanged(final int from, final int to) {
        new StringBuilder("myStarBean notifySuperListRankChange(")
                .append(from).append(", ").append(to).append(")");

        // Walks the post's ranked list from index from up to to, giving each bean rank i + 1; e.g.
        // from 2 and to 5 on six stars sets indexes 2 to 5 to ranks 3 to 6.
        final List<SuperStarBean> srcSuperStars = postBean.getSuperStars();
        final int maxRank = srcSuperStars.size() - 1;
        // The end index is capped at the last index so a rank past the list is never read.
        final int end = to > maxRank ? maxRank : to;
        int currentRank = from;
        for (int i = from; i <= end; i++) {
            final SuperStarBean superStarBean = srcSuperStars.get(i);
            boolean hasStarComment = true;
            FanFeedComment comment = superStarBean.lastFanFeedComment;
            if (comment == null) {
                hasStarComment = false;
                // A bean without a comment gets a placeholder so its row can still be drawn and
                // its count stored.
                comment = createStarComment(superStarBean);
                superStarBean.setLastFanFeedComment(comment);
            }

            superStarBean.rank = ++currentRank;
            // An existing placeholder (id 0) gets its star article rewritten, and its content is
            // recreated if it is missing.
            if (hasStarComment && comment.getCommentId() == 0) {
                final FanFeedContent content = comment.getContent();
                if (content == null) {
                    comment.setContent(new FanFeedContent().article("[{\"t\":0,\"w\":\"⭐️\"}]"));
                } else {
                    content.article("[{\"t\":0,\"w\":\"⭐️\"}]");
                }
            }

            // Copies the bean's star count onto the comment's user, so the user object carries the
            // current count.
            comment.getUser().setSuperstarCount(superStarBean.starCount);
        }

        // When the touched range ends inside the shown rows, the shown beans are only re-sorted;
        // otherwise the shown list is rebuilt at its current size, which can bring a newly ranked
        // star into view.
        if (end > 0 && end < superStarBeans.size()) {
            FeedUtil.sortSuperstars(superStarBeans, true);
            notifyDataSetChanged();
        } else {
            superStarLimit = superStarBeans.size();
            superStarBeans.clear();
            superStarBeans.addAll(buildSuperStarBeans(postBean));
            notifyDataSetChanged();
        }
    }

    /**
     * 移除留言並將其重設為SuperStar的星號留言.
     *
     * @param comment last comment
     * @param position position
     */
    public void removeComment(final FanFeedComment comment, final int position) {
        if (comment == null) {
            return;
        }
        /*top留言移除*/
        final long commentId = comment.getCommentId();
        // Only a real comment (id above 0) is taken out of the post and lowers its comment and
        // engagement counts; the updated post is pushed to the shared list view model so the feed
        // list matches.
        if (commentId > 0) {
            final List<FanFeedComment> topComments = postBean.getTopComments();
            postBean.setCommentCount(postBean.commentCount - 1);
            postBean.engagementCount --;
            for (FanFeedComment topComment : topComments) {
                if (topComment.getCommentId() == commentId) {
                    topComments.remove(topComment);
                    break;
                }
            }
            SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(postBean);
        }

        /*列表留言移除*/
        int changedPosition = position;
        final long starCommentId = comment.getCommentId();
        // The same id is searched among the plain comment rows, and a match is removed together
        // with its row at 1 + index, row 0 being the header.
        if (starCommentId > 0) {
            int index = -1;
            int current = 0;
            final int limit = comments.size();
            for (int i = 0; i < limit; i++) {
                FanFeedComment superstar = comments.get(i);
                if (superstar.getCommentId() == starCommentId) {
                    comments.remove(superstar);
                    index = current;
                    break;
                }
                current++;
            }

            if (index >= 0) {
                notifyItemRemoved(1 + index);
                // Rows after the removed one move up by one, so the caller's position is adjusted;
                // e.g. removing index 2 (row 3) turns position 8 into 7.
                if (position > 1 + index) {
                    changedPosition--;
                }
            }
        }

        // The comment object is then turned into a star placeholder in place, with id 0, the star
        // article and no replies, so a super-star row holding it stays drawn without reply or
        // time.
        comment.setCommentId(0L);
        final FanFeedContent content = comment.getContent();
        if (content != null) {
            content.type(0).article("[{\"t\":0,\"w\":\"⭐️\"}]");
        }
        final FanFeedCommentMeta meta = comment.getMeta();
        if (meta != null) {
            meta.replyCount(0);
            List<FanFeedReply> replies = meta.getTopReplies();
            if (replies != null) {
                replies.clear();
            }
        }

        // The caller's row, shifted by any removal above it, is redrawn as the placeholder.
        notifyItemChanged(changedPosition);
    }

    @Override
    public int getItemCount() {
        // For example, 5 comments, the bar and 3 super stars give 1 + 5 + 3 + 1 = 10 rows.
        return 1/*post*/
                + (comments == null ? 0 : comments.size())/*top fans area*/
                + (superStarBeans == null ? 0 : superStarBeans.size())/*super star area*/
                + (hasSuperBar ? 1 : 0/*super bar area*/);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }

        // The bar sits right after the last comment; with 2 comments it is row 3 and rows 4 and up
        // are super stars (type 3), and without the bar super stars start at row 3.
        final int starFanPosition = 1 + (comments == null ? 0 : comments.size());
        if (hasSuperBar && position == starFanPosition) {
            return 2;
        }

        if (position >= starFanPosition + (hasSuperBar ? 1 : 0)) {
            return 3;
        }

        return 1;
    }

    /**
     * Maps an adapter position back to the post, a FanFeedComment or a SuperStarBean using the
     * same layout as getItemViewType; the bar row and out-of-range positions give null.
     */
    public Object getItemAt(final int position) {
        if (position < 0) {
            return null;
        }

        if (position == 0) {
            return postBean;
        }

        int start = position - 1;
        int limit = comments.size();
        if (start < limit) {
            return comments.get(start);
        }

        start = start - limit;
        if (hasSuperBar) {
            start --;
        }
        if (start >= 0 && start < superStarBeans.size()) {
            return superStarBeans.get(start);
        }

        return null;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the attached list in the public field so it can be reached through the adapter.
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                return new FanFeedViewHolder(inflater.inflate(R.layout.comment_header_layout, parent, false));
            case 1:
            case 3:
                // Comment rows and super-star rows share one holder class and layout;
                // onBindViewHolder tells them apart by the class of the item from getItemAt.
                return new FanFeedCommentHolder(this, inflater.inflate(R.layout.notzz_comment_item, parent, false));
            case 2:
                return new FanViewHolder(this, inflater.inflate(R.layout.notzz_comment_super_bar, parent, false));
            default:
                // Only the types 0 to 3 returned by getItemViewType are expected here.
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FanFeedCommentHolder) {
            // The bar row has no item, so a null here is skipped.
            final Object comment = getItemAt(position);
            if (comment == null) {
                return;
            }

            final FanFeedCommentHolder commentHolder = (FanFeedCommentHolder) holder;
            if (comment instanceof SuperStarBean) {/*show super star*/
                final FanFeedCommentActivity activity = this.activity;
                final SuperStarBean superStarBean = (SuperStarBean) comment;
                new StringBuilder("onBindItemHolder(").append(position).append(")");
                // Super stars are shown in reverse rank order with the top star in the last row,
                // so rank is the distance from the end; in 7 rows, row 6 is rank 1 and row 4 is
                // rank 3.
                superStarBean.rank = getItemCount() - position;
                FanFeedComment comment2 = superStarBean.lastFanFeedComment;
                if (comment2 != null) {
                    new StringBuilder("setSuperCommentView - superStarBean: ").append(superStarBean);
                    /* outlook */
                    if (comment2.getCommentId() == 0) {
                        commentHolder.replyButton.setVisibility(View.GONE);
                        commentHolder.timeTextView.setVisibility(View.GONE);
                    } else {
                        commentHolder.replyButton.setVisibility(View.VISIBLE);
                        commentHolder.timeTextView.setVisibility(View.VISIBLE);
                    }

                    final FanFeedUser user = comment2.getUser();
                    final long userId = user.getMemberAppProfileId();
                    final ImageLoader loader = ImageLoader.getInstance();
                    // Super-star rows always resolve avatar and name with the artist flag false.
                    final String iconUrl = FeedUtil.resolveAvatarUrl(false, userId, user.getUserIcon());
                    loader.displayImage(iconUrl, commentHolder.iconImageView, commentHolder.avatarOptions);

                    final boolean canSee = FeedUtil.canSeeFanFeed(user.getIsSuperfan(), userId);
                    commentHolder.setSubIconVisible(canSee);

                    final int rank = superStarBean.rank;
                    if (rank > 0) {
                        commentHolder.rankTextView.setText(String.format(commentHolder.context.getString(R.string.top_fan_rank), String.valueOf(rank)));
                        commentHolder.rankTextView.setVisibility(View.VISIBLE);
                    } else {
                        commentHolder.rankTextView.setVisibility(View.GONE);
                    }
                    commentHolder.superstarCount.setText(String.valueOf(superStarBean.starCount));
                    // The star count is shown on the current user's own row, and on other fans'
                    // rows unless remote config hides their counts.
                    final boolean showMyGiftStars = userId == SysApplication.userId ||
                            !RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber;
                    commentHolder.superstarLayout.setVisibility(showMyGiftStars ? View.VISIBLE : View.GONE);
                    /* binding data */
                    final String displayName = FeedUtil.resolveDisplayName(false, userId, user.getDisplayName());
                    commentHolder.bindComment(userId, displayName, activity.editText, comment2);
                }

                /* boost buttons */
                final View currentCommentLayout = commentHolder.commentLayout;
                final View currentOptionLayout = commentHolder.superStarOptionLayout;
                ImageView superStarIcon = commentHolder.iconImageView;
                // Rebinding restores the open or closed state from openedPosition, because a
                // recycled holder may still show another row's options.
                if (position == openedPosition) {
                    showSuperStarOptions(currentOptionLayout, currentCommentLayout, superStarBean);
                } else {
                    FanFeedBoostManager.getInstance().hideBoostButtons(currentOptionLayout, currentCommentLayout);
                }
                // The click reads getAdapterPosition when it happens, so the position stays
                // correct after rows are inserted or removed above.
                superStarIcon.setOnClickListener(v -> toggleSuperStarOptions(
                        currentOptionLayout, currentCommentLayout, commentHolder.getAdapterPosition(), superStarBean, v));

                /* reply view */
                final FanFeedComment lastComment = superStarBean.lastFanFeedComment;
                commentHolder.bindReplyControls(lastComment);
                commentHolder.bindActions(this, lastComment);
            } else if (comment instanceof FanFeedComment) {/*show comments*/
                final FanFeedCommentActivity activity = this.activity;
                // Plain comments always show reply and time and never a rank or star count.
                commentHolder.rankTextView.setVisibility(View.GONE);
                commentHolder.superstarLayout.setVisibility(View.GONE);
                commentHolder.replyButton.setVisibility(View.VISIBLE);
                commentHolder.timeTextView.setVisibility(View.VISIBLE);

                final FanFeedUser user = ((FanFeedComment) comment).getUser();
                final long userId = user.getMemberAppProfileId();
                final ImageLoader loader = ImageLoader.getInstance();
                final String iconUrl = FeedUtil.resolveAvatarUrl(user.getIsArtist(),
                        userId, user.getUserIcon());
                loader.displayImage(iconUrl, commentHolder.iconImageView, commentHolder.avatarOptions);

                final boolean canSee = FeedUtil.canSeeFanFeed(user.getIsSuperfan(), userId);
                commentHolder.setSubIconVisible(canSee);

                String displayName = FeedUtil.resolveDisplayName(user.getIsArtist(), userId,
                        user.getDisplayName());
                commentHolder.bindComment(userId, displayName, activity.editText,
                        (FanFeedComment) comment);
                /* boost buttons */
                final View commentLayout = commentHolder.commentLayout;
                final ImageView superStarIcon = commentHolder.iconImageView;
                final FanFeedUser fanFeedUser = ((FanFeedComment) comment).getUser();
                final long userIdLongValue = fanFeedUser.getMemberAppProfileId();
                final FanFeedUser user1 = ((FanFeedComment) comment).getUser();
                final long userId2 = user1 != null ? user1.getMemberAppProfileId().longValue() : 0;
                // The SuperStarBean for the comment's author comes from the app cache keyed by
                // post and user id; on a miss one is built from the comment and cached for later
                // binds.
                SuperStarBean tempStarBean = SysApplication.getInstance()
                        .getFeedCacheItem(1, ((FanFeedComment) comment).getPostId(), userId2);
                if (tempStarBean == null) {
                    tempStarBean = createSuperStarBean((FanFeedComment) comment);
                }
                final SuperStarBean superStarBean = tempStarBean;
                final View superStarOptionsLayout = commentHolder.superStarOptionLayout;
                // Options reopen on rebind only for non-artists who already have stars on this
                // post.
                if (position == openedPosition &&
                        !fanFeedUser.getIsArtist() &&
                        superStarBean.starCount > 0) {
                    showSuperStarOptions(superStarOptionsLayout, commentLayout, superStarBean);
                } else {
                    FanFeedBoostManager.getInstance().hideBoostButtons(superStarOptionsLayout, commentLayout);
                }
                // Unlike super-star rows, this click uses the position captured at bind time.
                superStarIcon.setOnClickListener(v -> onSuperStarIconClick(superStarOptionsLayout, commentLayout,
                        fanFeedUser, position, superStarBean, userIdLongValue, v));

                /* reply view */
                commentHolder.bindReplyControls((FanFeedComment) comment);
                commentHolder.bindActions(this, (FanFeedComment) comment);
            }
        } else if (holder instanceof FanViewHolder) {
            final FanViewHolder superHolder = (FanViewHolder) holder;
            // The count is capped at 20, the same cap MORE uses; the holder is told whether more
            // stars exist than are shown, and the button appears only when the post has more than
            // three.
            int starCount = postBean.getSuperStars().size();
            final int limit = 20;
            if (starCount > limit) {
                starCount = limit;
            }
            superHolder.setExpanded(starCount > superStarBeans.size());
            superHolder.setButtonVisible(superBarHasMore);
        } else if (holder instanceof FanFeedViewHolder) {
            final FanFeedViewHolder feedViewHolder = (FanFeedViewHolder) holder;
            // See-more needs both the activity's static more-comments flag and a comment count
            // above the number of top comments held by the post.
            feedViewHolder.setSeeMoreEnabled(FanFeedCommentActivity.hasMoreComments &&
                    (postBean.commentCount > postBean.getTopComments().size()));
            // user infos
            final String displayName = postBean.userName;
            feedViewHolder.loadIcon(FeedUtil.resolveAvatarUrl(false, postBean.userId, postBean.userIcon));
            feedViewHolder.setSubIconVisible(FeedUtil.canSeeFanFeed(postBean.isSuperFan, postBean.userId));
            feedViewHolder.setTime(postBean.createTime);

            // message
            final TextView messageTextView = feedViewHolder.messageView;
            final FanFeedContent content = postBean.content;
            messageTextView.setText(content == null ? ""
                    : F2FUtil.getInstance().buildTextWithInput(
                    displayName, content.getArticle(), activity.editText));
            // The link movement method makes spans in the built message clickable.
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void toggleSuperStarOptions(final View optionLayout,
                                        final View currentCommentLayout,
                                        final int position,
                                        final SuperStarBean superStarBean,
                                        final View v) {
        // The option layout's visibility is the open state: an open row closes and clears
        // openedPosition, while a closed row opens, becomes the opened position and is scrolled
        // to.
        if (optionLayout.getVisibility() == View.VISIBLE) {
            openedPosition = -1;
            FanFeedBoostManager.getInstance().hideBoostButtons(optionLayout, currentCommentLayout);
        } else {
            openedPosition = position;
            showSuperStarOptions(optionLayout, currentCommentLayout, superStarBean);
            activity.scrollToComment(position);
        }
    }

    private SuperStarBean createSuperStarBean(FanFeedComment comment) {
        final SuperStarBean superStarBean = new SuperStarBean();
        superStarBean.postId = comment.getPostId();
        // Any exception, such as a missing user or a null id being unboxed, is logged and the bean
        // is returned with only the fields set so far.
        try {
            FanFeedUser user = comment.getUser();
            final long userId = user.getMemberAppProfileId();
            superStarBean.userId = userId;
            superStarBean.userName = user.getDisplayName();
            superStarBean.userIcon = user.getUserIcon();
            superStarBean.starCount = user.getSuperstarCount();
            // Scans the plain comment rows from the last one for a non-artist comment by the same
            // user and takes the first match as the bean's last comment.
            for (int i = comments.size() - 1; i >= 0; --i) {
                final FanFeedComment topComment = comments.get(i);
                final FanFeedUser topUser = topComment.getUser();
                if (topUser.getMemberAppProfileId() == superStarBean.userId && !topUser.getIsArtist()) {
                    superStarBean.setLastFanFeedComment(topComment);
                    superStarBean.lastCommentId = topComment.getCommentId();
                    break;
                }
            }
            SysApplication app = SysApplication.getInstance();
            // Stored under the same key the bind path reads, so the next bind for this post and
            // user finds it.
            app.putFeedCacheItem(1, comment.getPostId(), userId, superStarBean);
        } catch (Exception e) {
            Log.e(TAG, "createSuperStarBean Exception");
        }
        return superStarBean;
    }

    private void onSuperStarIconClick(final View optionsLayout,
                                      final View currentCommentLayout,
                                      final FanFeedUser user,
                                      final int position,
                                      final SuperStarBean superStarBean,
                                      final long userId, View v) {
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            openedPosition = -1;
            FanFeedBoostManager.getInstance().hideBoostButtons(optionsLayout,
                    currentCommentLayout);
        } else if (!user.getIsArtist()) {
            // This check reads the user's star count, not the bean's: with stars the options open,
            // and with none only the current user's own icon triggers a direct boost.
            final int starCount = user.getSuperstarCount();
            if (starCount > 0) {
                openedPosition = position;
                showSuperStarOptions(optionsLayout, currentCommentLayout, superStarBean);
                activity.scrollToComment(position);
            } else {
                final long selfUserId = userId;
                if (selfUserId == SysApplication.userId) {
                    boostSuperStar(superStarBean);
                }
            }
        }
    }

    public void boostSuperStar(final SuperStarBean superStarBean) {
        // Progress shows while the call runs and hides on cancel, failure or status change; a
        // failure flagged isNoCredit also redraws every row, and a status change pushes the bean's
        // star count to the activity.
        FanFeedBoostManager.getInstance().callBoostApi(superStarBean, 1,
                new ActionListener(){
                    @Override
                    public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                        switch (event) {
                            case onCallApiStart:
                                activity.showProgress(true);
                                break;
                            case onCancel:
                                activity.showProgress(false);
                                break;
                            case onFail:
                                if (params != null && params.containsKey("isNoCredit")) {
                                    notifyDataSetChanged();
                                }
                                activity.showProgress(false);
                                break;
                            default:
                                break;
                        }
                    }
                    @Override
                    public void onStatusChanged(int statusCode) {
                        activity.updateStarCount(superStarBean.starCount);
                        activity.showProgress(false);
                    }
                });
    }

    /**
     * The new comment of a fan who has given no stars on the post: its row stays shown with no
     * boost options (nothing is boosted), and it is not located again on the next update.
     */
    public void showNewComment(final SuperStarBean superStarBean) {
        // Resets the shared list view model's paging to page 1 with a last update time of 0.
        SysApplication.getInstance().fanFeedListViewModel.pageIndex = 1;
        SysApplication.getInstance().fanFeedListViewModel.lastUpdateTime = 0;
    }

    public void resetOpenedPosition() {
        int oldPosition = openedPosition;
        openedPosition = -1;
        // The old row is redrawn so that its bind no longer matches openedPosition and hides the
        // options.
        notifyItemChanged(oldPosition);
    }

    private void switchOptionLayout(final View optionLayout, final View commentLayout) {
        FanFeedBoostManager boostManager = FanFeedBoostManager.getInstance();
        // Hides the boost buttons on the remembered layouts, then remembers the new pair, so only
        // one row keeps its options shown.
        boostManager.hideBoostButtons(lastOptionLayout, lastCommentLayout);
        lastOptionLayout = optionLayout;
        lastCommentLayout = commentLayout;
    }

    public void showSuperStarOptions(final View currentOptionLayout,
                                     final View currentCommentLayout,
                                     final SuperStarBean superStarBean) {
        // Reopening the same row skips the hide, so refreshing its buttons after a boost does not
        // close them first.
        if (lastOptionLayout != currentOptionLayout ||
                lastCommentLayout != currentCommentLayout) {
            switchOptionLayout(currentOptionLayout, currentCommentLayout);
        }

        // token comes from FeedUtil.calcBoostTop1Stars for this star's user and count, and amount
        // from the boost step; each of the two gets a listener only when it is above 0.
        final int token = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(postBean), superStarBean.userId,
                superStarBean.starCount);
        final int amount = FeedUtil.getBoostStep();
        ActionListener tokenListener = (token <= 0) ? null : new ActionListener() {

            @Override
            public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onClick:
                        SysApplication app = SysApplication.getInstance();
                        app.amplitudeClient.logEvent("FanCommentPortraitBoostMenuItemTap",
                                params);
                        activity.showProgress(true);
                        break;
                    case onCancel:
                        activity.showProgress(false);
                        break;
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            notifyDataSetChanged();
                        }
                        activity.showProgress(false);
                        break;
                    default:
                }
            }

            @Override
            public void onStatusChanged(int statusCode) {
                // newRank is 1 + the bean's index in the post's list, and a bean with no earlier
                // rank (0) counts as moved up. Because higher ranks sit lower in the list, a move
                // from rank 5 to 2 shifts an opened super-star row down by 3 and re-ranks from
                // index 2 onward.
                final int originalRank = superStarBean.rank;
                final int newRank = 1 + postBean.getSuperStars().indexOf(superStarBean);
                new StringBuilder("originalRank: ").append(originalRank)
                        .append(", newRank: ").append(newRank);
                if (originalRank == 0 || newRank < originalRank) {
                    if (openedPosition > comments.size()) {//僅super star段落向下推
                        openedPosition += originalRank - newRank;
                    }
                    notifyRankChanged(newRank, originalRank);
                } else {
                    notifyDataSetChanged();
                }
                if (superStarBean.userId == SysApplication.userId) {
                    activity.updateStarCount(superStarBean.starCount);
                }
                activity.scrollToComment(openedPosition);
                activity.showProgress(false);
                ToastUtil.makeToastFromResource(activity, R.string.boost_completed,
                        Toast.LENGTH_SHORT).show();
                // Options are bound again on the same views so the buttons reflect the new counts.
                showSuperStarOptions(currentOptionLayout, currentCommentLayout, superStarBean);
            }
        };
        ActionListener starListener = (amount <= 0) ? null : new ActionListener() {

            @Override
            public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onClick:
                        SysApplication app = SysApplication.getInstance();
                        app.amplitudeClient.logEvent("FanCommentPortraitBoostMenuItemTap",
                                params);
                        activity.showProgress(true);
                        break;
                    case onCancel:
                        activity.showProgress(false);
                        break;
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            notifyDataSetChanged();
                        }
                        activity.showProgress(false);
                        break;
                    default:
                }
            }

            @Override
            public void onStatusChanged(int statusCode) {
                // Same re-rank and refresh handling as the token listener above.
                final int originalRank = superStarBean.rank;
                final int newRank = 1 + postBean.getSuperStars().indexOf(superStarBean);
                new StringBuilder("originalRank: ").append(originalRank)
                        .append(", newRank: ").append(newRank);
                if (originalRank == 0 || newRank < originalRank) {
                    if (openedPosition > comments.size()) {//僅super star段落向下推
                        openedPosition += originalRank - newRank;
                    }
                    notifyRankChanged(newRank, originalRank);
                } else {
                    notifyDataSetChanged();
                }
                if (superStarBean.userId == SysApplication.userId) {
                    activity.updateStarCount(superStarBean.starCount);
                }
                activity.scrollToComment(openedPosition);
                activity.showProgress(false);
                ToastUtil.makeToastFromResource(activity, R.string.boost_completed,
                        Toast.LENGTH_SHORT).show();
                showSuperStarOptions(currentOptionLayout, currentCommentLayout, superStarBean);
            }
        };
        ActionListener creditListener = new ActionListener() {

            @Override
            public void onEvent(BoostEvent event, HashMap<String, Object> params) {
                switch (event) {
                    case onClick:
                        SysApplication app = SysApplication.getInstance();
                        app.amplitudeClient.logEvent("FanCommentPortraitBoostMenuItemTap",
                                params);
                        activity.showProgress(true);
                        break;
                    case onCancel:
                        activity.showProgress(false);
                        break;
                    case onFail:
                        if (params != null && params.containsKey("isNoCredit")) {
                            notifyDataSetChanged();
                        }
                        activity.showProgress(false);
                        break;
                    // Only the credit listener handles the API-start and long-press release
                    // events; the release logs a separate press event and returns without touching
                    // progress.
                    case onCallApiStart:
                        activity.showProgress(true);
                        break;
                    case onReleaseLongPress:
                        SysApplication sysApplication = SysApplication.getInstance();
                        sysApplication.amplitudeClient.logEvent("FanCommentPortraitBoostMenuItemPress",
                                params);
                        return;
                    default:
                }
            }

            @Override
            public void onStatusChanged(int statusCode) {
                // Same re-rank and refresh handling as the two listeners above.
                final int originalRank = superStarBean.rank;
                final int newRank = 1 + postBean.getSuperStars().indexOf(superStarBean);
                new StringBuilder("originalRank: ").append(originalRank)
                        .append(", newRank: ").append(newRank);
                if (originalRank == 0 || newRank < originalRank) {
                    if (openedPosition > comments.size()) {//僅super star段落向下推
                        openedPosition += originalRank - newRank;
                    }
                    notifyRankChanged(newRank, originalRank);
                } else {
                    notifyDataSetChanged();
                }
                if (superStarBean.userId == SysApplication.userId) {
                    activity.updateStarCount(superStarBean.starCount);
                }
                activity.scrollToComment(openedPosition);
                activity.showProgress(false);
                ToastUtil.makeToastFromResource(activity, R.string.boost_completed,
                        Toast.LENGTH_SHORT).show();
                showSuperStarOptions(currentOptionLayout, currentCommentLayout, superStarBean);
            }
        };
        // The manager binds the buttons into the option layout with each count and its listener;
        // the credit listener is always passed.
        FanFeedBoostManager.getInstance().bindBoostButtons(activity, superStarBean,
                currentOptionLayout, currentCommentLayout,
                token, tokenListener,
                amount, starListener,
                creditListener);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows above it are inserted or
        // removed.
        return position;
    }

    @Override
    public boolean isOptionVisible() {
        boolean visible = false;
        final FanFeedBean feedBean = postBean;
        if (feedBean != null && feedBean.getSuperStars() != null) {
            final List<SuperStarBean> superStars = feedBean.getSuperStars();
            // Handles the bar's MORE action: at most 20 stars are ever shown, and each call adds
            // up to three more just below the bar.
            int total = superStars.size();
            final int limit = 20;
            if (total > limit) {
                total = limit;
            }
            int current = superStarBeans.size();
            if (total > current) {//有多餘superstar未顯示
                // With 8 stars and 3 shown, indexes 3 to 5 are taken, leaving 6 shown and
                // returning true; the next call takes 6 and 7 and returns false.
                int next = current + 3;
                final List<SuperStarBean> innerList = superStars.subList(current,
                        (next > total ? total : next));
                // A start rank other than 1 keeps these stars' comment ids out of
                // superStarCommentIds, and the batch is reversed like the first three.
                final List<SuperStarBean> moreBeans = collectSuperStars(current + 1, innerList);
                final int length = moreBeans.size();
                // superstarPosition is the bar row; new rows go in right after it, so an opened
                // row past the bar moves down by the batch size.
                final int superstarPosition = comments.size() + 1;
                if (openedPosition > superstarPosition) {
                    openedPosition += length;
                }
                superStarBeans.addAll(0, moreBeans);
                notifyItemRangeInserted(superstarPosition + 1, length);
                current += length;
                visible = (current < total);
            }

            // The logged state records how many super stars are shown after the call.
            SysApplication.getInstance().amplitudeClient.logEvent("CommentMoreTap",
                    new EventParams()
                            .setPostState(feedBean.postId, current)
                            .addParam("page", "fanfeed"));
        }

        return visible;
    }

    @Override
    public void dismissOptions() {
        final int superstarPosition = comments.size() + 1;
        int index = 0;
        // Rows are removed from the front of the list, which holds the lowest shown ranks just
        // below the bar, until three remain.
        while (superStarBeans.size() > 3) {//3位維持現狀
            superStarBeans.remove(0);
            index++;
        }
        // With 2 comments (bar at row 3) and 9 stars, rows 4 to 9 are removed, so an opened row 11
        // becomes 5 and an opened row 6 is closed.
        if (openedPosition > superstarPosition + index) {//僅super star段落向上推
            openedPosition -= index;
        } else if (openedPosition > superstarPosition) {
            openedPosition = -1;
        }
        if (index > 0) {
            notifyItemRangeRemoved(superstarPosition + 1, index);
        }

        // The collapse is logged with three stars shown.
        SysApplication.getInstance().amplitudeClient.logEvent("CommentMoreTap",
                new EventParams()
                        .setPostState(postBean.postId, 3)
                        .addParam("page", "fanfeed"));
    }
}
