/*
 * Holds the views of one comment row in a RecyclerView and offers setters an adapter calls while
 * binding: avatar, secondary icon, relative time and a see-more control. The constructor looks
 * each view up once and hides the reply, translate and boost parts of the row, which nothing here
 * shows again. A see-more click is routed by the type of the row's context, to a comment screen
 * for more comments or to a reply screen for more replies.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import quarador.android.a637.R;

import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.TextFormatUtils;

import org.joda.time.DateTime;

public final class CommentViewHolder extends RecyclerView.ViewHolder{

    public DisplayImageOptions displayOptions = SysApplication.getInstance().getAvatarImageOptions();

    public final ImageView iconView;
    public final ImageView articonView;
    public final TextView messageView;
    private final View subIcon;
    private final TextView timeView;
    private final View moreTextView;

    /**
     * Context of the item view, used to load the official image and to find the hosting activity
     * on a see-more click.
     */
    private Context context;

    public CommentViewHolder(View v){
        super(v);
        context = v.getContext();
        iconView = (ImageView) v.findViewById(R.id.comment_icon);
        subIcon = v.findViewById(R.id.sub_icon);
        articonView = (ImageView) v.findViewById(R.id.comment_articon);
        messageView = (TextView) v.findViewById(R.id.comment_message);
        timeView = (TextView) v.findViewById(R.id.comment_time);
        moreTextView = v.findViewById(R.id.see_more_text);

        View commentReply = v.findViewById(R.id.comment_reply);
        commentReply.setVisibility(View.GONE);
        View commentReplyMore = v.findViewById(R.id.comment_reply_more);
        commentReplyMore.setVisibility(View.GONE);
        View commentTranslate = v.findViewById(R.id.comment_translate);
        commentTranslate.setVisibility(View.GONE);

        View boosterLayout = v.findViewById(R.id.vBoostOptionLayout);
        boosterLayout.setVisibility(View.GONE);
        View replyLayout = v.findViewById(R.id.comment_reply_layout);
        replyLayout.setVisibility(View.GONE);
    }

    /**
     * Puts the rounded official image in the icon slot and hides the secondary icon, so a recycled
     * row does not keep a sub icon from its earlier item.
     */
    final public void loadOfficialIcon(){
        OfficialImages.Loader loader = OfficialImages.instance;
        OfficialImages.Loader.displayImageRounded(context, iconView);
        setSubIconVisible(false);
    }

    final public void setSubIconVisible(boolean visible){
        subIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    final public void setTime(DateTime time){
        // A null time gives an empty label; otherwise the age is measured against the clock at
        // bind time, so the text does not update by itself.
        timeView.setText(time == null ? "" : TextFormatUtils.formatTimeAgo(System.currentTimeMillis(), time.getMillis()));
    }

    /**
     * Both branches set visibility and listener together, so a recycled row never keeps a visible
     * control or a click handler from its previous item.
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
        // Any context that is neither screen makes the click do nothing.
        if(context instanceof CommentActivity){
            ((CommentActivity)context).loadMoreComments();
        }
        else if(context instanceof CommentReplyActivity){
            CommentReplyActivity replyActivity = ((CommentReplyActivity)context);
            // The flag stops a second load from starting while one is running; the refresh spinner
            // is switched on before loadMoreReplies is called.
            if(!replyActivity.isLoadMoreConnecting) {
                replyActivity.mSwipeRefreshLayout.setRefreshing(true);
                replyActivity.loadMoreReplies();
            }
        }
    }
}
