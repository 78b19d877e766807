/*
 * Collects email, phone and password and confirms the phone number by SMS before posting the
 * account to the register endpoint. Submitting validates all three fields and shows a progress
 * dialog. It then registers at once when the phone text matches the last verified number, or
 * otherwise starts Firebase phone verification. The code-sent callback opens a six-digit entry
 * dialog, and the entered code signs in with a phone credential; a successful sign-in records the
 * verified number and calls normalSignup. The register response either shows an error or, for a
 * logged-in user, saves the token, user name and update date and logs analytics. The shared dialog
 * field holds the latest progress dialog, and callbacks hide it when they finish.
 */
package com.welnelio.yimresearch.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.CountryCodePicker;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment {
    /**
     * Receives activity results forwarded from onActivityResult.
     */
    private CallbackManager callbackManager;
    private EditText txtEmail, txtPass, txtTel;
    private TextInputLayout tilEmail, tilTel, tilPass;
    private TextView error;
    private AccessToken accessToken;
    private Profile profile;
    private ProfileTracker profileTracker;
    /**
     * Holds the most recent progress dialog from showDialog; callbacks check for null before
     * hiding it.
     */
    private MaterialDialog dialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private CountryCodePicker countryCode;
    /**
     * Created in onCreateView, so phone verification can only start once the view exists.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthProvider;
    /**
     * Set by onCodeSent and paired with the typed code in signInWithPhoneAuthCredential; it stays
     * null until a code has been sent.
     */
    private String verificationIdString = null;
    /**
     * Holds the number last confirmed by SMS, with its dial code removed; an empty string means
     * nothing has been verified yet.
     */
    private String verifiedPhoneNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        txtEmail = view.findViewById(R.id.txt_signup_email);
        txtTel = view.findViewById(R.id.txt_signup_tel);
        // setEventForPassword returns the field, which is stored back into txtPass.
        txtPass = view.findViewById(R.id.txt_signup_password); txtPass = Utils.setEventForPassword(txtPass);

        tilEmail = view.findViewById(R.id.til_signup_email);
        tilTel = view.findViewById(R.id.til_signup_tel);
        // Connects the phone field to the country picker whose selected code is later used to
        // build the dial number.
        countryCode = view.findViewById(R.id.countryCode); Utils.showCCP(txtTel, countryCode);

        tilPass = view.findViewById(R.id.til_signup_password);
        error = view.findViewById(R.id.signup_error);

        // Must run after every view above is bound, because the listeners read these fields.
        setEventForInputs(view);

        phoneAuthProvider = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // On this path the callback only hides the dialog and logs; it neither signs in
                // nor registers.
                if (dialog != null) dialog.hide();
                Log.d("PhonrCheck", "onVerificationCompleted:" + credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                if (dialog != null) dialog.hide();
                // Shows the verification failure message on the phone field.
                tilTel.setError(e.getMessage());
                Log.w("PhonrCheck", "onVerificationFailed :" + e.getMessage());
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("PhonrCheck", "onCodeSent:" + verificationId);
                if (dialog != null) dialog.hide();
                // Stored before the dialog opens because the code typed into that dialog is
                // combined with this ID.
                verificationIdString = verificationId;
                // A null argument makes the dialog show the normal prompt rather than an error.
                openConfirmDigitCodeDialog(null);
            }
        };
        return view;
    }

    public PhoneAuthProvider.OnVerificationStateChangedCallbacks otpCallBack(){
        return phoneAuthProvider;
    }

    private void signInWithPhoneAuthCredential(String smsCode) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationIdString, smsCode);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Because the listener is bound to the activity, it is removed if the activity stops
        // before the task completes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhonrCheck", "signInWithCredential:success");
                            if (dialog != null) dialog.hide();
                            String tel = task.getResult().getUser().getPhoneNumber();
                            // The signed-in phone number carries a dial code; removing it makes
                            // the value comparable with the raw field text in the submit handlers.
                            verifiedPhoneNumber = Utils.removeDialCodePhoneNumber(tel);
                            normalSignup();
                        } else {
                            Log.w("PhonrCheck", "signInWithCredential:failure", task.getException());
                            Log.d("PhonrCheck", task.getException().toString());
                            if (dialog != null) dialog.hide();
                            // Reopens the code dialog with the failure message shown in the error
                            // color, so the user can retype the code or ask for a resend.
                            openConfirmDigitCodeDialog(task.getException().getMessage());
                        }
                    }
                });
    }

    private boolean sendDigitConfirmCode(String phoneNumber){
        // A null or blank number shows a snackbar and returns false instead of contacting
        // Firebase.
        if (phoneNumber != null && !phoneNumber.trim().isEmpty() ) {
            String dialPhoneNumber = Utils.addDialCodePhoneNumber(phoneNumber, countryCode.getSelectedCountryCode());
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.useAppLanguage();
            // When the app language gives an empty code, a fixed language code is used for the
            // SMS.
            if (mAuth.getLanguageCode().isEmpty()) {
                mAuth.setLanguageCode("id");
            }
            PhoneAuthOptions options =
                    PhoneAuthOptions.newBuilder(mAuth)
                            .setPhoneNumber(dialPhoneNumber)       // Phone number to verify
                            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                            .setActivity(requireActivity())                 // Activity (for callback binding)
                            .setCallbacks(otpCallBack())          // OnVerificationStateChangedCallbacks
                            .build();
            PhoneAuthProvider.verifyPhoneNumber(options);
            return true;
        }
        else{
            String messageError = getString(R.string.message_enter_tel);
            Utils.createSnackBar(getActivity().getWindow().getDecorView().getRootView(), messageError).show();
        }
        return false;
    }

    /**
     * Opens the code entry dialog; a null messageReSend shows the prompt with the dialed number,
     * and a non-null one shows that message as an error.
     */
    public void openConfirmDigitCodeDialog(String messageReSend) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.app_name)
                .iconRes(R.mipmap.ic_launcher)
                .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                .positiveText(R.string.title_done)
                .negativeText(R.string.title_resend)
                .inputRangeRes(6, 6, R.color.blueDark)
                .negativeColor(Utils.getColor(getActivity(), R.color.colorPrimary))
                .positiveColor(Utils.getColor(getActivity(), R.color.colorPrimary))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(getResources().getString(R.string.message_digits_example), null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Shows progress before signing in; the sign-in completion hides it.
                        showDialog();
                        signInWithPhoneAuthCredential(String.valueOf(input));
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showDialog();
                        // Starts verification again with the current phone text; the next
                        // onCodeSent replaces the stored ID and opens a fresh dialog.
                        sendDigitConfirmCode(txtTel.getText().toString());
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
        if (messageReSend != null){
            builder.content(messageReSend);
            builder.contentColorRes(R.color.error_color);
        }
        else{
            // Uses a literal replace of "%s", not String.format, inserting the phone number with
            // the selected country's dial code.
            String html = getString(R.string.title_digit_message).replace("%s",
                    Utils.addDialCodePhoneNumber(txtTel.getText().toString(), countryCode.getSelectedCountryCode()));
            Spannable spannableHtml = new SpannableString(html);
            String notGetDigitMessage = getString(R.string.title_not_receive_sms);
            // Both spans depend on the not-received and send-report strings appearing inside the
            // formatted message.
            int startNotGetDigitMessage = html.indexOf(notGetDigitMessage);
            int endNotGetDigitMessage = startNotGetDigitMessage + notGetDigitMessage.length();
            // Shrinks the not-received text to 80% of the normal size.
            spannableHtml.setSpan(new RelativeSizeSpan(0.8f), startNotGetDigitMessage, endNotGetDigitMessage, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String sendReport = getString(R.string.title_send_report_sms);
            int startSendReport = html.indexOf(sendReport);
            int endSendReport = startSendReport + sendReport.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Sends the picker's country code and the raw phone text to the not-get-sms
                    // endpoint.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("countryCode", countryCode.getSelectedCountryCode());
                    params.put("phoneNumber", String.valueOf(txtTel.getText()));
                    Requestor.post("https://panel-service.example/public/api/register/not-get-sms", params, getContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // A response without "message" throws, and the exception is
                                // recorded instead of shown.
                                String message = response.getString("message");
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }

                //setting up spannable text color
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    textPaint.setColor(Utils.getColor(getContext(), R.color.colorPrimaryLight));
                    textPaint.setUnderlineText(true);
                }
            };
            spannableHtml.setSpan(clickableSpan, startSendReport, endSendReport, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.content(spannableHtml);
        }
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the analytics instance again if it is still null before logging the screen name.
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATrackerScreenname(mFirebaseAnalytics, "Signup - Index screen");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the profile tracker only if one exists and is still tracking.
        if (profileTracker != null) {
            if (profileTracker.isTracking()) {
                profileTracker.stopTracking();
            }
        }
    }

    private void normalSignup() {
        HashMap<String, String> params = new HashMap<>();
        params.put("rg_Email", txtEmail.getText().toString());
        // The phone number is sent without its dial code, while the email and password are sent
        // exactly as typed.
        params.put("rg_PhoneNumber", Utils.removeDialCodePhoneNumber(txtTel.getText().toString()));
        params.put("rg_Password", txtPass.getText().toString());
        Requestor.post("https://panel-service.example/public/api/register", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (dialog != null) dialog.hide();
                try {
                    // The presence of an "error" key decides the failure branch, and its "message"
                    // is shown in the error view.
                    if (Utils.contains(response, "error")) {
                        String message = response.getString("message");
                        setError(message);
                    } else {
                        Utils.GATracker(mFirebaseAnalytics, "Signup", "Normal signup");
                        Utils.logRegistrationEvent();
                        // All three fields are read before logined is checked, so a missing field
                        // throws and is logged as a failed login even when logined would be false.
                        boolean logined = response.getBoolean("logined");
                        String userName = response.getString("UserName");
                        String dateUpdateInfo = response.getString("DateReqUpdateInfo");
                        if (logined) {
                            // If the token cannot be saved, a generic error is shown and no user
                            // data or login event is stored.
                            if (!Utils.saveToken(response)) {
                                if (dialog != null) dialog.hide();
                                setError(getString(R.string.message_our_fault));
                            } else {
                                Utils.setUserName(userName);
                                Utils.setDateUpdateInfo(dateUpdateInfo);

                                Bundle bundle = new Bundle();
                                bundle.putString("method", "Normal");
                                bundle.putString("success", String.valueOf(true));
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                                Utils.GATracker(mFirebaseAnalytics, "Login", "Normal");

                                // Runs only after a successful login, so the analytics user ID is
                                // set for logged-in accounts.
                                setFirebaseAnalyticsUserID(response);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any JSON error is recorded, the dialog is hidden and the login is logged
                    // with success set to false.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (dialog != null) dialog.hide();
                    // Logs failed login with Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "Normal");
                    bundle.putString("success", String.valueOf(false));
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (dialog != null) dialog.hide();
                // Logs failed login with Analytics
                Bundle bundle = new Bundle();
                bundle.putString("method", "Normal");
                bundle.putString("success", String.valueOf(false));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }
        });
    }

    private void setFirebaseAnalyticsUserID(JSONObject response) {
        try {
            // getString throws if "userid" is missing, and the catch below records that exception.
            String userID = response.getString("userid");
            if (userID != null) {
                mFirebaseAnalytics.setUserId(userID);
                // Stores the ID in preferences under "userid" in addition to setting it as the
                // analytics user.
                MyApplication.saveToPreferences(MyApplication.getAppContext(), "userid", userID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //region Sign Up and Verification Digit
    private void setEventForInputs(View view) {
        TextView submitSignup = view.findViewById(R.id.submit_signup);
        submitSignup.setOnClickListener(new View.OnClickListener() { // Sign Up button click
            @Override
            public void onClick(View view) {

                // The network is checked first, so offline taps neither validate the fields nor
                // show the progress dialog.
                if (!Connection.isNetworkAvailable()) {
                    L.t(getContext(), getContext().getResources().getString(R.string.error_no_connection));
                } else {
                    clearErrors();
                    if (checkInputsNotNull()) {
                        showDialog();
                        String strTel = txtTel.getText().toString();
                        // The field text is compared as typed: after verifying 5551234,
                        // resubmitting 5551234 registers directly, while any edit sends a new
                        // code.
                        if (verifiedPhoneNumber.equals(strTel)){
                            normalSignup();
                        }
                        else{
                            // Cleared before a new verification so that the old number cannot
                            // match if this one fails.
                            verifiedPhoneNumber = "";
                            sendDigitConfirmCode(strTel);
                        }
                    }
                }
            }
        });
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() { // Unfocus email tag
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is false when the field loses focus, and that is when its error and the
                // general error are cleared.
                if (!b) {
                    tilEmail.setError(null);
                    error.setVisibility(View.INVISIBLE);
                }
            }
        });
        txtTel.setOnFocusChangeListener(new View.OnFocusChangeListener() { // Unfocus phone tag
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    tilTel.setError(null);
                    error.setVisibility(View.INVISIBLE);
                }
            }
        });
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() { // Sign up on password virtual keyboard done
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Errors are cleared for every editor action, not only the ones that submit.
                clearErrors();
                // Submits on a hardware Enter key or the keyboard's done action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId== EditorInfo.IME_ACTION_DONE)) {
                    if (checkInputsNotNull()) {
                        showDialog();
                        String strTel = txtTel.getText().toString();
                        if (verifiedPhoneNumber.equals(strTel)){
                            normalSignup();
                        }
                        else{
                            verifiedPhoneNumber = "";
                            sendDigitConfirmCode(strTel);
                        }
                    }
                }
                // Returning false lets the default handling of the action still run.
                return false;
            }
        });
    }

    /**
     * Non-cancelable, so only the callbacks that call hide can close it.
     */
    private void showDialog() {
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.title_signing_in)
                .progress(true, 0)
                .cancelable(false)
                .content(R.string.message_please_wait)
                .show();
    }

    private void setError(String err) {
        error.setText(err);
        error.setVisibility(View.VISIBLE);
    }

    private boolean checkInputsNotNull() {
        // The result is accumulated so that every invalid field gets its error at once, instead of
        // stopping at the first one.
        boolean result = true;
        String email = txtEmail.getText().toString().trim();
        String tel = txtTel.getText().toString().trim();
        String pass = txtPass.getText().toString().trim();

        // An email is rejected if it is empty or fails Utils.isValidEmail.
        if (email.equals("") || !Utils.isValidEmail(email)) {
            tilEmail.setError(getString(R.string.message_enter_email));
            result = false;
        }

        if (tel.equals("")) {
            tilTel.setError(getString(R.string.message_enter_tel));
            result = false;
        }else{
            txtTel.setText(String.valueOf(txtTel.getText()));
        }

        // The trimmed value is checked, so a whitespace-only password counts as empty even though
        // normalSignup sends the untrimmed text.
        if (pass.equals("")) {
            tilPass.setError(getString(R.string.message_enter_password));
            result = false;
        }

        return result;
    }

    private void clearErrors() {
        tilEmail.setError(null);
        tilTel.setError(null);
        tilPass.setError(null);
        // INVISIBLE keeps the error view's space, so the layout does not shift when the view is
        // shown again.
        error.setVisibility(View.INVISIBLE);
    }
    //endregion
    //region Callbacks
    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        // Returns early when the view is null, since the key listener needs a view.
        if (getView() == null) {
            return;
        }
        // The root view must be focusable and focused to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() { // Back button press listener to move to previous fragment
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Pops every back stack entry, inclusive of the first, returning to the state
                    // before any entry was added.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
                // Returning true for every key means each key event that reaches this view is
                // consumed.
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook callback manager so that its login callbacks are
        // delivered.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    //endregion
    //region Facebook Signup
    private void startConfirmPhone(String message, String tokenOrError){
        // Passes the message, the token or error, and the "fb" source tag to the phone
        // confirmation screen, which replaces the signup frame and is added to the back stack.
        ConfirmPhoneFragment fragment = ConfirmPhoneFragment.newInstance(message, tokenOrError, "fb");
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.frame_signup, fragment)
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .commit();
    }
    //endregion
}
