/*
 * Collects a phone number using a country spinner and a text field, checks it with libphonenumber,
 * and passes the dial code, national number and E.164 form to the host through
 * OnNumberInputPageListener. onCreateView preselects a country from location, then SIM, then the
 * default locale. Choosing a spinner item writes "+dialCode" into the field, and each user edit is
 * checked again in isValidNumber. For short input, isValidNumber maps the digits to a region and
 * moves the spinner back into line. The fields regionCode, dialCode and e164 are written by these
 * paths and read by clickNext. onResume can start a countdown, based on the activity's remaining
 * time, that blocks Next until it ends.
 */
package mobi.quarador.music.standard.phoneLogin;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import quarador.android.a637.R;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

import mobi.quarador.music.standard.mainView.adapter.CountryCodeAdapter;
import mobi.quarador.music.standard.util.LocationHelper;
import mobi.quarador.music.standard.util.extendobject.CustomSpinner;

public class PhoneLoginNumberInputFragment extends Fragment {
    final String TAG = getClass().getSimpleName();

    @BindView(R.id.spFlag)
    CustomSpinner spFlag;
    @BindView(R.id.etPhoneNumber)
    EditText etPhoneNumber;
    @BindView(R.id.tvNext)
    TextView tvNext;

    PhoneNumberUtil phoneUtil;

    /**
     * Region found from the last short input (under 5 characters). It is the default region when a
     * longer input is parsed.
     */
    String regionCode;
    String[] countryCodes;
    /**
     * Written only by a spinner selection. clickNext strips it from the number and submits it.
     */
    String dialCode;
    /**
     * E.164 string from the last long parse. It is written even when that number turned out
     * invalid.
     */
    String e164;
    Phonenumber.PhoneNumber phoneNumber;

    // True if the next text change event should be skipped
    boolean skipNextTextChange;
    PhoneLoginActivity activity;

    // Listener
    PhoneLoginNumberInputFragment.OnNumberInputPageListener listener;

    /**
     * isCountingDown turns true on the first tick and false in onFinish. While it is true,
     * clickNext submits nothing.
     */
    private CountDownTimer resendTimer;
    boolean isCountingDown = false;

    public interface OnNumberInputPageListener {
        public void onNumberSubmitted(String dialCode, String nationalPhoneNumber, String fullPhoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses activity, which onAttach has already set because onAttach runs before onCreate.
        // activity stays null when the host is not a PhoneLoginActivity.
        this.phoneUtil = PhoneNumberUtil.createInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_login_number_input_fragment, container, false);
        ButterKnife.bind(this, view);

        // Each entry has the form "<dial>:<region>". Index 0 of the split is used as the dial code
        // and index 1 is matched against region codes.
        countryCodes = getResources().getStringArray(R.array.phone_country_codes);

        final CountryCodeAdapter arrayAdapter = new CountryCodeAdapter(activity, countryCodes);
        spFlag.setAdapter(arrayAdapter);

