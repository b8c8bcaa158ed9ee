/*
 * Shows the phone-login error screen and passes a tap on its try-again text to the host activity
 * through OnErrorPageListener. onAttach casts the host to that interface and fails immediately if
 * it does not implement it, so listener is set before the view can be clicked.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quarador.android.a637.R;

public final class PhoneLoginErrorFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    PhoneLoginErrorFragment.OnErrorPageListener listener;

    public interface OnErrorPageListener {
        public void onRetry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_login_error_fragment, container, false);

        TextView tv = view.findViewById(R.id.tvTryAgain);
        tv.setOnClickListener(v -> onRetryClicked(v));

        return view;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (PhoneLoginErrorFragment.OnErrorPageListener) context;
        } catch (ClassCastException e) {
            // The rethrown exception names the host context, so the message shows which activity
            // lacks the interface.
            throw new ClassCastException(context.toString()
                    + " must implement OnErrorPageListener");
        }
    }

    private void onRetryClicked(View view) {
        // The null check means a click that arrives before onAttach has assigned listener does
        // nothing.
        if(listener != null) listener.onRetry();
    }

}
