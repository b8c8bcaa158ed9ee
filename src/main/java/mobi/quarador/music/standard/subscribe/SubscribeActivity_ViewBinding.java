/*
 * Wires the four annotated TextView fields of SubscribeActivity to views found in the given source
 * view, and routes clicks on tvLater and btnClose to clickLater and clickClose through
 * DebouncingOnClickListener. Lookups use the required variants, so a missing or mistyped view
 * fails at bind time. unbind reverses this once by clearing the fields and listeners, and a second
 * call throws.
 */
package mobi.quarador.music.standard.subscribe;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class SubscribeActivity_ViewBinding implements Unbinder {
    private SubscribeActivity target;
    /**
     * Kept only so unbind can remove the click listeners it set.
     */
    private View tvLaterView;
    private View btnCloseView;

    public SubscribeActivity_ViewBinding(SubscribeActivity target, View source) {
        this.target = target;
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
        target.tvSubscribe = Utils.findRequiredViewAsType(source, R.id.tvSubscribe, "field 'tvSubscribe'", TextView.class);
        // tvLater is looked up once and serves both as the bound field and as the click source.
        View view = Utils.findRequiredView(source, R.id.tvLater, "field 'tvLater' and method 'clickLater'");
        target.tvLater = Utils.castView(view, R.id.tvLater, "field 'tvLater'", TextView.class);
        this.tvLaterView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickedView) {
                target.clickLater(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnClose, "method 'clickClose'");
        this.btnCloseView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickedView) {
                target.clickClose(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        SubscribeActivity target = this.target;
        // A null target means unbind already ran, so a second call is rejected.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvContent = null;
        target.tvSubscribe = null;
        target.tvLater = null;

        tvLaterView.setOnClickListener(null);
        tvLaterView = null;
        btnCloseView.setOnClickListener(null);
        btnCloseView = null;
    }
}
