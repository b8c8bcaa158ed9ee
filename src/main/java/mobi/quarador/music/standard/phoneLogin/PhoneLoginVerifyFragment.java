/*
 * Shows a short confirmation page during phone login, then tells the hosting activity to move on
 * after one second. The "page" argument picks the title and the callback: 1 shows the code-sent
 * text and later calls onCodeSent, 2 shows the verified text and later calls onAccountVerified,
 * and any other value schedules nothing. onAttach takes the host as the listener, the handler
 * holds the delayed call, and onDestroyView and onDetach drop the pending call and the listener.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quarador.android.a637.R;

public final class PhoneLoginVerifyFragment extends Fragment {
    private final String simpleName = getClass().getSimpleName();
    /**
     * Stays 0 when no arguments were set, which matches neither case below.
     */
    private int page;
    private final Handler handler = new Handler();

    OnVerifyPageListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_login_verify_fragment, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt gives 0 for a missing key, so a missing "page" leaves the title as
            // laid out.
            page = args.getInt("page");
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

        switch (page) {
            case 1:
                tvTitle.setText(R.string.VerifiCodeSent);
                // Posted each time the view is created, so a recreated view schedules the callback
                // again.
                handler.postDelayed(() -> PhoneLoginVerifyFragment.this.notifyCodeSent(), 1_000);
                break;
            case 2:
                tvTitle.setText(R.string.AccountVerified);
                handler.postDelayed(() -> PhoneLoginVerifyFragment.this.notifyAccountVerified(), 1_000);
                break;
        }

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Clears every pending post so the delayed notify cannot fire once the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The notify methods check for null, so a post that still runs after detach does nothing.
        listener = null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnVerifyPageListener; otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            listener = (OnVerifyPageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnErrorPageListener");
        }
    }

    public interface OnVerifyPageListener {
        void onCodeSent();
        void onAccountVerified();
    }

    private void notifyCodeSent() {
        if (listener != null) listener.onCodeSent();
    }

    private void notifyAccountVerified() {
        if (listener != null) listener.onAccountVerified();
    }
}
