/*
 * Resolves the views of one feed-list row into a NotzzListViewHolder and routes clicks from nine
 * of them to the holder's one onClick(View). onClick receives the pressed view so it can tell the
 * sources apart by ID. Each click goes through Butter Knife's debouncing listener. unbind reverses
 * the constructor: it nulls the holder's twenty-four view fields, removes the nine click listeners
 * through the private View copies declared at the end of the class, and clears target so that a
 * repeated call throws IllegalStateException.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class NotzzListViewHolder_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and set to null by unbind; a null value means the bindings are
     * already cleared.
     */
    private NotzzListViewHolder target;

    /**
     * All lookups are required. A missing ID, or a widget whose class differs from the holder
     * field's type, throws during construction with the quoted field or method name in the
     * message.
     */
    public NotzzListViewHolder_ViewBinding(NotzzListViewHolder target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType combines the lookup and the cast; it is used for views that only
        // fill a field and get no listener.
        target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
        target.rlMediaContent = Utils.findRequiredViewAsType(source, R.id.rlMediaContent, "field 'rlMediaContent'", RelativeLayout.class);
        target.starboard = Utils.findRequiredViewAsType(source, R.id.starboard, "field 'starboard'", LinearLayout.class);
        // The same view fills the holder field and receives a listener, so it is found once into
        // view and then cast, instead of looked up twice.
        view = Utils.findRequiredView(source, R.id.notzz_comment_layout_linear, "field 'linearComment' and method 'onClick'");
        target.linearComment = Utils.castView(view, R.id.notzz_comment_layout_linear, "field 'linearComment'", LinearLayout.class);
        // Keeps the raw view so unbind can remove its listener after target.linearComment has been
        // nulled.
        linearCommentView = view;
        // Butter Knife's debouncing listener drops a click that arrives before its re-enable post
        // has run, so a rapid double tap produces one doClick. p0 is the clicked view and is
        // passed on unchanged.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvGo, "field 'tvGo' and method 'onClick'");
        target.tvGo = Utils.castView(view, R.id.tvGo, "field 'tvGo'", TextView.class);
        goView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.my_star_layout, "field 'vMyLayout' and method 'onClick'");
        target.vMyLayout = Utils.castView(view, R.id.my_star_layout, "field 'vMyLayout'", ConstraintLayout.class);
        myLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.ivMyAvatar = Utils.findRequiredViewAsType(source, R.id.my_icon, "field 'ivMyAvatar'", ImageView.class);
        target.ivMyBadge = Utils.findRequiredViewAsType(source, R.id.my_sub_icon, "field 'ivMyBadge'", ImageView.class);
        target.tvMyStar = Utils.findRequiredViewAsType(source, R.id.my_star_count, "field 'tvMyStar'", TextView.class);
        // The artist avatar both fills ivArtistAvatar and forwards taps to onClick, so it follows
        // the find, cast, copy and listen pattern.
        view = Utils.findRequiredView(source, R.id.notzz_artist_icon, "field 'ivArtistAvatar' and method 'onClick'");
        target.ivArtistAvatar = Utils.castView(view, R.id.notzz_artist_icon, "field 'ivArtistAvatar'", ImageView.class);
        artistAvatarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.ivArtistBadge = Utils.findRequiredViewAsType(source, R.id.artist_badge, "field 'ivArtistBadge'", ImageView.class);
        target.ivFanFeedBadge = Utils.findRequiredViewAsType(source, R.id.ivFanFeedBadge, "field 'ivFanFeedBadge'", ImageView.class);
        target.tvPostTime = Utils.findRequiredViewAsType(source, R.id.notzz_share_time, "field 'tvPostTime'", TextView.class);
        target.tvId = Utils.findRequiredViewAsType(source, R.id.notzz_id, "field 'tvId'", TextView.class);
        // R.id.caption fills tvArticle; the field name and the ID differ, and the ID decides which
        // view is bound.
        view = Utils.findRequiredView(source, R.id.caption, "field 'tvArticle' and method 'onClick'");
        target.tvArticle = Utils.castView(view, R.id.caption, "field 'tvArticle'", TextView.class);
        articleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.tvAuthorName = Utils.findRequiredViewAsType(source, R.id.tvAuthorName, "field 'tvAuthorName'", TextView.class);
        target.translateTextView = Utils.findRequiredViewAsType(source, R.id.feed_translate, "field 'translateTextView'", TextView.class);
        target.pbTranslate = Utils.findRequiredViewAsType(source, R.id.pbTranslate, "field 'pbTranslate'", ProgressBar.class);
        view = Utils.findRequiredView(source, R.id.notzz_like_layout, "field 'vLikeLayout' and method 'onClick'");
        target.vLikeLayout = Utils.castView(view, R.id.notzz_like_layout, "field 'vLikeLayout'", LinearLayout.class);
        likeLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.ivStar = Utils.findRequiredViewAsType(source, R.id.notzz_like_image, "field 'ivStar'", ImageView.class);
        target.tvStarCount = Utils.findRequiredViewAsType(source, R.id.notzz_like_count, "field 'tvStarCount'", TextView.class);
        target.tvCommentCount = Utils.findRequiredViewAsType(source, R.id.notzz_comment_count, "field 'tvCommentCount'", TextView.class);
        view = Utils.findRequiredView(source, R.id.feed_share_social_image, "field 'ivShare' and method 'onClick'");
        target.ivShare = Utils.castView(view, R.id.feed_share_social_image, "field 'ivShare'", ImageView.class);
        shareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.tvTapHere = Utils.findRequiredViewAsType(source, R.id.tvTapHere, "field 'tvTapHere'", TextView.class);
        // This view and more_image serve only the onClick method and have no holder field. The
        // private copy is the only reference this class keeps, and unbind uses it solely to detach
        // the listener.
        view = Utils.findRequiredView(source, R.id.notzz_edit_comment_layout, "method 'onClick'");
        editCommentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.more_image, "method 'onClick'");
        moreImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    /**
     * Must follow exactly one constructor call for this instance.
     */
    @Override
    public void unbind() {
        NotzzListViewHolder target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.constraintLayout = null;
        target.rlMediaContent = null;
        target.starboard = null;
        target.linearComment = null;
        target.tvGo = null;
        target.vMyLayout = null;
        target.ivMyAvatar = null;
        target.ivMyBadge = null;
        target.tvMyStar = null;
        target.ivArtistAvatar = null;
        target.ivArtistBadge = null;
        target.ivFanFeedBadge = null;
        target.tvPostTime = null;
        target.tvId = null;
        target.tvArticle = null;
        target.tvAuthorName = null;
        target.translateTextView = null;
        target.pbTranslate = null;
        target.vLikeLayout = null;
        target.ivStar = null;
        target.tvStarCount = null;
        target.tvCommentCount = null;
        target.ivShare = null;
        target.tvTapHere = null;

        // The nine listener-bearing views are reached through the private copies, since the
        // holder's fields were nulled above and two of these views never had holder fields.
        linearCommentView.setOnClickListener(null);
        linearCommentView = null;
        goView.setOnClickListener(null);
        goView = null;
        myLayoutView.setOnClickListener(null);
        myLayoutView = null;
        artistAvatarView.setOnClickListener(null);
        artistAvatarView = null;
        articleView.setOnClickListener(null);
        articleView = null;
        likeLayoutView.setOnClickListener(null);
        likeLayoutView = null;
        shareView.setOnClickListener(null);
        shareView = null;
        editCommentView.setOnClickListener(null);
        editCommentView = null;
        moreImageView.setOnClickListener(null);
        moreImageView = null;
    }

    /**
     * Each private copy is set in the constructor and cleared in unbind.
     */
    private View linearCommentView;
    private View goView;
    private View myLayoutView;
    private View artistAvatarView;
    private View articleView;
    private View likeLayoutView;
    private View shareView;
    private View editCommentView;
    private View moreImageView;
}
