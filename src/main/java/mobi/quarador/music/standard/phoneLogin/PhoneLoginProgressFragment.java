/*
 * Shows a progress screen while it runs one of two network steps, chosen by the "page" argument.
 * Page 1 asks the SMS session to send a pin to the e164 number and reports the outcome through
 * onSendResult. Page 2 sends the entered pin to the membership API's verifyPincode, routing the
 * result through a PinVerifyCallback, and reports through onVerifyResult. When verification fails,
 * a numeric code from the error body is stored in the activity's attemptCount. The request starts
 * in onCreateView, so it is sent each time the view is created. The host must implement
 * OnProgressPageListener.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import quarador.android.a637.R;

import io.swagger.client.ApiException;
import io.swagger.client.member.model.MembershipPincodeVerificationRequest;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.PinVerifyCallback;
import mobi.quarador.music.standard.util.SmsLogin;

import org.json.JSONObject;

public final class PhoneLoginProgressFragment extends Fragment {
    final String TAG = this.getClass().getSimpleName();
    private int page; // 1: verify phone number, 2: verify confirmation code
    private String e164;
    private String pinCode;

    // Listener
    PhoneLoginProgressFragment.OnProgressPageListener listener;

    public interface OnProgressPageListener {
        public void onSendResult(boolean success);
        public void onVerifyResult(boolean success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_login_progress_fragment, container, false);

        // Without arguments, page stays 0, neither case below matches, and no request is sent.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            page = bundle.getInt("page");
            e164 = bundle.getString("e164");
            // The pin arrives under the key "inputPinCode", while the number uses "e164".
            pinCode = bundle.getString("inputPinCode");
        }

        TextView tvTitle = view.findViewById(R.id.tvTitle);

        // Page
        switch(page) {
            case 1:
                tvTitle.setText(R.string.VerifyPhoneNumber);
                SessionManager.INSTANCE.getSessionSms()
                        .requestPinCode(e164, new ApiCallback() {

                    public void
                    onSuccess(Object result) {
                        listener.onSendResult(true);
                    }

                    public void
                    onFailure(Object error) {
                        listener.onSendResult(false);
                    }
                });
                break;
            case 2:
                tvTitle.setText(R.string.VerifyPhoneNumber);
                SessionManager sm = SessionManager.INSTANCE;
                SmsLogin login = sm.getSessionSms();
                String phoneNumber = this.e164;
                String pinCode = this.pinCode;
                ApiCallback response = new ApiCallback() {

                    public void
                    onSuccess(Object result) {
                        listener.onVerifyResult(true);
                    }

                    public void
                    onFailure(Object error) {
                        Log.e(TAG, "verifyConfirmationCode - onError");
                        // 998 is kept when the error is not an ApiException or its body cannot be
                        // parsed as JSON. optInt returns 0 when the body is JSON with no "code"
                        // key. For example, a body of {"code":3} stores 3 and a non-JSON body
                        // stores 998.
                        int code = 998;
                        if (error instanceof ApiException) {
                            try {
                                String body = ((ApiException) error).getResponseBody();
                                JSONObject json = new JSONObject(body);
                                code = json.optInt("code");
                            } catch (Exception e) {
                                Log.e(TAG, "verifyConfirmationCode - e: " + e);
                            }
                        }
                        // The code is stored only while the fragment is still attached to a
                        // PhoneLoginActivity when the failure arrives.
                        PhoneLoginActivity activity = (PhoneLoginActivity) getActivity();
                        if (activity != null) {
                            activity.attemptCount = code;
                        }
                        // The host is told about the failure after attemptCount has been updated,
                        // so it can read the new value.
                        listener.onVerifyResult(false);
                    }
                };
                ApiManager api = ApiManager.getInstance();
                // PinVerifyCallback is created for this login instance with the same number, pin
                // and response.
                PinVerifyCallback callback =
                        new PinVerifyCallback(login, phoneNumber, pinCode,
                                response);
                // The request carries the forum id, the E.164 number, the pin and the device UUID.
                // Its result goes to the PinVerifyCallback above, not straight to response.
                MembershipPincodeVerificationRequest request = new MembershipPincodeVerificationRequest();
                request.forumId(SysApplication.forumId)
                        .phoneNumber(phoneNumber)
                        .pincode(pinCode)
                        .deviceUuid(SysApplication.getInstance().
                                getDeviceUuid());
                api.getMembershipApi().verifyPincode(request, (ApiCallback) callback);
                break;
        }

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
            // A host without the interface fails here with its own name in the message, before
            // onCreateView can start a request.
            listener = (PhoneLoginProgressFragment.OnProgressPageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnProgressPageListener");
        }
    }

}
