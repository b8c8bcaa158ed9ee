/*
 * Feeds the tutorial comment screen one flat list: the post header at position 0, then the post's
 * top comments, then an optional super-fan bar row, then top fans drawn as comment rows.
 * getItemCount, getItemViewType, getItemAt and positionOfUser all share this layout arithmetic, so
 * changing one means changing all. buildTopFans must run before buildCommentList, because
 * collectTopFans fills excludedCommentIds, which filterExcluded then strips from the comments.
 * isOptionVisible and dismissOptions grow and shrink the fan rows while keeping pinnedPosition
 * aligned. showBoostDialog opens boost controls on the pinned row.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedComment;
import io.swagger.client.feed.model.FeedMessageContext;
import io.swagger.client.feed.model.FeedReply;
import io.swagger.client.feed.model.FeedStarUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.TutorialCommentActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.viewHolder.CommentViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.FanViewHolder;
import mobi.quarador.music.standard.mainView.viewHolder.TutorialNotzzCommentViewHolder;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.model.SuperStarHolder;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.fan2fan.F2FUtil;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingLocal;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

public final class TutorialCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ReplyOptionsHost {
   /**
    * Host screen; the adapter uses its progress indicator, scrolling, editText, labels and star
    * counters.
    */
   public TutorialCommentActivity activity;
   public FeedPostBean post;
   /**
    * Comment rows, shown at positions 1 through comments.size().
    */
   public List<FeedComment> comments = new ArrayList<>();
   /**
    * Held lowest shown rank first, because collectTopFans inserts each bean at index 0. The last
    * adapter row is therefore rank 1.
    */
   public List<SuperStarBean> topFans = new ArrayList<>();
   /**
    * Set to true once a post with any super stars passes through buildTopFans, and never reset
    * here; it adds the bar row.
    */
   public boolean showSuperBar;
   /**
    * Comment ids already shown as a top fan's last comment, so filterExcluded keeps them out of
    * the comment rows.
    */
   public Set<Long> excludedCommentIds = new HashSet<>();
   /**
    * Values of 3 or less are treated as 3 by collectTopFans.
    */
   public int topFanLimit = 0;
   /**
    * Forwarded to bindTutorialBoostOptions; the confirm listener clears it after the first
    * completed boost.
    */
   boolean boostEnabled = true;
   /**
    * Adapter position of the row whose boost options are open, or -1 for none; shifted whenever
    * fan rows are inserted or removed above it.
    */
   public int pinnedPosition = -1;
   public RecyclerView recyclerView;
   /**
    * Hidden fans taken from the application view model; their comments get no reply button and no
    * replies.
    */
   private Set<Long> blockedUserIds;
   /**
    * Whether the post has more than three super stars; it drives the bar's expand button.
    */
   private boolean moreThanThree;
   /**
    * replaceOptionLayouts stores the option layout here and the comment layout in
    * lastOptionLayout. They are handed back to hideBoostButtons in that same order.
    */
   private View lastCommentLayout;
   private View lastOptionLayout;
   public TutorialNotzzCommentViewHolder viewHolder;


    /**
     * The hidden-fan set is read first, and tagging data is pushed while both lists are still
     * empty.
     */
    public TutorialCommentAdapter(TutorialCommentActivity activity) {
        this.blockedUserIds = SysApplication.getInstance().hideFansViewModel.getHiddenFans();
        this.activity = activity;
        this.updateTaggingData();
    }

    /**
     * Hides boost buttons on the previously remembered row, then remembers the new pair; passing
     * the same pair again does nothing.
     */
    private void replaceOptionLayouts(View optionLayout, View commentLayout) {
        if(this.lastCommentLayout != optionLayout || this.lastOptionLayout != commentLayout) {
            FanFeedBoostManager.getInstance();
            FanFeedBoostManager.hideBoostButtons(this.lastCommentLayout, this.lastOptionLayout);
            this.lastCommentLayout = optionLayout;
            this.lastOptionLayout = commentLayout;
        }

    }

    /**
     * Returns an empty list for a null post without touching the flags. For example, with 5 super
     * stars and topFanLimit 0, moreThanThree becomes true and the result holds stars 3, 2, 1 in
     * that order.
     */
    public final List<SuperStarBean> buildTopFans(FeedPostBean feedPost) {
        ArrayList<SuperStarBean> result = new ArrayList<>();
        if(feedPost == null) {
            return result;
        } else {
            List<SuperStarBean> superStars = feedPost.getSuperStars();
            if(superStars != null && superStars.size() > 0) {
                this.showSuperBar = true;
                this.moreThanThree = superStars.size() > 3;
                result.addAll(this.collectTopFans(1, superStars));
            }

            return result;
        }
    }

    /**
     * Builds a placeholder comment with id 0 and a fixed message. Rows built from it later hide
     * the reply button, which needs a non-zero id.
     */
    public static FeedComment createStarComment(long postId, long userId, String displayName, String portraitUrl, boolean superFan) {
        return (new FeedComment())
                .postId(Long.valueOf(postId))
                .commentId(Long.valueOf(0L))
                .context((new FeedMessageContext())
                        .message("\u2b50\ufe0f"))
                .author((new FeedStarUser())
                        .userId(Long.valueOf(userId))
                        .displayName(displayName)
                        .portraitUrl(portraitUrl)
                        .superFan(Boolean.valueOf(superFan)));
    }

    /**
     * Takes beans from the front of superStars up to the limit. A bean without a last comment gets
     * a synthesized placeholder. A bean with one has its name, icon and super-fan flag refreshed
     * from that comment's author. Input [A, B, C] comes back as [C, B, A].
     */
    private List<SuperStarBean> collectTopFans(int mode, List<SuperStarBean> superStars) {
        ArrayList<SuperStarBean> result = new ArrayList<>();
        if(superStars == null) {
            return result;
        } else {
            int count = superStars.size();
            // For example, topFanLimit 0 gives a limit of 3, topFanLimit 10 gives 10, and count
            // becomes the smaller of the list size and the limit.
            int limit = this.topFanLimit <= 3?3:this.topFanLimit;
            count = count > limit?limit:count;

            for(int index = 0; index < count; ++index) {
                SuperStarBean bean = superStars.get(index);
                FeedComment lastComment = bean.lastComment;
                if(lastComment == null) {
                    lastComment = createStarComment(bean.postId, bean.userId, bean.getUserName(), bean.getUserIcon(), bean.isSuperFan);
                    bean.setLastComment(lastComment);
                } else {
                    FeedStarUser author = lastComment.getAuthor();
                    if(author != null) {
                        bean.userName = author.getDisplayName();
                        bean.userIcon = author.getPortraitUrl();
                        bean.isSuperFan = author.getSuperFan().booleanValue();
                    }
                }

                // Only mode 1 records ids, and it stops once the set holds 3. Placeholder comments
                // all share id 0, so several of them add just one entry. isOptionVisible passes
                // shownCount + 1 as the mode, which equals 1 only when no fans are shown yet.
                if(mode == 1 && this.excludedCommentIds.size() < 3) {
                    this.excludedCommentIds.add(lastComment.getCommentId());
                }

                // Inserting at the front reverses the order, so the rank-1 fan ends up last and
                // lands on the bottom row.
                result.add(0, bean);
            }

            return result;
        }
    }

    /**
     * Returns the post's top comments minus those already shown as top fan comments; a null post
     * yields an empty list.
     */
    public final List<FeedComment> buildCommentList(FeedPostBean feedPost) {
        ArrayList<FeedComment> result = new ArrayList<>();
        if (feedPost == null) {
            return result;
        } else {
            result.addAll(this.filterExcluded(feedPost.topComments));
            return result;
        }
    }

    /**
     * Keeps the source order; a null source yields an empty list rather than null.
     */
    public final List<FeedComment> filterExcluded(List<FeedComment> source) {
        ArrayList<FeedComment> result = new ArrayList<>();
        if(source == null) {
            return result;
        } else {
            Iterator<FeedComment> iterator = source.iterator();

            while(iterator.hasNext()) {
                FeedComment comment = iterator.next();
                if(!this.excludedCommentIds.contains(comment.getCommentId())) {
                    result.add(comment);
                }
            }

            return result;
        }
    }

    /**
     * Sends the lists as they are at call time, so tagging reflects later changes only if this is
     * called again.
     */
    public final void updateTaggingData() {
        UserTaggingLocal.INSTANCE.updateData(this.comments, this.topFans);
    }

    /**
     * Takes from as the new rank and to as the old rank, both read as indexes into superStars,
     * with to clamped to the last index. Beans in that range get placeholder comments if they lack
     * one. If to is between 1 and topFans.size() - 1, topFans is re-sorted in place; otherwise it
     * is rebuilt. For example, from 1 and to 3 with three fans shown means a rebuild. Needs a post
     * with non-null superStars.
     */
    private void refreshRange(int from, int to) {
        List<SuperStarBean> superStars = this.post.getSuperStars();
        int lastIndex = superStars.size() - 1;
        if(to > lastIndex) {
            to = lastIndex;
        }

        for(int index = from; index <= to; ++index) {
            SuperStarBean bean = superStars.get(index);
            if(bean.lastComment == null) {
                bean.setLastComment(createStarComment(bean.postId, bean.userId, bean.getUserName(), bean.getUserIcon(), bean.isSuperFan));
            }
        }

        // An old rank of 0, meaning the bean had no rank yet, always takes the rebuild branch.
        if(to > 0 && to < this.topFans.size()) {
            FeedUtil.sortSuperstars(this.topFans, true);
            this.notifyDataSetChanged();
        } else {
            this.topFans.clear();
            this.topFans.addAll(this.buildTopFans(this.post));
            this.notifyDataSetChanged();
        }

    }

    /**
     * For example, 2 comments, 3 top fans and the bar give 2 + 1 + 3 + 1 = 7 rows.
     */
    @Override
    public final int getItemCount() {
        // 1 for the post header
        int commentCount = this.comments == null?0:this.comments.size();
        int topFanCount = this.topFans != null?this.topFans.size():0;
        // 1 for top fan bar
        return commentCount + 1 + topFanCount + (this.showSuperBar?1:0);
    }

    /**
     * Returns 0 for the header, 1 for a comment, 2 for the bar and 3 for a top fan. With 2
     * comments and the bar shown, positions 1–2 are type 1, position 3 is type 2 and positions 4
     * onward are type 3.
     */
    @Override
    public final int getItemViewType(int position) {
        if(position == 0) {
            return 0;
        } else {
            int commentCount = this.comments == null?0:this.comments.size();
            if(this.showSuperBar && position == commentCount + 1) {
                return 2;
            } else if(position > commentCount + (this.showSuperBar?1:0)) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    /**
     * Returns the post, a FeedComment or a SuperStarBean for a position, and null for the bar row
     * or out of range. With 2 comments and the bar, position 4 gives fanIndex 3 - 2 - 1 = 0, which
     * is topFans[0]. Position 3 gives -1, so null.
     */
    public final Object getItemAt(int position) {
        if(position < 0) {
            return null;
        } else if(position == 0) {
            return this.post;
        } else {
            int commentIndex = position - 1;
            int commentCount = this.comments.size();
            boolean inRange;
            if(commentIndex < commentCount) {
                inRange = true;
            } else {
                inRange = false;
            }

            if(inRange) {
                return this.comments.get(commentIndex);
            } else {
                int fanIndex = commentIndex - commentCount;
                if(this.showSuperBar) {
                    fanIndex = fanIndex - 1;
                }

                if(fanIndex >= 0 && fanIndex < this.topFans.size()) {
                    inRange = true;
                } else {
                    inRange = false;
                }

                return  inRange?this.topFans.get(fanIndex):null;
            }
        }
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so other code can reach the list this adapter is attached to.
        this.recyclerView = recyclerView;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        View itemView;
        switch(viewType) {
            case 0:
                inflater = LayoutInflater.from(parent.getContext());
                int headerLayout = R.layout.comment_header_layout;
                itemView = inflater.inflate(headerLayout, parent, false);
                return new CommentViewHolder(itemView);
            case 1:
            // Comment rows and top fan rows share one layout and holder; onBindViewHolder tells
            // them apart by the item type.
            case 3:
                inflater = LayoutInflater.from(parent.getContext());
                // Tutorial and Notzz uses same view holder
                int layoutId = R.layout.notzz_comment_item;
                itemView = inflater.inflate(layoutId, parent, false);
                return new TutorialNotzzCommentViewHolder(this, itemView);
            case 2:
                inflater = LayoutInflater.from(parent.getContext());
                layoutId = R.layout.notzz_comment_super_bar;
                // With a null root, the bar's XML layout parameters are not applied from the
                // parent.
                itemView = inflater.inflate(layoutId, (ViewGroup)null, false);
                return new FanViewHolder(itemView);
            default:
                // Any view type other than 0 to 3 is a programming error and fails at once.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position == 0) {
            SysApplication.getInstance();
        }

        if(holder instanceof TutorialNotzzCommentViewHolder) {
            // Top fan rows bind a SuperStarBean and plain comment rows bind a FeedComment. Both
            // then fall into the shared boost, reply, translate and delete setup below.
            Object item = this.getItemAt(position);
            if(item == null) {
                return;
            }

            TutorialNotzzCommentViewHolder commentHolder = (TutorialNotzzCommentViewHolder)holder;
            SuperStarBean bean;
            FeedComment comment;
            if(item instanceof SuperStarBean) {
                bean = (SuperStarBean)item;
                comment = bean.lastComment;
                if(comment == null) {
                    return;
                }

                // Rank counts up from the bottom row: with 7 rows, position 6 is rank 1 and
                // position 4 is rank 3.
                bean.rank = this.getItemCount() - position;
                EditText editText = this.activity.editText;
                TextView rankTextView = commentHolder.rankTextView;
                String rankText = commentHolder.context.getString(R.string.top_fan_rank);
                // The shown rank is worked out the same way, but from the holder's adapter
                // position instead of the bound position.
                String rankNumber = String.valueOf(commentHolder.adapter.getItemCount() - commentHolder.getAdapterPosition());
                rankText = String.format(rankText, rankNumber);
                rankTextView.setText(rankText);
                commentHolder.rankTextView.setVisibility(View.VISIBLE);
                commentHolder.superstarCount.setText(String.valueOf(bean.starCount));
                View superstarLayout = commentHolder.superstarLayout;
                int starVisibility;
                // The star count is hidden only on other users' rows and only when the remote feed
                // setting asks for it; the current user's own row always shows it.
                if(bean.userId != SysApplication.userId && RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber) {
                    starVisibility = 8;
                } else {
                    starVisibility = 0;
                }

                superstarLayout.setVisibility(starVisibility);
                FeedComment lastComment = bean.lastComment;
                if(lastComment != null) {
                    FeedStarUser author = lastComment.getAuthor();
                    // Replies are dropped when the author is missing or is a hidden fan, but the
                    // comment itself is still bound.
                    boolean hideReplies = author == null || commentHolder.blockedUserIds.contains(author.getUserId());
                    commentHolder.bindComment(lastComment.getCommentId().longValue(), author, false, lastComment.getContext(), lastComment.getCreatedAt(), editText);
                    List<FeedReply> replies;
                    if(hideReplies) {
                        replies = null;
                    } else {
                        replies = lastComment.getTopReplies();
                    }

                    commentHolder.bindReplies(replies, editText);
                }
            } else if(item instanceof FeedComment) {
                comment = (FeedComment)item;
                FeedStarUser author = comment.getAuthor();
                SysApplication application = SysApplication.getInstance();
                long postId = comment.getPostId().longValue();
                long authorId;
                if(author != null) {
                    authorId = author.getUserId().longValue();
                } else {
                    authorId = 0L;
                }

                // Looks up the cached star bean for this post and author, using author id 0 when
                // there is no author. A null bean later disables boosting for the row.
                bean = application.getFeedCacheItem(0, postId, authorId);
                EditText editText = this.activity.editText;
                commentHolder.rankTextView.setVisibility(View.GONE);
                commentHolder.superstarLayout.setVisibility(View.GONE);
                if(comment != null) {
                    FeedStarUser commentAuthor = comment.getAuthor();
                    boolean hideReplies = commentAuthor == null || commentHolder.blockedUserIds.contains(commentAuthor.getUserId());
                    commentHolder.bindComment(comment.getCommentId().longValue(), commentAuthor, true, comment.getContext(), comment.getCreatedAt(), editText);
                    List<FeedReply> replies;
                    if(hideReplies) {
                        replies = null;
                    } else {
                        replies = comment.getTopReplies();
                    }

                    commentHolder.bindReplies(replies, editText);
                }
            } else {
                return;
            }

            View commentLayout = commentHolder.commentLayout;
            LinearLayout optionLayout = commentHolder.superStarOptionLayout;
            ImageView iconImageView = commentHolder.iconImageView;
            FeedStarUser author = comment.getAuthor();
            String displayName;
            if(author == null) {
                displayName = "";
            } else {
                displayName = author.getDisplayName();
            }

            long authorId = author == null ? 0L : author.getUserId().longValue();
            boolean isArtist = author != null && author.getArtist().booleanValue();
            long beanUserId;
            // The bean's user id counts only when a bean exists and the author has a non-empty
            // display name; otherwise 0 disables boosting.
            if(bean != null && !TextUtils.isEmpty(displayName)) {
                beanUserId = bean.userId;
            } else {
                beanUserId = 0L;
            }

            // A row can boost only when its author is not an artist and it has a known bean with
            // stars.
            boolean canBoost = !isArtist && beanUserId > 0L && bean.starCount > 0;
            if(beanUserId > 0L) {
                long currentUserId = SysApplication.userId;
            }

            // Boost options open only on the pinned row. Every other row has its buttons hidden,
            // so a recycled holder never keeps another row's buttons.
            if(canBoost) {
                bean.userName = displayName;
                if(position == this.pinnedPosition) {
                    this.showBoostDialog(optionLayout, commentLayout, bean, position);
                } else {
                    FanFeedBoostManager.getInstance();
                    FanFeedBoostManager.hideBoostButtons(optionLayout, commentLayout);
                }
            } else {
                FanFeedBoostManager.getInstance();
                FanFeedBoostManager.hideBoostButtons(optionLayout, commentLayout);
            }

            // Click listeners are cleared on every bind so a recycled holder does not keep the
            // previous item's handlers.
            iconImageView.setOnClickListener((View.OnClickListener)null);
            TextView replyButton = commentHolder.replyButton;
            // Placeholder comments (id 0) and comments by hidden fans get no reply button and a
            // reply count of 0.
            if(comment.getCommentId().longValue() != 0L && !this.blockedUserIds.contains(authorId)) {
                replyButton.setVisibility(View.VISIBLE);
                replyButton.setOnClickListener((View.OnClickListener)null);
                commentHolder.bindReplyMore(comment.getReplyCount().intValue());
                commentLayout.setOnClickListener((View.OnClickListener)null);
            } else {
                replyButton.setVisibility(View.GONE);
                commentHolder.bindReplyMore(0);
                commentLayout.setOnClickListener((View.OnClickListener)null);
            }

            commentHolder.pbTranslate.setVisibility(View.GONE);
            String translateLabel;
            // The label offers the opposite of the current state: "original" while the translation
            // is on, "translation" while it is off.
            if(comment.getContext().getTranslationToggle()) {
                translateLabel = this.activity.getString(R.string.OriginalTap);
            } else {
                translateLabel = this.activity.getString(R.string.TranslationTap);
            }

            commentHolder.translateTextView.setText(translateLabel);
            commentHolder.translateTextView.setOnClickListener((View.OnClickListener)null);
            boolean artistLoggedIn = SysApplication.getInstance().isArtistLoggedIn();
            if((author != null && SysApplication.userId == authorId) || artistLoggedIn) {
                comment.getCommentId().longValue();
            }

            LinearLayout deleteLayout = commentHolder.deleteLayout;
            LinearLayout blockLayout = commentHolder.blockLayout;
            // Delete and block actions are cleared on every bind, like the other listeners above.
            deleteLayout.setOnClickListener((View.OnClickListener)null);
            blockLayout.setOnClickListener((View.OnClickListener)null);
        } else if(holder instanceof FanViewHolder) {
            // Caps the fans that can be shown at 20. The flag passed to setExpanded is true while
            // fewer than that are shown; for example, 8 stars with 3 shown gives true.
            int superStarCount = this.post.getSuperStars().size();
            int shownLimit = superStarCount > 20 ? 20:superStarCount;
            FanViewHolder fanHolder = (FanViewHolder)holder;
            List<SuperStarBean> shownFans = this.topFans;
            boolean expanded;
            if(shownLimit > shownFans.size()) {
                expanded = true;
            } else {
                expanded = false;
            }

            fanHolder.setExpanded(expanded);
            fanHolder.setButtonVisible(this.moreThanThree);
            fanHolder.setCommentTime(this.activity.sourceLabel);
            fanHolder.setStarUserTime(this.activity.shareLabel);
        } else if(holder instanceof CommentViewHolder) {
            CommentViewHolder headerHolder = (CommentViewHolder)holder;
            if(this.post != null) {
                // "See more" is offered only while the full list is not loaded and the post's
                // engagement count exceeds its loaded top comments.
                headerHolder.setSeeMoreEnabled(!CommentActivity.isListComplete && this.post.getEngagementCount().intValue() > this.post.topComments.size());
                headerHolder.loadOfficialIcon();
                headerHolder.setTime(this.post.getCreatedAt());
                String artistName = OfficialImages.instance.getArtistName(this.activity);
                if(this.post.getSubscriberOnly()) {
                    // Subscriber-only posts get a localized prefix after the artist name.
                    artistName = artistName + " " + this.activity.getString(R.string.FeedSuperArticlePrefix);
                }

                TextView messageView = headerHolder.messageView;
                FeedMessageContext messageContext = this.post.getContext();
                String message = messageContext.getMessage();
                // The translated text replaces the original only when it is non-empty and the
                // translation toggle is on.
                if(!TextUtils.isEmpty(messageContext.getTranslatedMessage()) && messageContext.getTranslationToggle()) {
                    message = messageContext.getTranslatedMessage();
                }

                if(this.post.getPinned()) {
                    StringBuilder pinnedBuilder = (new StringBuilder()).append("\ud83d\udccc");
                    // A pinned post's message gets a fixed prefix, with a null message treated as
                    // empty so the prefix still shows.
                    if(message == null) {
                        message = "";
                    }

                    message = pinnedBuilder.append(message).toString();
                }

                F2FUtil f2fUtil = F2FUtil.getInstance();
                messageView.setText(f2fUtil.buildMessageWithInput(artistName, message, messageContext.getMacroArguments(), this.activity.editText));
                // Needed so link spans in the built message respond to taps.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Hides boost buttons on the previously opened row, works out the stars needed to reach first
     * place and the boost step, then binds the tutorial boost controls to this row with
     * confirmListener and scrolls to it.
     */
    public final void showBoostDialog(View optionLayout, View commentLayout, final SuperStarBean bean, int position) {
        if(this.lastCommentLayout != optionLayout || this.lastOptionLayout != commentLayout) {
            this.replaceOptionLayouts(optionLayout, commentLayout);
        }

        // Measured against the post's first super star, using the bean's own user id and current
        // stars.
        int top1Stars = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf((SuperStarHolder) this.post), bean.userId, bean.starCount);
        int boostStep = FeedUtil.getBoostStep();
        BoostManager boostManager = BoostManager.getInstance();
        TutorialCommentActivity boostActivity = this.activity;
        if(top1Stars > 0) {
            new ActionListener() {
                @Override
                public final void onEvent(BoostEvent event, HashMap<String, Object> data) {
                    switch (event) {
                        case onFail:
                            if (data != null && data.containsKey("isNoCredit")) {
                                TutorialCommentAdapter.this.notifyDataSetChanged();
                            }
                        case onCancel:
                            TutorialCommentAdapter.this.activity.showProgress(false);
                            break;
                        case onIAPSuccess:
                            return;
                        case onClick:
                            TutorialCommentAdapter.this.activity.showProgress(true);
                            return;
                        default:
                            break;
                    }
                }

                @Override
                public final void onStatusChanged(int status) {
                    bean.starCount = 2;
                    int originalRank = bean.rank;
                    int newRank = TutorialCommentAdapter.this.post.getSuperStars().indexOf(bean) + 1;
                    StringBuilder rankLog = (new StringBuilder("originalRank: ")).append(originalRank);
                    StringBuilder rankLogTail = rankLog.append(", newRank: ");
                    Integer newRankValue = Integer.valueOf(newRank);
                    rankLogTail.append(newRankValue);
                    if(originalRank != 0 && newRank >= originalRank) {
                        TutorialCommentAdapter.this.notifyDataSetChanged();
                    } else {
                        if(TutorialCommentAdapter.this.pinnedPosition > TutorialCommentAdapter.this.comments.size()) {
                            TutorialCommentAdapter.this.pinnedPosition += originalRank - newRank;
                        }

                        TutorialCommentAdapter.this.refreshRange(newRank, originalRank);
                    }

                    if(bean.userId == SysApplication.userId) {
                        TutorialCommentAdapter.this.activity.setStarCount(bean.starCount);
                    }

                    TutorialCommentAdapter.this.activity.scrollToItem(TutorialCommentAdapter.this.pinnedPosition);
                    TutorialCommentAdapter.this.activity.showProgress(false);
                    ToastUtil.makeToastFromResource(TutorialCommentAdapter.this.activity, R.string.boost_completed, 0).show();
                }
            };
        }
        // Handles the tutorial's boost confirmation; its onStatusChanged also ends the tutorial.
        ActionListener confirmListener = new ActionListener() {
            @Override
            public final void onEvent(BoostEvent event, HashMap<String, Object> data) {
                // A failure with an "isNoCredit" key redraws the list and then falls through to
                // hide progress; a click logs the confirm tap with the event data and shows
                // progress.
                switch (event) {
                    case onFail:
                        if (data != null && data.containsKey("isNoCredit")) {
                            TutorialCommentAdapter.this.notifyDataSetChanged();
                        }
                    case onCancel:
                        TutorialCommentAdapter.this.activity.showProgress(false);
                        break;
                    case onIAPSuccess:
                    case onReleaseLongPress:
                    default:
                        break;
                    case onClick:
                        SysApplication.getInstance().amplitudeClient.logEvent("TutorialBoostConfirmTap", data);
                        TutorialCommentAdapter.this.activity.showProgress(true);
                        break;
                }
                return;
            }

            @Override
            public final void onStatusChanged(int status) {
                // Blocks further boosts on later binds and sets the bean's stars to 2. It then
                // reads the bean's new rank as its index in superStars plus 1, which is 0 if the
                // bean is absent.
                TutorialCommentAdapter.this.boostEnabled = false;
                bean.starCount = 2;
                int originalRank = bean.rank;
                int newRank = TutorialCommentAdapter.this.post.getSuperStars().indexOf(bean) + 1;
                StringBuilder rankLog = (new StringBuilder("originalRank: ")).append(originalRank);
                StringBuilder rankLogTail = rankLog.append(", newRank: ");
                Integer newRankValue = Integer.valueOf(newRank);
                rankLogTail.append(newRankValue);
                // When the bean had a rank and did not move up, a plain redraw is enough.
                // Otherwise fan rows must be rebuilt and pinnedPosition moved by the number of
                // places gained.
                if(originalRank != 0 && newRank >= originalRank) {
                    TutorialCommentAdapter.this.notifyDataSetChanged();
                } else {
                    // pinnedPosition above comments.size() means the pinned row is among the bar
                    // and fan rows. Moving from rank 3 to rank 1 shifts it down by 2, since rank 1
                    // is the bottom row.
                    if(TutorialCommentAdapter.this.pinnedPosition > TutorialCommentAdapter.this.comments.size()) {
                        TutorialCommentAdapter.this.pinnedPosition += originalRank - newRank;
                    }

                    TutorialCommentAdapter.this.refreshRange(newRank, originalRank);
                }

                // Only the current user's own boost updates the activity's star counter.
                if(bean.userId == SysApplication.userId) {
                    TutorialCommentAdapter.this.activity.setStarCount(bean.starCount);
                }

                TutorialCommentAdapter.this.activity.scrollToItem(TutorialCommentAdapter.this.pinnedPosition);
                TutorialCommentAdapter.this.activity.showProgress(false);
                ToastUtil.makeToastFromResource(TutorialCommentAdapter.this.activity, R.string.boost_completed, 0).show();
                // Zeroes the header star count, then shows the completion dialog with an empty
                // title.
                TutorialCommentAdapter.this.activity.tvHeaderStars.setText("0");
                String endText = TutorialCommentAdapter.this.activity.getString(R.string.TutorialEndText);
                DialogUtil.showTutorialCompleteDialog(TutorialCommentAdapter.this.activity, "", endText,
                        SysApplication.getInstance().getString(R.string.TutorialEndTextButton), new DialogUtil.DismissListener() {
                            @Override
                            public void onDismissed() {

                            }

                            @Override
                            public void onButtonClick() {
                                SysApplication.getInstance().amplitudeClient.logEvent("TutorialEndTap");
                                // MainActivity is started before this screen finishes, so the back
                                // stack does not return to the tutorial.
                                TutorialCommentAdapter.this.activity.startActivity(new Intent(TutorialCommentAdapter.this.activity, MainActivity.class));
                                TutorialCommentAdapter.this.activity.finish();
                            }
                        });

            }
        };
        new ActionListener() {
            @Override
            public final void onEvent(BoostEvent event, HashMap<String, Object> data) {
                switch (event) {
                    case onFail:
                        if(data != null && data.containsKey("isNoCredit")) {
                            TutorialCommentAdapter.this.notifyDataSetChanged();
                        }
                    case onCancel:
                        TutorialCommentAdapter.this.activity.showProgress(false);
                    case onIAPSuccess:
                    case onReleaseLongPress:
                    default:
                        break;
                    case onCallApiStart:
                    case onClick:
                        TutorialCommentAdapter.this.activity.showProgress(true);
                }
                return;
            }

            @Override
            public final void onStatusChanged(int status) {
                bean.starCount = 2;
                int originalRank = bean.rank;
                int newRank = TutorialCommentAdapter.this.post.getSuperStars().indexOf(bean) + 1;
                StringBuilder rankLog = (new StringBuilder("originalRank: ")).append(originalRank);
                StringBuilder rankLogTail = rankLog.append(", newRank: ");
                Integer newRankValue = Integer.valueOf(newRank);
                rankLogTail.append(newRankValue);
                if(originalRank != 0 && newRank >= originalRank) {
                    TutorialCommentAdapter.this.notifyDataSetChanged();
                } else {
                    if(TutorialCommentAdapter.this.pinnedPosition > TutorialCommentAdapter.this.comments.size()) {
                        TutorialCommentAdapter.this.pinnedPosition += originalRank - newRank;
                    }

                    TutorialCommentAdapter.this.refreshRange(newRank, originalRank);
                }

                if(bean.userId == SysApplication.userId) {
                    TutorialCommentAdapter.this.activity.setStarCount(bean.starCount);
                }

                TutorialCommentAdapter.this.activity.scrollToItem(TutorialCommentAdapter.this.pinnedPosition);
                TutorialCommentAdapter.this.activity.showProgress(false);
                ToastUtil.makeToastFromResource(TutorialCommentAdapter.this.activity, R.string.boost_completed, 0).show();
            }
        };
        // The current boostEnabled value is passed, so once a boost has been confirmed, later
        // binds get disabled controls.
        boostManager.bindTutorialBoostOptions(boostActivity, bean, optionLayout, commentLayout, top1Stars, boostStep, confirmListener, this.boostEnabled);
        this.activity.scrollToItem(position);
    }

    /**
     * When called, reveals up to 3 more fans, never more than 20 or than superStars holds, and
     * reports whether any remain hidden. For example, with 8 stars and 3 shown, superStars[3..6)
     * is added and the result is 6 < 8, which is true. Returns false for a missing post or star
     * list.
     */
    @Override
    public final boolean isOptionVisible() {
        if(this.post != null && this.post.getSuperStars() != null) {
            List<SuperStarBean> superStars = this.post.getSuperStars();
            int limit = superStars.size();
            if(limit > 20) {
                limit = 20;
            }

            int shownCount = this.topFans.size();
            if(limit > shownCount) {
                int end = shownCount + 3;
                // A mode of shownCount + 1 is not 1 once fans are shown, so these comments are not
                // added to excludedCommentIds.
                List<SuperStarBean> added = this.collectTopFans(shownCount + 1, superStars.subList(shownCount, end > limit?limit:end));
                int addedCount = added.size();
                int firstTopFanPosition = this.comments.size() + 1;
                // comments.size() + 1 is the bar's position. A pinned row below it moves down by
                // the number of rows added.
                if(this.pinnedPosition > firstTopFanPosition) {
                    this.pinnedPosition += addedCount;
                }

                // New fans go to the front, which is the top of the fan area, because they rank
                // below those already shown.
                this.topFans.addAll(0, added);
                // The new rows start right after the bar row, matching their place at the front of
                // topFans.
                this.notifyItemRangeInserted(firstTopFanPosition + 1, addedCount);
                shownCount += addedCount;
            }

            return shownCount < limit;
        } else {
            return false;
        }
    }

    /**
     * Shrinks the fans back to three. Removing from the front drops the lowest ranks shown and
     * keeps ranks 1 to 3.
     */
    @Override
    public final void dismissOptions() {
        int firstTopFanPosition = this.comments.size() + 1;

        int removedCount;
        for(removedCount = 0; this.topFans.size() > 3; ++removedCount) {
            this.topFans.remove(0);
        }

        // For example, with 2 comments (base position 3) and 6 fans, rows 4 to 6 are removed. A
        // pin at 8 becomes 5, a pin at 5 becomes -1 because its row is gone, and a pin at 3 stays.
        int pinned = this.pinnedPosition;
        if(pinned > firstTopFanPosition + removedCount) {
            this.pinnedPosition = pinned - removedCount;
        } else if(pinned > firstTopFanPosition) {
            this.pinnedPosition = -1;
        }

        if(removedCount > 0) {
            // Removed rows begin one row past the base position, right after the bar.
            ++firstTopFanPosition;
            this.notifyItemRangeRemoved(firstTopFanPosition, removedCount);
        }

    }

    /**
     * If commentId matches the last comment, returns that comment's position, which equals
     * comments.size(). Otherwise returns the current user's top fan row: with 2 comments, the bar
     * and the user at index 1, that is 2 + 1 + 1 + 1 = 5. Returns -1 if the user has no fan row.
     */
    public final int positionOfUser(long commentId) {
        int commentCount = this.comments.size();
        if(commentCount <= 0 || commentId != this.comments.get(commentCount - 1).getCommentId().longValue()) {
            int fanCount = this.topFans.size();

            for(int index = 0; index < fanCount; ++index) {
                if(this.topFans.get(index).userId == SysApplication.userId) {
                    return commentCount + (this.showSuperBar?1:0) + index + 1;
                }
            }

            return -1;
        }

        return commentCount;
    }

    @Override
    public final long getItemId(int position) {
        // Ids follow positions, so a row's id changes whenever rows are inserted or removed above
        // it.
        return (long) position;
    }
}
