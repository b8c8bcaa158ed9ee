/*
 * Connects PhoneLoginDidNotGetCodeFragment to its layout. The constructor finds tvVerifyNumber and
 * tvSend into the fragment's fields, and gives them and tvVoiceCall debouncing click handlers that
 * all call the fragment's single onClick, which tells them apart by id. unbind clears the two
 * fields, removes the three listeners and sets target to null, so a second unbind throws
 * IllegalStateException.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class PhoneLoginDidNotGetCodeFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind.
     */
    private PhoneLoginDidNotGetCodeFragment target;

    private View verifyNumberView;
    private View sendView;
    private View voiceCallView;

    public PhoneLoginDidNotGetCodeFragment_ViewBinding(final PhoneLoginDidNotGetCodeFragment target, View source) {
        this.target = target;

        View view;
        // Required lookups throw if an id is missing, so the layout must contain all three ids.
        view = Utils.findRequiredView(source, R.id.tvVerifyNumber, "field 'tvVerifyNumber' and method 'onClick'");
        target.tvVerifyNumber = Utils.castView(view, R.id.tvVerifyNumber, "field 'tvVerifyNumber'", TextView.class);
        verifyNumberView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                // Passes the clicked view on, because onClick switches on its id.
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvSend, "field 'tvSend' and method 'onClick'");
        target.tvSend = Utils.castView(view, R.id.tvSend, "field 'tvSend'", TextView.class);
        sendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
        // tvVoiceCall gets only a click handler and has no field in the fragment.
        view = Utils.findRequiredView(source, R.id.tvVoiceCall, "method 'onClick'");
        voiceCallView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        final PhoneLoginDidNotGetCodeFragment target = this.target;
        if (target == null) throw new IllegalStateException();
        this.target = null;

        target.tvVerifyNumber = null;
        target.tvSend = null;


        // Detaching each listener drops its captured reference to target.
        verifyNumberView.setOnClickListener(null);
        verifyNumberView = null;

        sendView.setOnClickListener(null);
        sendView = null;

        voiceCallView.setOnClickListener(null);
        voiceCallView = null;
    }
}
