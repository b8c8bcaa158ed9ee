package mobi.quarador.music.standard.mainView.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import quarador.android.a637.R;

/**
 * Fills StarBoardHolder's seven annotated view fields from a source view and nulls them on unbind.
 * No listeners are attached, so unbind only clears references and marks the binding released.
 */
public class StarBoardHolder_ViewBinding implements Unbinder {
    private StarBoardHolder target;

    /**
     * Every lookup is required. A missing ID, or an ImageView or TextView field whose view has a
     * different class, throws with the field name in the message.
     */
    public StarBoardHolder_ViewBinding(StarBoardHolder target, View source) {
        this.target = target;

        target.vItem = Utils.findRequiredView(source, R.id.item_layout, "field 'vItem'");
        target.vBoostOption = Utils.findRequiredView(source, R.id.vBoostOptionLayout, "field 'vBoostOption'");
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.icon_imageView, "field 'ivIcon'", ImageView.class);
        target.vSubBadge = Utils.findRequiredView(source, R.id.sub_icon, "field 'vSubBadge'");
        target.tvName = Utils.findRequiredViewAsType(source, R.id.nickname_textView, "field 'tvName'", TextView.class);
        target.tvScore = Utils.findRequiredViewAsType(source, R.id.score_textView, "field 'tvScore'", TextView.class);
        target.ivStar = Utils.findRequiredViewAsType(source, R.id.star_image_view, "field 'ivStar'", ImageView.class);
    }

    @Override
    public void unbind() {
        StarBoardHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so a repeated unbind fails at the null check above it instead
        // of running again.
        this.target = null;

        target.vItem = null;
        target.vBoostOption = null;
        target.ivIcon = null;
        target.vSubBadge = null;
        target.tvName = null;
        target.tvScore = null;
        target.ivStar = null;

    }
}
