/*
 * Binds the tutorial comment screen's views into a TutorialCommentActivity's fields through
 * required lookups against the source view. Each lookup fails at once, with its quoted
 * description, if the id is missing or the view has a different type. The layout under source must
 * therefore be in place before construction. No listeners are set, and unbind leaves every field
 * assigned.
 */
package mobi.quarador.music.standard;

import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.refresh.LoadMoreRecyclerView;

import quarador.android.a637.R;

public class TutorialCommentActivity_ViewBinding implements Unbinder {
    /**
     * Kept for the binding's lifetime; unbind does not clear it.
     */
    private TutorialCommentActivity target;

    public TutorialCommentActivity_ViewBinding(TutorialCommentActivity target, View source) {
        this.target = target;

        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rootLayout, "field 'rootLayout'", FrameLayout.class);
        target.mainCoverLayout = Utils.findRequiredViewAsType(source, R.id.main_cover_layout, "field 'mainCoverLayout'", RelativeLayout.class);
        // Requested as ViewGroup, so any container type in the layout satisfies this lookup.
        target.header = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'header'", ViewGroup.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.comment_video_layout, "field 'videoLayout'", AspectRatioFrameLayout.class);
        target.zoomSwitch = Utils.findRequiredViewAsType(source, R.id.zoom_switch, "field 'zoomSwitch'", ImageView.class);
        // Bound as a plain View because no narrower type is asked for; vCommentFooter below is
        // bound the same way.
        target.videoStub = Utils.findRequiredView(source, R.id.video_stub, "field 'videoStub'");
        target.rootViewLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootViewLayout'", RelativeLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.comment_swipelayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.comment_recyclerview, "field 'recyclerView'", LoadMoreRecyclerView.class);
        target.vCommentFooter = Utils.findRequiredView(source, R.id.vCommentFooter, "field 'vCommentFooter'");
        // The comment_layout id feeds the field vFooterInput, so this field's name does not follow
        // its id.
        target.vFooterInput = Utils.findRequiredViewAsType(source, R.id.comment_layout, "field 'vFooterInput'", ConstraintLayout.class);
        target.boostButton = Utils.findRequiredViewAsType(source, R.id.boost_button, "field 'boostButton'", ImageView.class);
        target.myStarCountView = Utils.findRequiredViewAsType(source, R.id.comment_my_star_count, "field 'myStarCountView'", TextView.class);
        target.editText = Utils.findRequiredViewAsType(source, R.id.comment_editText, "field 'editText'", EditText.class);
        target.articonButton = Utils.findRequiredViewAsType(source, R.id.articon_button, "field 'articonButton'", ImageView.class);
        target.sendButton = Utils.findRequiredViewAsType(source, R.id.send_button, "field 'sendButton'", ImageView.class);
        target.tvHeaderStars = Utils.findRequiredViewAsType(source, R.id.tvHeaderStars, "field 'tvHeaderStars'", TextView.class);
    }

    /**
     * Nothing is detached or cleared; the activity's fields stay set after this call.
     */
    @Override
    public void unbind() {
        // Nothing to release.
    }
}
