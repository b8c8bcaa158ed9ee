/*
 * Holds the views of one fan-feed comment row in a RecyclerView and offers setters an adapter
 * calls while binding: avatar loaded from a URL, secondary icon, relative time and a see-more
 * control. The reply, translate and boost views are hidden once in the constructor. A see-more
 * click asks the feed-comment screen for more comments or the feed-reply screen for more replies,
 * depending on the type of the row's context.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.FanFeedReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.TextFormatUtils;

public final class FanFeedViewHolder extends RecyclerView.ViewHolder{

    /**
     * Avatar display settings read from the application singleton when the holder is built and
     * reused for every loadIcon call.
     */
    private DisplayImageOptions displayOptions = SysApplication.getInstance().getAvatarImageOptions();


    public final ImageView articonView;
    public final TextView messageView;
    private final ImageView iconView;
    private final View subIcon;
    private final TextView timeView;
    private final View moreTextView;

    private Context context;
    public FanFeedViewHolder(final View itemView){
        super(itemView);
        context = itemView.getContext();
        iconView = (ImageView) itemView.findViewById(R.id.comment_icon);
        subIcon = itemView.findViewById(R.id.sub_icon);
        articonView = (ImageView) itemView.findViewById(R.id.comment_articon);
        messageView = (TextView) itemView.findViewById(R.id.comment_message);
        timeView = (TextView) itemView.findViewById(R.id.comment_time);
        moreTextView = itemView.findViewById(R.id.see_more_text);

        View commentReply = itemView.findViewById(R.id.comment_reply);
        commentReply.setVisibility(View.GONE);
        View commentReplyMore = itemView.findViewById(R.id.comment_reply_more);
        commentReplyMore.setVisibility(View.GONE);
        View commentTranslate = itemView.findViewById(R.id.comment_translate);
        commentTranslate.setVisibility(View.GONE);

        View boosterLayout = itemView.findViewById(R.id.vBoostOptionLayout);
        boosterLayout.setVisibility(View.GONE);
        View replyLayout = itemView.findViewById(R.id.comment_reply_layout);
        replyLayout.setVisibility(View.GONE);
    }

    final public void loadIcon(String url){
        // The shared image loader fetches the URL asynchronously and applies the avatar options to
        // this row's icon view.
        ImageLoader.getInstance().displayImage(url, iconView, displayOptions);
    }

    final public void setSubIconVisible(boolean visible){
        subIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final public void setTime(long time){
        // time is epoch milliseconds compared with the current clock; as a primitive it has no
        // empty case, unlike the comment row's setter.
        timeView.setText(TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), time));
    }

    /**
     * Visibility and listener are always set as a pair, so a recycled row never keeps a click
     * handler while hidden.
     */
    final public void setSeeMoreEnabled(boolean enabled){
        if(enabled){
            moreTextView.setVisibility(View.VISIBLE);
            moreTextView.setOnClickListener(this::onSeeMoreClick);
        }
        else {
            moreTextView.setVisibility(View.GONE);
            moreTextView.setOnClickListener(null);
        }
    }

    private void onSeeMoreClick(View v){
        // Any other context type makes the click do nothing.
        if(context instanceof FanFeedCommentActivity){
            ((FanFeedCommentActivity)context).loadMoreComments();
        }
        else if(context instanceof FanFeedReplyActivity){
            FanFeedReplyActivity replyActivity = ((FanFeedReplyActivity)context);
            // pendingUpdate blocks a second request while one is outstanding; the spinner is
            // turned on before showMore so it shows during the fetch.
            if(!replyActivity.pendingUpdate) {
                replyActivity.mSwipeRefreshLayout.setRefreshing(true);
                replyActivity.showMore();
            }
        }
    }
}