        // Preselect the country from location, SIM or locale
        if (LocationHelper.instance == null) {
            LocationHelper.instance = new LocationHelper();
        }
        String countryCode = LocationHelper.instance
                .getCountryCodeFromLocation(getActivity());
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = LocationHelper.getCountryFromSim(getActivity());
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry();
            }
        }
        // Ensures countryCode is not null before countryCode.equals runs in the loop below.
        if(countryCode == null) countryCode = "";

        // The first entry whose region matches is selected. If none matches, the spinner keeps its
        // default item.
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCode.equals(countryCodes[i].split(":")[1])) {
                spFlag.setSelection(i);
                break;
            }
        }

        spFlag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If the field already holds exactly "+" followed by the activity's countryCode
                // and regionCode, the selection leaves the text unchanged.
                String originNumber = "+" +
                        (activity != null ? activity.countryCode : "") +
                        (activity != null ? activity.regionCode : "");
                if (activity != null && etPhoneNumber.getText().toString()
                        .equals(originNumber)) {
                    return;
                }
                dialCode = countryCodes[position].split(":")[0];
                // Makes the text change caused by the setText below skip validation. Otherwise
                // isValidNumber would derive a region from the new digits and call setSelection
                // again.
                skipNextTextChange = true;
                etPhoneNumber.setText(String.format("+%s", dialCode));
                // Moves the cursor to the end so the user continues typing after the dial code.
                etPhoneNumber.setSelection(etPhoneNumber.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spFlag.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                // Hide keyboard
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(etPhoneNumber.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onSpinnerClosed() {
                // Show keyboard
                showKeyboard();
            }
        });
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence,
                                          int i,
                                          int i1,
                                          int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence,
                                      int i,
                                      int i1,
                                      int i2) {
                // An empty field opens the country picker. It returns before looking at
                // skipNextTextChange, so a pending skip is kept for the next change.
                if (charSequence.length() == 0) {
                    spFlag.performClick();
                    return;
                }
                if (skipNextTextChange) {
                    skipNextTextChange = false;
                } else {
                    // Every user edit runs the full check again and enables or disables Next.
                    updateNextButton(isValidNumber(charSequence.toString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPhoneNumber.setOnEditorActionListener(
                (textView, actionID, keyEvent) -> onEditorAction(textView,
                        actionID, keyEvent));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof PhoneLoginActivity) {
            this.activity = (PhoneLoginActivity)context;
        }

        try {
            listener = (PhoneLoginNumberInputFragment.OnNumberInputPageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnNumberInputPageListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (etPhoneNumber != null) {
            etPhoneNumber.requestFocus();
            etPhoneNumber.postDelayed(this::showKeyboard, 200);

            // The resend countdown only applies when the field already has text, for example when
            // the page is shown again after a code was sent.
            if(!TextUtils.isEmpty(etPhoneNumber.getText())) {
                long ms = activity.getRemainingMillis();
                if(ms > 0) {
                    tvNext.setEnabled(false);
                    // The timer ticks once per second. Integer division truncates, so 45500 ms
                    // left shows "45" after the ResendSMSCodeIn text.
                    resendTimer = new CountDownTimer(ms, 1000) {

                        public void onTick(long millisUntilFinished) {
                            isCountingDown = true;
                            String text = getString(R.string.ResendSMSCodeIn) +
                                    " " + String.valueOf(millisUntilFinished / 1000);
                            tvNext.setText(text);
                        }

                        public void onFinish() {
                            isCountingDown = false;
                            // When the countdown ends, the label goes back to "done" and the
                            // button is enabled again only if the current text is valid.
                            refreshNextButton();
                        }
                    };
                    resendTimer.start();
                } else {
                    refreshNextButton();
                }
            }
        }
    }

    /**
     * Keeps the enabled flag and the colours together: primary background with white text when
     * enabled, transparent primary with black text when disabled.
     */
    private void updateNextButton(boolean enable) {

        // Change button state
        if (enable) {
            tvNext.setEnabled(true);
            tvNext.setBackgroundColor(getResources().getColor(R.color.phone_login_primary_color));
            tvNext.setTextColor(getResources().getColor(R.color.white));
        } else {
            tvNext.setEnabled(false);
            tvNext.setBackgroundColor(getResources().getColor(R.color.phone_login_transparent_primary_color));
            tvNext.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * The IME Next action submits only while the button is enabled. It still returns true, so the
     * keyboard action counts as handled either way. Every other action returns false and keeps its
     * default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (tvNext.isEnabled()) {
                clickNext();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The argument is the field's whole text. Text under 5 characters is read as a calling code:
     * for example "+44" parses to 44, the spinner moves to that code's region, and the method
     * returns false. Longer text is parsed with regionCode as the fallback region, and the result
     * is true only if libphonenumber finds it valid. Non-numeric short text or unparseable long
     * text returns false.
     */
    private boolean isValidNumber(String dialCode) {
        boolean isValidNumber = false;
        try {
            if (dialCode.length() < 5) {
                regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(dialCode));
                int countryIndex = findCountryIndex(regionCode);
                // findCountryIndex returns -1 when no entry matches, and in that case the spinner
                // stays where it is.
                if (countryIndex != -1) spFlag.setSelection(countryIndex);
            } else {
                Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
                phoneUtil.parse(dialCode, regionCode, phoneNumber);
                this.phoneNumber = phoneNumber;
                isValidNumber = phoneUtil.isValidNumber(phoneNumber);
                e164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }

        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException - ex: " + e);
            return false;
        } catch (NumberParseException e) {
            Log.e(TAG, "NumberParseException - ex: " + e);
            return false;
        }
        return isValidNumber;
    }

    @OnClick(R.id.tvNext)
    public void clickNext() {
        // The text is checked again here, which also refreshes e164. Submitting is refused while
        // the resend countdown is running.
        if (listener != null && isValidNumber(etPhoneNumber.getText().toString()) && !isCountingDown) {
            // For example, with dialCode "44" the text "+44 1234 5678" becomes "4412345678" and
            // then "12345678". replaceFirst removes the first occurrence of the dial code.
            String nationalPhoneNumber = etPhoneNumber.getText().toString()
                    .replaceAll("\\+", "")
                    .replaceAll(" ", "")
                    .replaceFirst(dialCode, "");
            listener.onNumberSubmitted(dialCode, nationalPhoneNumber, e164);
        }
    }

    /**
     * Shared by onResume and the timer's onFinish. It puts back the normal label and then sets the
     * button state from the current text.
     */
    void refreshNextButton() {
        tvNext.setText(R.string.done);
        updateNextButton(isValidNumber(etPhoneNumber.getText().toString()));
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the timer's callbacks from changing tvNext after the fragment is
        // destroyed.
        if(resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    private int findCountryIndex(String countryCode) {
        // Strips "+" and spaces before comparing with the region half of each entry. It returns
        // the first matching index, or -1.
        countryCode = countryCode.replaceAll("\\+", "").replaceAll(" ", "");
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCode.equals(countryCodes[i].split(":")[1])) {
                return i;
            }
        }
        return -1;
    }

    void showKeyboard() {
        // Does nothing when the fragment is not attached to an activity.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etPhoneNumber, 0);
            }
        }
    }
}
