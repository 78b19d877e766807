/*
 * Shows one free-text question of the first survey, set up from the question ID and text that
 * newInstance stores before the fragment is built. onCreateView inflates the layout, and
 * setContentData then picks the storage key, hint and input type for that ID, restores any answer
 * already kept in DBFirstSurvey, and wires listeners that check input locally through
 * FirstSurveyActivity.ValidateFirstSurveyAnswer. Confirmed answers go to checkInputValid, which
 * posts them to the server and, when no error or warning comes back, saves them under
 * dataColumnKey and advances the survey. For the phone question a non-empty answer instead starts
 * Firebase phone verification: sendDigitConfirmCode requests the code, onCodeSent opens the code
 * dialog, and signInWithPhoneAuthCredential saves the verified number before moving on.
 */
package com.welnelio.yimresearch.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.CountryCodePicker;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstSurveyEditTextFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; setContentData and later callbacks look up child views
     * through it, so it must be set before setContentData runs.
     */
    View view;
    /**
     * Static, so it holds the text from the most recent newInstance call for whichever instance
     * builds its view next.
     */
    private static String question;
    TextView tvQuestion;
    TextView txtLaterInfo;
    TextInputLayout tilAnswer, tilAnswerConfirm;
    EditText txtAnswer, txtAnswerConfirm;
    private CountryCodePicker countryCode;
    /**
     * Static question ID set by newInstance; the listeners below read the value current at the
     * moment they fire, not a copy taken when they were registered.
     */
    private static int currentQuestionID;
    /**
     * One store shared by all instances; each answer is kept under the key held in dataColumnKey.
     */
    private static final DBFirstSurvey dbFirstSurveyData = new DBFirstSurvey();
    /**
     * FirstSurveyActivity object created with the fragment; every navigation, button visibility,
     * inform message and progress dialog call in this class goes through it.
     */
    private final FirstSurveyActivity firstSurveyActivity = new FirstSurveyActivity();
    /**
     * Chosen in setContentData's switch and read by the restore step and by saveData; the default
     * branch leaves it unchanged.
     */
    private static String dataColumnKey;

    /**
     * Progress dialog returned by showDialog; it stays null until showDialog first runs, hence the
     * null checks before each hide.
     */
    private MaterialDialog dialog;
    /**
     * Null until onCodeSent stores the ID; signInWithPhoneAuthCredential pairs it with the code
     * the user types.
     */
    private String verificationIdString = null;
    /**
     * Built in setContentData and handed to PhoneAuthOptions through otpCallBack.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthProvider;
    private String verifiedPhoneNumber = "";
    /**
     * Result of the latest local validation; each listener overwrites it before reading its error
     * or warning.
     */
    FirstSurveyActivity.ValidateFirstSurveyAnswer validateInfo;

    private FirebaseAnalytics mFirebaseAnalytics;

    //Questions that may be skipped and answered later
    private final int[] canDoLaterQuestion = {Keys.POS_PHONENUMBER, Keys.POS_PASSWORD};

    /**
     * Stores the ID and text in static fields instead of fragment arguments; setContentData reads
     * them, so this call must come before the fragment's view is created.
     */
    public static FirstSurveyEditTextFragment newInstance(int qID, String qText) {
        currentQuestionID = qID;
        question = qText;

        return new FirstSurveyEditTextFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.first_survey_edit_text, container, false);
        // Must run after the inflate above, because every lookup in setContentData goes through
        // view.
        setContentData();
        return view;
    }

    private void setContentData() {

        // Clears any progress dialog left open by an earlier question before the new one is shown.
        hideDialog();

        tilAnswer = view.findViewById(R.id.til_first_survey_text_answer);
        tilAnswerConfirm = view.findViewById(R.id.til_first_survey_text_answer_confirm);

        txtAnswer = view.findViewById(R.id.first_survey_text_answer);
        txtAnswerConfirm = view.findViewById(R.id.first_survey_text_answer_confirm);

        // Hidden by default; only the password branch turns the confirm field back on.
        tilAnswerConfirm.setVisibility(View.GONE);

        tvQuestion = view.findViewById(R.id.first_survey_text_question);
        tvQuestion.setText(question);

        // Must run before the switch, since several branches set txtLaterInfo's visibility and it
        // is only looked up here.
        setupLaterInfo();

        switch (currentQuestionID) {

            //Address
            case Keys.POS_DETAIL_ADDRESS:
                dataColumnKey = "detailAddress";
                tilAnswer.setHint(requireContext().getString(R.string.title_address));
                break;

            case Keys.POS_USERNAME:
                dataColumnKey = "usernames";
                tilAnswer.setHint(requireContext().getString(R.string.title_username));
                break;

            case Keys.POS_FULLNAME:
                dataColumnKey = "Fullname";
                tilAnswer.setHint(requireContext().getString(R.string.title_fullName));
                txtAnswer.setRawInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;

            case Keys.POS_PHONENUMBER:
                //Skip the question when the account already has a phone number
                MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (MyApplication.readFromPreferences(MyApplication.getAppContext(), "isHavePhoneNumber", false)) {
                            if (FirstSurveyActivity.action == "next" || FirstSurveyActivity.action == "none") {
                                FirstSurveyActivity.action = "none";
                                firstSurveyActivity.moveToNextQuestion();
                            } else if (FirstSurveyActivity.action == "back") {
                                FirstSurveyActivity.action = "none";
                                firstSurveyActivity.moveToPrevQuestion();
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
                // The picker is looked up only in this branch; sendDigitConfirmCode and the code
                // dialog read it, and both are reached only through the phone question.
                countryCode = view.findViewById(R.id.countryCode);
                dataColumnKey = "cellPhoneNumber";
                txtLaterInfo.setVisibility(View.VISIBLE);
                tilAnswer.setHint(requireContext().getString(R.string.title_phoneNumber));
                // Bounds must be set by hand because setCompoundDrawables, unlike the
                // intrinsic-bounds variant, draws with the bounds it is given; here a 60 by 60
                // pixel box at the field's start.
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ensign);
                drawable.setBounds(0, 0, 60, 60);
                txtAnswer.setCompoundDrawables(drawable, null, null, null);
                txtAnswer.setRawInputType(InputType.TYPE_TEXT_VARIATION_PHONETIC);
                // setInputType replaces the raw type set on the line above, so the field ends up
                // with the number class.
                txtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case Keys.POS_BIRTHDATE:
                dataColumnKey = "birthday";
                tilAnswer.setHint(requireContext().getString(R.string.title_birthday));
                break;

            case Keys.POS_PASSWORD:
                //Skip the question when the account already has a password
                MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (MyApplication.readFromPreferences(MyApplication.getAppContext(), "isHavePassword", false)) {
                            // Same direction handling as the phone branch, keyed on the
                            // isHavePassword preference.
                            if (FirstSurveyActivity.action == "next" || FirstSurveyActivity.action == "none") {
                                FirstSurveyActivity.action = "none";
                                firstSurveyActivity.moveToNextQuestion();
                            } else if (FirstSurveyActivity.action == "back") {
                                FirstSurveyActivity.action = "none";
                                firstSurveyActivity.moveToPrevQuestion();
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
                // Clears any stored password before the restore step below reads the same key.
                dbFirstSurveyData.removeAnswer("password");
                dataColumnKey = "password";
                txtLaterInfo.setVisibility(View.VISIBLE);
                tilAnswerConfirm.setVisibility(View.VISIBLE);
                // The password variation masks the typed characters in both fields.
                txtAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                txtAnswerConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                tilAnswer.setHint(requireContext().getString(R.string.title_password));
                tilAnswerConfirm.setHint(requireContext().getString(R.string.title_retype_new_password));
                break;

            default:
                txtLaterInfo.setVisibility(View.GONE);
                break;
        }

        // Restores a stored answer: a non-empty value is put in the field and the activity's
        // button 2 is shown; null or empty hides that button. Failures are logged and sent to
        // Crashlytics so the view still builds.
        try {
            String answersaved = dbFirstSurveyData.getValueDataString(dataColumnKey);
            if (answersaved != null) {
                if (!answersaved.equals("")){
                    // Runs before any TextWatcher is added below, so restoring the text does not
                    // trigger validation or saving.
                    txtAnswer.setText(answersaved);
                    firstSurveyActivity.setVisibilityForButton(2, true);
                }else firstSurveyActivity.setVisibilityForButton(2, false);
            } else {
                firstSurveyActivity.setVisibilityForButton(2, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // onVerificationCompleted only logs, so a code the platform verifies on its own saves
        // nothing; the number is saved only after the user submits a code in the dialog.
        phoneAuthProvider = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                Log.d("PhonrCheck", "onVerificationCompleted");
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                Log.w("PhonrCheck", "onVerificationFailed :" + e.getMessage());
                hideDialog();
                // Shows Firebase's failure message under the answer field after the progress
                // dialog closes.
                tilAnswer.setError(e.getMessage());
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                Log.d("PhonrCheck", "onCodeSent");
                if (dialog != null) {
                    dialog.hide();
                }
                // The ID is stored before the dialog opens because the dialog's positive action
                // builds the credential from it.
                verificationIdString = verificationId;
                openConfirmDigitCodeDialog(null);
            }
        };

        if (currentQuestionID == Keys.POS_PASSWORD) {
            // For the password, pressing Done on the confirm field checks that both fields match,
            // then validates locally, then runs the server check; a mismatch shows the
            // wrong-retype message instead. Returning false leaves the keyboard's default Done
            // handling in place.
            txtAnswerConfirm.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tilAnswerConfirm.setError(null);
                    firstSurveyActivity.setVisibilityForButton(2, false);
                    if (txtAnswer.getText().toString().equals(txtAnswerConfirm.getText().toString())) {

                        validateInfo = new FirstSurveyActivity.ValidateFirstSurveyAnswer(getContext(), currentQuestionID, txtAnswer.getText().toString()).validateData();
                        if (validateInfo.getError() != null) {
                            firstSurveyActivity.showInformMessage(validateInfo.getError(), true);
                            // A single space puts the layout into its error state without text
                            // under the field; the real message is shown by the activity.
                            tilAnswer.setError(" ");
                        } else {
                            firstSurveyActivity.hideInformMessage();
                            tilAnswer.setError(null);
                            checkInputValid(currentQuestionID, String.valueOf(txtAnswer.getText()));
                        }
                    } else {
                        String message = getString(R.string.message_wrong_rePassword);
                        firstSurveyActivity.showInformMessage(message, true);
                        tilAnswer.setError(" ");
                    }
                }
                return false;
            });
        }


        if (currentQuestionID == Keys.POS_BIRTHDATE) {
            // Not focusable by touch, so a tap runs the click listener and opens the date picker
            // instead of the keyboard.
            txtAnswer.setFocusableInTouchMode(false);
            txtAnswer.setOnClickListener(v -> {
                tilAnswer.setError(null);
                // The picker writes the chosen date into txtAnswer, which fires the watcher below.
                Utils.birthdayBuilder(getActivity(), txtAnswer, 16, 75).show();
            });
            txtAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    tilAnswer.setError(null);
                    if (currentQuestionID != Keys.POS_PHONENUMBER) {
                        firstSurveyActivity.setVisibilityForButton(2, false);
                    }

                    // Same error, warning, valid ladder as other questions, but here a valid date
                    // is saved at once without the server check.
                    validateInfo = new FirstSurveyActivity.ValidateFirstSurveyAnswer(getContext(), currentQuestionID, txtAnswer.getText().toString()).validateData();
                    if (validateInfo.getError() != null) {
                        firstSurveyActivity.showInformMessage(validateInfo.getError(), true);
                        tilAnswer.setError(" ");
                    } else if (validateInfo.getWarning() != null) {
                        firstSurveyActivity.showInformMessage(validateInfo.getWarning(), false);
                        tilAnswer.setError(null);
                    } else {
                        saveData(String.valueOf(txtAnswer.getText()));
                        firstSurveyActivity.setVisibilityForButton(2, true);
                        firstSurveyActivity.hideInformMessage();
                        tilAnswer.setError(null);
                    }

                }
            });
        } else {
            // For every question except birthdate, Done validates locally and, when there is no
            // error, hands the text to checkInputValid; warnings are not checked on this path.
            txtAnswer.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tilAnswer.setError(null);
                    firstSurveyActivity.setVisibilityForButton(2, false);
                    validateInfo = new FirstSurveyActivity.ValidateFirstSurveyAnswer(getContext(), currentQuestionID, txtAnswer.getText().toString()).validateData();
                    if (validateInfo.getError() != null) {
                        firstSurveyActivity.showInformMessage(validateInfo.getError(), true);
                        tilAnswer.setError(" ");
                    } else {
                        firstSurveyActivity.hideInformMessage();
                        tilAnswer.setError(null);
                        checkInputValid(currentQuestionID, String.valueOf(txtAnswer.getText()));
                    }
                }
                return false;
            });
            txtAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    tilAnswer.setError(null);
                    // Hides button 2 on every edit, so a changed answer has to be confirmed again
                    // with Done before the button returns.
                    firstSurveyActivity.setVisibilityForButton(2, false);
                    // Live feedback only: this watcher shows errors and warnings but never saves
                    // or advances.
                    validateInfo = new FirstSurveyActivity.ValidateFirstSurveyAnswer(getContext(), currentQuestionID, txtAnswer.getText().toString()).validateData();
                    if (validateInfo.getError() != null) {
                        firstSurveyActivity.showInformMessage(validateInfo.getError(), true);
                        tilAnswer.setError(" ");
                    } else if (validateInfo.getWarning() != null) {
                        firstSurveyActivity.showInformMessage(validateInfo.getWarning(), false);
                        tilAnswer.setError(null);
                    } else {
                        firstSurveyActivity.hideInformMessage();
                        tilAnswer.setError(null);
                    }
                }
            });
        }

        // For the skippable questions the later link is shown only while the field is empty; the
        // watcher added below keeps that in step as the user types.
        if (ArrayUtils.contains(canDoLaterQuestion, currentQuestionID)) {
            if (txtAnswer.getText().toString().length() != 0) {
                txtLaterInfo.setVisibility(View.GONE);
            } else {
                txtLaterInfo.setVisibility(View.VISIBLE);
            }
            txtAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() != 0) {
                        txtLaterInfo.setVisibility(View.GONE);
                    } else {
                        txtLaterInfo.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    private void setupLaterInfo() {
        // Clicking the later link saves an empty answer only when the field is empty, so typed but
        // unconfirmed text is not stored, and then moves to the next question in either case.
        txtLaterInfo = view.findViewById(R.id.laterInfo);
        txtLaterInfo.setOnClickListener(v -> {
            if (String.valueOf(txtAnswer.getText()).isEmpty()) {
                saveData(String.valueOf(txtAnswer.getText()));
            }
            firstSurveyActivity.moveToNextQuestion();
        });
    }


    /**
     * Shows the progress dialog and posts the question ID and answer as dataId and dataValue; it
     * returns true at once because the outcome arrives in the callback.
     */
    private boolean checkInputValid(int questionID, String answer) {
        showDialog();
        HashMap<String, String> requiredParams = new HashMap<>();

        if (questionID == Keys.POS_PHONENUMBER) {
            // The phone number is checked by the server without its dial code.
            answer = Utils.removeDialCodePhoneNumber(answer);
        }

        requiredParams.put("dataId", String.valueOf(questionID));
        requiredParams.put("dataValue", answer);

        Requestor.post("https://survey-app.example/public/api/user/check-valid-first-survey-input", requiredParams, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                hideDialog();
                try {
                    // The error flag wins over the warning flag; both read their text from the
                    // same message key. A warning shows its message but neither saves nor
                    // advances.
                    if (Utils.contains(result, "error") && result.getBoolean("error")) {
                        String error = result.getString("message");
                        firstSurveyActivity.showInformMessage(error, true);
                        setError(" ");
                    } else if (Utils.contains(result, "warning") && result.getBoolean("warning")) {
                        String warning = result.getString("message");
                        firstSurveyActivity.showInformMessage(warning, false);
                    } else if (questionID == Keys.POS_PHONENUMBER) {
                        hideDialog();
                        CountryCodePicker ccp = view.findViewById(R.id.countryCode);
                        // Runs before the number is read on the next line, so the picker state is
                        // set up before sendDigitConfirmCode reads its dial code.
                        Utils.showCCP(txtAnswer, ccp);

                        String phoneNumber = txtAnswer.getText().toString();
                        String answer = String.valueOf(txtAnswer.getText());

                        if (!phoneNumber.equals("")) {
                            sendDigitConfirmCode(answer);
                        } else {
                            saveData(String.valueOf(txtAnswer.getText()));
                            firstSurveyActivity.setVisibilityForButton(2, true);
                            firstSurveyActivity.moveToNextQuestion();
                        }

                    } else {
                        saveData(String.valueOf(txtAnswer.getText()));
                        firstSurveyActivity.setVisibilityForButton(2, true);
                        firstSurveyActivity.moveToNextQuestion();
                    }
                } catch (JSONException e) {
                    // A malformed reply only gets logged; the progress dialog was already hidden
                    // at the top of this callback.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network failure only hides the progress dialog; button 2 stays hidden from the
                // Done handler, so the user has to press Done again.
                hideDialog();
            }
        });
        return true;
    }

    /**
     * Hands the callbacks built in setContentData to the PhoneAuthOptions builder.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks otpCallBack() {
        return phoneAuthProvider;
    }

    private void signInWithPhoneAuthCredential(String passcode) {
        // Pairs the ID stored by onCodeSent with the typed code; sign-in then runs on Firebase and
        // reports back on the activity.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationIdString, passcode);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        mAuth.signInWithCredential(credential).addOnCompleteListener(requireActivity(), task -> {
            if (task.isSuccessful()) {
                // Sign in success, update UI with the signed-in user's information
                Log.d("PhonrCheck", "signInWithCredential:success");

                if (dialog != null) {
                    dialog.hide();
                }

                FirebaseUser user = task.getResult().getUser();
                // The number saved comes from the signed-in Firebase user, not from the text
                // field, with its dial code stripped to match what checkInputValid sends.
                verifiedPhoneNumber = Objects.requireNonNull(user).getPhoneNumber();
                verifiedPhoneNumber = Utils.removeDialCodePhoneNumber(verifiedPhoneNumber);

                saveData(verifiedPhoneNumber);
                firstSurveyActivity.setVisibilityForButton(2, true);
                firstSurveyActivity.moveToNextQuestion();
                if (dialog != null) {
                    dialog.hide();
                }


            } else {
                // Sign in failed, display a message and update the UI
                Log.w("PhonrCheck", "signInWithCredential:failure", task.getException());


                Log.d("PhonrCheck", Objects.requireNonNull(task.getException()).toString());

                if (dialog != null) {
                    dialog.hide();
                }

                // On failure the code dialog reopens with the exception text, which replaces the
                // usual phone-number and report-link content.
                openConfirmDigitCodeDialog(task.getException().getMessage());

            }
        });
    }

    private boolean sendDigitConfirmCode(String phoneNumber) {

        // Null, empty or whitespace-only input shows a snackbar, closes the progress dialog and
        // returns false without contacting Firebase.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            String message = getString(R.string.message_enter_tel);
            Utils.createSnackBar(requireActivity().getWindow().getDecorView().getRootView(), message).show();
            if (dialog != null) {
                dialog.hide();
            }
            return false;
        }

        // Prefixes the dial code of the country chosen in the picker, since verification needs the
        // full number.
        phoneNumber = Utils.addDialCodePhoneNumber(phoneNumber, countryCode.getSelectedCountryCode());

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Uses the app's language for the SMS; if that leaves an empty language code, a fixed code
        // is set in its place.
        mAuth.useAppLanguage();

        if (mAuth.getLanguageCode().isEmpty())
            mAuth.setLanguageCode("th");

        // Codes expire after a 60 second timeout; the callbacks passed here drive onCodeSent and
        // onVerificationFailed.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(mAuth).setPhoneNumber(phoneNumber).setTimeout(60L, TimeUnit.SECONDS).setActivity(requireActivity()).setCallbacks(otpCallBack()).build();

        //send OTP
        PhoneAuthProvider.verifyPhoneNumber(options);

        return true;
    }

    public void openConfirmDigitCodeDialog(String message) {

        // Input is limited to exactly six characters by inputRangeRes(6, 6, ...); Done signs in
        // with the code, Resend sends a new code to the number still in the field, and cancelling
        // hides the progress dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(requireActivity()).title(R.string.app_name).iconRes(R.mipmap.ic_launcher).maxIconSizeRes(R.dimen.md_icon_popup_max_size).positiveText(R.string.title_done).negativeText(R.string.title_resend).inputRangeRes(6, 6, R.color.blueDark).negativeColor(Utils.getColor(getActivity(), R.color.colorPrimary)).positiveColor(Utils.getColor(getActivity(), R.color.colorPrimary)).inputType(InputType.TYPE_CLASS_NUMBER).input(getResources().getString(R.string.message_digits_example), null, (dia, input) -> {
            showDialog();
            // Appending an empty string turns the dialog's CharSequence input into the String the
            // credential needs.
            signInWithPhoneAuthCredential(input + "");
        }).onNegative((dia, which) -> {
            showDialog();
            sendDigitConfirmCode(txtAnswer.getText().toString());
        }).cancelListener(dialog1 -> hideDialog());
        if (message != null) {
            builder.content(message);
            builder.contentColorRes(R.color.error_color);


        } else {

            String countResend = getString(R.string.title_digit_message);
            // Fills the %s slot of the template with the number including its dial code.
            String stringPhoneNumber = countResend.replace("%s", Utils.addDialCodePhoneNumber(txtAnswer.getText().toString(), countryCode.getSelectedCountryCode()));
            SpannableString ssb = new SpannableString(stringPhoneNumber);

            String smallSizeKeyWord = getString(R.string.title_not_receive_sms);
            // Requires the template to contain title_not_receive_sms; if it is absent, indexOf
            // returns -1 and setSpan throws. For example, a keyword starting at index 40 with
            // length 12 gets the span from 40 to 52.
            int start = stringPhoneNumber.indexOf(smallSizeKeyWord);
            int end = start + smallSizeKeyWord.length();

            //Set textSize as a part(title_not_receive_sms)
            ssb.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //Set sendReport Sms
            String sendReportKeyWord = getString(R.string.title_send_report_sms);
            // The same lookup and precondition apply to the report keyword, which gets the
            // clickable span.
            start = stringPhoneNumber.indexOf(sendReportKeyWord);
            end = start + sendReportKeyWord.length();
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    // Posts the chosen dial code and the raw field text to the not-get-sms
                    // endpoint and shows the server's message in a toast; request failures are
                    // ignored.
                    HashMap<String, String> requiredParameter = new HashMap<>();
                    requiredParameter.put("countryCode", countryCode.getSelectedCountryCode());
                    requiredParameter.put("phoneNumber",String.valueOf(txtAnswer.getText()));

                    Requestor.post("https://survey-app.example/public/api/register/not-get-sms", requiredParameter,
                            getContext(), new JsonRequestCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        String resendMessage = result.getString("message");
                                        Toast.makeText(getActivity(),resendMessage,Toast.LENGTH_SHORT).show();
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

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Colours and underlines the report keyword so it looks like a link.
                    super.updateDrawState(ds);
                    ds.setColor(Utils.getColor(getContext(), R.color.colorPrimaryLight));
                    ds.setUnderlineText(true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.content(ssb);
        }

        builder.show();
    }

    public void setError(String message) {
        tilAnswer.setError(message);
    }

    private void showDialog() {
        // Keeps the dialog returned by the activity so callbacks can hide it directly.
        dialog = this.firstSurveyActivity.showDialog(getActivity());
    }

    private void hideDialog() {
        this.firstSurveyActivity.hideDialog();
    }

    public void saveData(String answer) {
        // Writes under the key picked for the current question, so it must run after
        // setContentData has set dataColumnKey.
        dbFirstSurveyData.insert(dataColumnKey, answer);
    }


}
