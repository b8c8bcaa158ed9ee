/*
 * Finds the fragment's spinner, phone field and next button in the source view and stores them in
 * the fragment's fields. The button's click is wired to clickNext through a debouncing listener.
 * unbind clears those fields and the click listener so the fragment no longer refers to the views;
 * it may be called only once.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.quarador.music.standard.util.extendobject.CustomSpinner;

import quarador.android.a637.R;

/**
 * Binds the country spinner, the number field and the next button, whose click goes to clickNext.
 */
public class PhoneLoginNumberInputFragment_ViewBinding implements Unbinder {
    private PhoneLoginNumberInputFragment target;

    /**
     * Kept so that unbind can still remove the listener after target.tvNext has been cleared.
     */
    private View nextView;

    public PhoneLoginNumberInputFragment_ViewBinding(final PhoneLoginNumberInputFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing or the view has the wrong type; the
        // string names the field in that error.
        target.spFlag = Utils.findRequiredViewAsType(source, R.id.spFlag, "field 'spFlag'", CustomSpinner.class);
        target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.etPhoneNumber, "field 'etPhoneNumber'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tvNext, "field 'tvNext' and method 'clickNext'");
        target.tvNext = Utils.castView(view, R.id.tvNext, "field 'tvNext'", TextView.class);
        nextView = view;
        // The debouncing listener ignores rapid repeat clicks, so a double tap calls clickNext
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.clickNext();
            }
        });
    }

    @Override
    public void unbind() {
        final PhoneLoginNumberInputFragment target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.spFlag = null;
        target.etPhoneNumber = null;
        target.tvNext = null;

        nextView.setOnClickListener(null);
        nextView = null;
    }
}
