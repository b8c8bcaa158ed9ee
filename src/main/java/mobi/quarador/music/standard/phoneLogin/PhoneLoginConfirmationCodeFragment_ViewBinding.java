/*
 * Wires PhoneLoginConfirmationCodeFragment to its inflated layout. The constructor looks up the
 * title, Continue and six code views by id into the fragment's fields, and attaches click handlers
 * that call clickContinue and clickDidNotGetCode. Required lookups throw if an id is missing, so
 * every bound id must exist in the layout. unbind reverses all of it, and the two clickable views
 * are kept in fields so their listeners can be detached there.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import quarador.android.a637.R;

public class PhoneLoginConfirmationCodeFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks that unbind has already run.
     */
    private PhoneLoginConfirmationCodeFragment target;

    private View didNotGetCodeView;
    private View continueView;

    public PhoneLoginConfirmationCodeFragment_ViewBinding(final PhoneLoginConfirmationCodeFragment target, View source) {
        this.target = target;

        View view;
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
        // tvContinue is both a field and a click target, so it is fetched as a View first and then
        // cast.
        view = Utils.findRequiredView(source, R.id.tvContinue, "field 'tvContinue' and method 'clickContinue'");
        target.tvContinue = Utils.castView(view, R.id.tvContinue, "field 'tvContinue'", TextView.class);
        continueView = view;
        // ButterKnife's debouncing listener forwards to doClick and ignores rapid repeat taps, so
        // a double tap calls clickContinue once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.clickContinue();
            }
        });
        target.etConfirmationCode1 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode1, "field 'etConfirmationCode1'", EditText.class);
        target.etConfirmationCode2 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode2, "field 'etConfirmationCode2'", EditText.class);
        target.etConfirmationCode3 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode3, "field 'etConfirmationCode3'", EditText.class);
        target.etConfirmationCode4 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode4, "field 'etConfirmationCode4'", EditText.class);
        target.etConfirmationCode5 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode5, "field 'etConfirmationCode5'", EditText.class);
        target.etConfirmationCode6 = Utils.findRequiredViewAsType(source, R.id.etConfirmationCode6, "field 'etConfirmationCode6'", EditText.class);
        // tvDidNotGetCode gets only a click handler and no field.
        view = Utils.findRequiredView(source, R.id.tvDidNotGetCode, "method 'clickDidNotGetCode'");
        didNotGetCodeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.clickDidNotGetCode();
            }
        });
    }

    @Override
    public void unbind() {
        final PhoneLoginConfirmationCodeFragment target = this.target;
        // A second unbind throws IllegalStateException, because target was set to null the first
        // time.
        if (target == null) throw new IllegalStateException();
        this.target = null;

        // Drops the fragment's references to the old views.
        target.tvTitle = null;
        target.tvContinue = null;
        target.etConfirmationCode1 = null;
        target.etConfirmationCode2 = null;
        target.etConfirmationCode3 = null;
        target.etConfirmationCode4 = null;
        target.etConfirmationCode5 = null;
        target.etConfirmationCode6 = null;


        // The listeners are removed as well, because they capture target.
        continueView.setOnClickListener(null);
        continueView = null;

        didNotGetCodeView.setOnClickListener(null);
        didNotGetCodeView = null;
    }
}
