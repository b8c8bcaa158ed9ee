/*
 * Shows the six-box SMS confirmation code screen for phone login and reports the user's choices to
 * the hosting activity, which must implement OnConfirmationCodePageListener. Each box has a text
 * watcher that recomputes the joined code and the Continue button state through
 * updateContinueButton, and moves focus one box forward when a character is typed, so input fills
 * the boxes left to right. When the arguments flag a failed verification, the title text is chosen
 * from the activity's attemptCount. Between onStart and onStop the fragment listens on the default
 * EventBus for a ListEvent carrying six code parts. It writes those parts into the boxes, which
 * drives the same watchers.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import quarador.android.a637.R;

import java.util.ArrayList;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.ListEvent;
import mobi.quarador.music.standard.util.ThemeColorUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneLoginConfirmationCodeFragment extends Fragment {

    private final String tag = "ConfirmationCode";

    /**
     * Set in onAttach from the host context; each callback call checks it for null first.
     */
    OnConfirmationCodePageListener listener;

    /**
     * These three are copied from PhoneLoginActivity in onCreateView, and e164Number is the one
     * shown in the title.
     */
    private String countryCode;
    private String phoneNumber;
    private String e164Number;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode1)
    EditText etConfirmationCode1;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode2)
    EditText etConfirmationCode2;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode3)
    EditText etConfirmationCode3;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode4)
    EditText etConfirmationCode4;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode5)
    EditText etConfirmationCode5;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.etConfirmationCode6)
    EditText etConfirmationCode6;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.tvContinue)
    TextView tvContinue;

    /**
     * Holds the six box texts joined in order, or empty while any box is empty;
     * updateContinueButton keeps it current and it is passed as is to onCodeEntered.
     */
    String code;

    /**
     * Callbacks the host activity must implement; onAttach throws if it does not.
     */
    public interface OnConfirmationCodePageListener {
        void onCodeEntered(String code);

        void onBackToNumberInput();

        void onDidNotGetCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.phone_login_confirmation_code_fragment, container, false);

        // Binding must come before any use of the box fields below, which are null until bound.
        ButterKnife.bind(this, view);

        // Forces the soft keyboard up so the user can type into the first box at once.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Object object = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (object instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager) object;
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }

        // The first box starts focused and the watchers then pass focus forward.
        etConfirmationCode1.requestFocus();
        etConfirmationCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, deletions included, so Continue turns off as soon as any
                // box empties; count is the number of characters just inserted, so a deletion
                // (count 0) or a multi-character insert leaves focus in place.
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);
                //if first digit is filled, move focus to next digit
                if (count == 1) {
                    etConfirmationCode1.clearFocus();
                    etConfirmationCode2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etConfirmationCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);

                //if a digit is entered, move focus to next digit
                if (count == 1) {
                    etConfirmationCode2.clearFocus();
                    etConfirmationCode3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etConfirmationCode3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);

                //if a digit is entered, move focus to next digit
                if (count == 1) {
                    etConfirmationCode3.clearFocus();
                    etConfirmationCode4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etConfirmationCode4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);

                //if a digit is entered, move focus to next digit
                if (count == 1) {
                    etConfirmationCode4.clearFocus();
                    etConfirmationCode5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etConfirmationCode5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);

                //if a digit is entered, move focus to next digit
                if (count == 1) {
                    etConfirmationCode5.clearFocus();
                    etConfirmationCode6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The last box has no next box, so its watcher only refreshes the button and code.
        etConfirmationCode6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton(PhoneLoginConfirmationCodeFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Reads the number fields straight from the host, and the cast assumes the host is a
        // PhoneLoginActivity.
        if (getActivity() != null) {
            countryCode = ((PhoneLoginActivity) getActivity()).countryCode;
            phoneNumber = ((PhoneLoginActivity) getActivity()).regionCode;
            e164Number = ((PhoneLoginActivity) getActivity()).phoneNumber;
        }

        new StringBuilder("countryCode = ").append(countryCode);
        new StringBuilder("phoneNumber = ").append(phoneNumber);
        new StringBuilder("e164 = ").append(e164Number);

        String tips = "";
        boolean smsVerifailed = false;
        // The flag is removed after reading, so a later view created from the same arguments shows
        // the normal prompt instead of the failure text.
        Bundle bundle = getArguments();
        if (bundle != null) {
            smsVerifailed = bundle.getBoolean("smsVeriFailed");
            bundle.remove("smsVeriFailed");
        }
        if (smsVerifailed) {
            PhoneLoginActivity loginActivity = (PhoneLoginActivity) getActivity();
            new StringBuilder("getLastErrorCode - code: ").append(loginActivity.attemptCount);
            // attemptCount picks the message: 112003 or 112006 give SMSCodeWrong, 112004, 112007
            // or 112008 give SMSWrongMultiple, 0 gives an empty tip, and anything else gives
            // SMSVeriFailed.
            switch (loginActivity.attemptCount) {
                case 112003:
                case 112006:
                    tips = SysApplication.getInstance().getString(R.string.SMSCodeWrong);
                    break;
                case 112004:
                case 112007:
                case 112008:
                    tips = SysApplication.getInstance().getString(R.string.SMSWrongMultiple);
                    break;
                case 0:
                    tips = "";
                    break;
                default:
                    tips = SysApplication.getInstance().getString(R.string.SMSVeriFailed);
                    break;
            }
            // Reset so the next failed verification starts from 0 unless the activity sets a new
            // value.
            loginActivity.attemptCount = 0;
            // Only the 0 case leaves tips empty, so that case also ends with SMSVeriFailed; for
            // example, attemptCount 0 shows the SMSVeriFailed text before the number.
            if (TextUtils.isEmpty(tips)) {
                tips = getString(R.string.SMSVeriFailed);
            }
        } else {
            tips = getString(R.string.EnterSMSCode);
        }

        // The tip and the markup returned for the number are joined and parsed as HTML as one
        // string.
        String number = ThemeColorUtil.wrapWithPrimaryColor(e164Number);
        tvTitle.setText(Html.fromHtml(tips + number));
        // Tapping the title is the way back to editing the number.
        tvTitle.setOnClickListener(this::onTitleClicked);

        return view;
    }

    /**
     * Clears the boxes before leaving, so the watchers reset code to empty and disable Continue.
     */
    private void onTitleClicked(View v) {
        clearCodeFields();
        if (listener != null) {
            listener.onBackToNumberInput();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here with a ClassCastException naming the context,
        // rather than on the first tap.
        try {
            listener = (OnConfirmationCodePageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnConfirmationCodePageListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so ListEvents posted while the fragment is stopped do not
        // reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        // Pairs with the register in onStart; the default EventBus needs each register matched by
        // an unregister.
        EventBus.getDefault().unregister(this);

        // Hides the keyboard forced up in onCreateView, using the window token of whichever view
        // has focus in the activity; with no focused view nothing is hidden.
        View view = null;
        if (getActivity() != null) {
            view = getActivity().getCurrentFocus();
        }
        if (view != null) {
            Object object = getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (object instanceof InputMethodManager) {
                InputMethodManager imm = (InputMethodManager) object;
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.onStop();
    }

    //static helper methods
    static boolean moveFocusIfEmpty(EditText currentEt, EditText nextEt) {
        boolean result = currentEt.hasFocus() && currentEt.getText().length() == 0;
        if (result) {
            currentEt.clearFocus();
            nextEt.requestFocus();
            nextEt.setText("");
        }
        return result;
    }

    /**
     * Each setText fires that box's watcher with count 0, so focus does not move, and the calls
     * leave code empty and Continue disabled.
     */
    private void clearCodeFields() {
        etConfirmationCode1.setText("");
        etConfirmationCode2.setText("");
        etConfirmationCode3.setText("");
        etConfirmationCode4.setText("");
        etConfirmationCode5.setText("");
        etConfirmationCode6.setText("");
    }

    /**
     * Static, but works on the given fragment's bound views, so it must run only while the view is
     * bound. Continue is enabled only when all six boxes are non-empty; for example, boxes
     * 4,8,1,5,9,0 give code "481590" and an enabled, primary-coloured button, while any empty box
     * gives code "" and a disabled, transparent one.
     */
    static void updateContinueButton(PhoneLoginConfirmationCodeFragment f) {
        String code1 = f.etConfirmationCode1.getText().toString();
        String code2 = f.etConfirmationCode2.getText().toString();
        String code3 = f.etConfirmationCode3.getText().toString();
        String code4 = f.etConfirmationCode4.getText().toString();
        String code5 = f.etConfirmationCode5.getText().toString();
        String code6 = f.etConfirmationCode6.getText().toString();

        //validate
        if (code1.length() == 0 || code2.length() == 0 || code3.length() == 0
                || code4.length() == 0 || code5.length() == 0 || code6.length() == 0) {
            f.tvContinue.setEnabled(false);
            f.tvContinue.setBackgroundColor(f.getResources().getColor(R.color.phone_login_transparent_primary_color));
            f.tvContinue.setTextColor(f.getResources().getColor(R.color.black));
            f.code = "";
        } else {
            f.tvContinue.setEnabled(true);
            f.tvContinue.setBackgroundColor(f.getResources().getColor(R.color.phone_login_primary_color));
            f.tvContinue.setTextColor(f.getResources().getColor(R.color.white));
            f.code = String.format(
                    "%s%s%s%s%s%s",
                    code1, code2, code3,
                    code4, code5, code6
            );
        }
    }

    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.tvContinue)
    public void clickContinue() {
        if (listener != null) {
            listener.onCodeEntered(code);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @OnClick(R.id.tvDidNotGetCode)
    public void clickDidNotGetCode() {
        // Logs the tap to analytics, then clears the boxes before handing off to the host.
        SysApplication.getInstance().amplitudeClient.trackEvent("NotRecvSMSTap");
        clearCodeFields();
        if (listener != null) {
            listener.onDidNotGetCode();
        }
    }

    /**
     * Delivered on the main thread because the handler writes to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ListEvent event) {

        new StringBuilder("[Receive] ConfirmationCodeEvent, event.code = ").append(event.items);

        ArrayList<String> codes = event.items;
        // Only a list of exactly six parts is applied, and any other size is ignored. Each setText
        // fires that box's watcher, so focus steps forward and the last write enables Continue if
        // every part is non-empty.
        if (codes.size() == 6) {

            // The view fields are null when no view is bound, so each write is guarded.
            if (etConfirmationCode1 != null) {
                etConfirmationCode1.setText(codes.get(0));
            }
            if (etConfirmationCode2 != null) {
                etConfirmationCode2.setText(codes.get(1));
            }
            if (etConfirmationCode3 != null) {
                etConfirmationCode3.setText(codes.get(2));
            }
            if (etConfirmationCode4 != null) {
                etConfirmationCode4.setText(codes.get(3));
            }
            if (etConfirmationCode5 != null) {
                etConfirmationCode5.setText(codes.get(4));
            }
            if (etConfirmationCode6 != null) {
                etConfirmationCode6.setText(codes.get(5));
                // Puts the cursor after the last box's text.
                etConfirmationCode6.setSelection(etConfirmationCode6.getText().length());
            }
        }
    }
}
