/*
 * Lets a user request changes to email, phone number, full name, gender and birthday, which are
 * posted to the backend for review instead of being applied at once. On creation it loads the
 * current profile and fills the form. Fields that already have a change awaiting review are locked
 * and show the pending value. The same response drives an ID-card upload notice. On submit, a
 * changed phone number is first checked on the server and then confirmed through Firebase phone
 * sign-in with an SMS code. Only after that, or at once when the phone is unchanged, does submit()
 * build the request from the differences kept in the shared params map. The single progress dialog
 * in `dialog` is hidden by whichever asynchronous callback finishes.
 */
package com.welnelio.yimresearch.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.CountryCodePicker;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.extras.Validate;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields prefixed o_ hold the values loaded from the server. The view* fields hold what the form
 * first showed, which is the pending-review value where one exists. The val_* fields hold what the
 * form contained at the last submit click.
 */
public class ReviewChangeInformation extends Fragment {
    TextInputLayout til_email;
    TextInputLayout til_cellphonenumber;
    TextInputLayout til_fullname;
    RadioGroup grp_gender;
    TextInputLayout til_birthday;
    TextView btn_submit;
    EditText txt_email, txt_cellphonenumber, txt_fullname, txt_birthday;
    /**
     * Re-read from the form on every submit click; val_gender is only overwritten when one of the
     * two gender buttons is checked, so otherwise it keeps its last value.
     */
    String val_email = "", val_cellphonenumber = "", val_fullname = "", val_gender = "", val_birthday = "";
    String o_email = "", o_cellphonenumber = "", o_fullname = "", o_birthday = "";
    String viewFullname, viewBirthday;
    int viewGender, o_gender;

    /**
     * Shared across submit attempts; checkValidInput clears it, so only this attempt's changes are
     * sent.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * Birthday picker dialog, rebuilt on each tap of the birthday field; unrelated to the local
     * MaterialDialog.Builder in openConfirmDigitCodeDialog.
     */
    Dialog builder;
    /**
     * Progress dialog created only by showDialog; the network and sign-in callbacks hide it when
     * present, and showDialog dismisses the old one before creating another.
     */
    private MaterialDialog dialog;
    View mainView;

    private CountryCodePicker countryCode;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthProvider;
    /**
     * Set by onCodeSent and paired with the typed digits to build the credential; stays null until
     * a code has been sent.
     */
    private String verificationIdString = null;
    /**
     * Phone number of the signed-in Firebase user with the dial code removed; reset to empty when
     * the server rejects the number.
     */
    private String verifiedPhoneNumber = "";
    /**
     * Pending-review values from the profile response; an empty string means that field has no
     * pending change.
     */
    String is_fullname_inreview, is_gender_inreview, is_birthday_inreview;
    TextView msg_fullname_inreview, msg_gender_inreview, msg_birthday_inreview , notice_id_card_message, notice_id_card_content;
    TextView notice_id_card_button;

    LinearLayout notice_id_card;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public ReviewChangeInformation() {
    }

    public static ReviewChangeInformation newInstance() {
        return new ReviewChangeInformation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_review_change_information, container, false);
        // loadView must run after mainView is inflated, because every lookup goes through it; it
        // also starts the profile request.
        loadView();
        // The action bar's save action hides the keyboard and posts to the change-information
        // endpoint with no form data at all; on success it leaves the screen.
        CustomActionBar customActionBar = new CustomActionBar(mainView, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                Requestor.post("https://app-backend.example/public/api/user/change-information", null, getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // popBackStackImmediate pops synchronously, unlike the queued popBackStack
                        // used after a review is submitted.
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
        }
        });
        customActionBar.setTitle(getString(R.string.title_review_info));
        return mainView;
    }

    private void loadView() {
        txt_email = mainView.findViewById(R.id.info_email);
        txt_cellphonenumber = mainView.findViewById(R.id.info_cellphonenumber);
        txt_fullname = mainView.findViewById(R.id.info_fullname);
        grp_gender = mainView.findViewById(R.id.info_gender);
        txt_birthday = mainView.findViewById(R.id.info_birthday);
        btn_submit = mainView.findViewById(R.id.submit);
        til_email = mainView.findViewById(R.id.til_info_email);
        til_cellphonenumber = mainView.findViewById(R.id.til_info_cellphonenumber);
        til_fullname = mainView.findViewById(R.id.til_info_fullname);
        til_birthday = mainView.findViewById(R.id.til_info_birthday);
        msg_fullname_inreview = mainView.findViewById(R.id.message_fullname_inreview);
        msg_gender_inreview = mainView.findViewById(R.id.message_gender_inreview);
        msg_birthday_inreview = mainView.findViewById(R.id.message_birthday_inreview);
        notice_id_card = mainView.findViewById(R.id.notice_id_card);
        // Hidden until the profile response decides, through isNoticeUpload, whether the notice is
        // shown.
        notice_id_card.setVisibility(View.GONE);
        notice_id_card_message = mainView.findViewById(R.id.notice_id_card_message);
        notice_id_card_content = mainView.findViewById(R.id.notice_id_card_content);
        notice_id_card_button = mainView.findViewById(R.id.notice_id_card_button);

        // The request is asynchronous, so until its response arrives the o_ and view* fields keep
        // their initial values, and a submit made earlier compares against those.
        getUserDetails();
        // With no key listener and no focus on touch, the first tap goes straight to the click
        // listener below, so the picker is the only way to set the birthday.
        txt_birthday.setKeyListener(null);
        txt_birthday.setFocusableInTouchMode(false);
        TextView noticeChange = mainView.findViewById(R.id.note_change_info);
        // Every occurrence of the warning prefix is wrapped in an orange font tag. The whole text
        // is then parsed as HTML, so any markup characters already in the string are interpreted
        // too.
        noticeChange.setText(Html.fromHtml(noticeChange.getText().toString().replaceAll("คำเตือน:", "<font color='#f47b20'>คำเตือน:</font>")));
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before any form value is read, so an offline tap changes no state.
                if(!Connection.isNetworkAvailable()){
                    if(getContext() != null){
                        L.t(getContext(), getContext().getResources().getString(R.string.error_no_connection));
                    }
                    return;
                }
                val_email = txt_email.getText().toString();
                // Raw field text kept in a local copy for the callback below. The
                // val_cellphonenumber field can later be rewritten by checkValidInput, which
                // strips the dial code from it.
                String _val_cellphonenumber = String.valueOf(txt_cellphonenumber.getText());
                val_cellphonenumber = txt_cellphonenumber.getText().toString();
                val_fullname = txt_fullname.getText().toString();
                // Maps the checked button to the strings compared against viewGender in
                // checkValidInput. For example, viewGender 1 with female checked gives "1" equals
                // "1", so gender is not sent.
                switch (grp_gender.getCheckedRadioButtonId()) {
                    case R.id.gender_male:
                        val_gender = "0";
                        break;
                    case R.id.gender_female:
                        val_gender = "1";
                        break;
                    default:
                        break;
                }
                val_birthday = txt_birthday.getText().toString();
                // A changed phone number must be free and verified by SMS before submitting
                if (!val_cellphonenumber.isEmpty() && !val_cellphonenumber.equals(o_cellphonenumber)){
                    // The existence check gets the number with its dial code removed and
                    // URI-encoded. The SMS step instead receives the raw text and adds the
                    // picker's dial code itself.
                    Requestor.get("https://app-backend.example/public/api/register/check-existed-phone?phone=" + Uri.encode(Utils.removeDialCodePhoneNumber(val_cellphonenumber)), null, getContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // A response with a true "error" flag puts the server's message on
                                // the phone field and stops. Any other response goes on to SMS
                                // verification.
                                if(Utils.contains(response, "error") && response.getBoolean("error")){
                                    if(dialog != null){
                                        dialog.hide();
                                    }
                                    String message = response.getString("message");
                                    til_cellphonenumber.setError(message);
                                } else {
                                    // A number made only of spaces passes the isEmpty test above
                                    // but is stopped inside by the trim check, which shows a
                                    // snackbar instead.
                                    sendDigitConfirmCode(_val_cellphonenumber);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                } else {
                    // An empty or unchanged phone number needs no verification, so the review is
                    // submitted directly.
                    submit();
                }
            }
        });
        txt_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder = Utils.birthdayBuilder(getActivity(), txt_birthday, 16, 75);
                builder.show();
            }
        });
       countryCode = mainView.findViewById(R.id.countryCode);
        Utils.showCCP(txt_cellphonenumber,countryCode);
        // One callback set serves every verifyPhoneNumber call through otpCallBack(). Automatic
        // verification signs in with its credential and submits, as a typed code does.
        phoneAuthProvider = new PhoneAuthProvider.OnVerificationStateChangedCallbacks(){
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Firebase verified the number without the user typing a code, so the progress
                // dialog is closed before signing in with the ready credential.
                if(dialog!= null) {
                    dialog.hide();
                }
                Log.d("PhonrCheck","onVerificationCompleted:" + phoneAuthCredential);
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                if(dialog!= null) {
                    dialog.hide();
                }
                // Failure surfaces only as an error on the phone field; no code dialog is opened.
                til_cellphonenumber.setError(e.getMessage());
                Log.w("PhonrCheck","onVerificationFailed :" + e.getMessage());
            }

            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                Log.d("PhonrCheck","onCodeSent:" + s);
                if(dialog!= null) {
                    dialog.hide();
                }
                // Stored before the dialog opens, because the dialog's input callback reads it to
                // build the credential.
                verificationIdString = s;
                openConfirmDigitCodeDialog(null);
            }
        };

        notice_id_card_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.goToPageWithAuth(getContext(), "https://app-backend.example/public/user/upload-id-card");
            }
        });
    }

    /**
     * Fetches the current profile through MyApplication and fills the form, the locks and the
     * ID-card notice. Any JSON or date parse failure is recorded and the progress dialog is still
     * hidden afterwards.
     */
    private void getUserDetails() {
        MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The callback touches views and getContext, so it returns early once the fragment
                // is detached.
                if(!isAdded()){
                    return;
                }
                // The server sends birthdays as yyyy-MM-dd and the form shows dd/MM/yyyy. For
                // example, "1990-05-21" becomes "21/05/1990".
                SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    boolean isHavePhoneNumber = response.getBoolean("isHavePhoneNumber");
                    // The results are discarded, but the calls still throw JSONException when
                    // either key is missing or not a boolean, which sends the whole fill into the
                    // catch.
                    response.getBoolean("isLightUser");
                    response.getBoolean("isInitialUser");
                    String message, status, fullAnnounce, actionButton;
                    boolean isNoticeUpload;
                    JSONObject idCardStatus = response.getJSONObject("idCardStatus");
                    // An empty idCardStatus falls back to defaults: the notice is shown, no
                    // message line appears, and status is "-1".
                    if (null != idCardStatus && idCardStatus.length() > 0) {
                        isNoticeUpload = idCardStatus.getBoolean("isNoticeUpload");
                        message = idCardStatus.getString("message");
                        status = idCardStatus.getString("status");
                        fullAnnounce = idCardStatus.getString("fullAnnouce");
                        actionButton = idCardStatus.getString("actionButton");
                    } else {
                        isNoticeUpload = true;
                        message = "";
                        status = "-1";
                        fullAnnounce = "";
                        actionButton = "";
                    }
                    o_fullname = response.getString("FullName");
                    o_email = response.getString("Email");
                    o_cellphonenumber = response.getString("CellPhoneNumber");
                    o_cellphonenumber = "";
                    // Without a stored phone number the original is empty, so any number the user
                    // enters counts as a change and must pass SMS verification.
                    if(isHavePhoneNumber) {
                        o_cellphonenumber = response.getString("CellPhoneNumber");
                    }

                    o_gender = response.getInt("Gender");
                    o_birthday = response.getString("Birthday");

                    // Values already pending review replace the current ones in the form
                    is_fullname_inreview = response.getString("requestChangeInformation_FullName");
                    is_gender_inreview = response.getString("requestChangeInformation_Gender");
                    is_birthday_inreview = response.getString("requestChangeInformation_Birthday");
                    viewFullname = o_fullname;
                    viewGender = o_gender;
                    viewBirthday = o_birthday;
                    // A pending value disables the field and becomes its view value. For example,
                    // with a pending name "B" over an original "A", the form shows "B". On submit,
                    // val_fullname "B" equals viewFullname, so the name is not sent again.
                    if (!is_fullname_inreview.equals("")) {
                        msg_fullname_inreview.setVisibility(View.VISIBLE);
                        txt_fullname.setEnabled(false);
                        viewFullname = is_fullname_inreview;
                    }
                    if (!is_gender_inreview.equals("")) {
                        msg_gender_inreview.setVisibility(View.VISIBLE);
                        // Each radio button is disabled individually, since disabling the group
                        // alone would leave its children clickable.
                        for (int i = 0; i < grp_gender.getChildCount(); i++) {
                            (grp_gender.getChildAt(i)).setEnabled(false);
                        }
                        viewGender = Integer.parseInt(is_gender_inreview);
                    }
                    if (!is_birthday_inreview.equals("")) {
                        msg_birthday_inreview.setVisibility(View.VISIBLE);
                        txt_birthday.setEnabled(false);
                        viewBirthday = is_birthday_inreview;
                    }
                    // Only 1 selects female; any other value, such as 0 or 2, checks the male
                    // button.
                    int gender = viewGender == 1 ? R.id.gender_female : R.id.gender_male;
                    // The setText calls come after this parse, so a birthday that fails to parse
                    // leaves every field unfilled.
                    Date dateBirthday = fromDate.parse(viewBirthday);
                    viewBirthday = toDate.format(dateBirthday);
                    txt_fullname.setText(viewFullname);
                    txt_email.setText(o_email);
                    txt_cellphonenumber.setText(o_cellphonenumber);
                    grp_gender.check(gender);
                    txt_birthday.setText(viewBirthday);
                    notice_id_card_message.setVisibility(View.GONE);
                    notice_id_card_content.setText(fullAnnounce);
                    notice_id_card_button.setText(actionButton);
                    // A non-empty message is shown in red for status "2" and in orange for any
                    // other status.
                    if (!message.isEmpty() && message != "") {
                        notice_id_card_message.setVisibility(View.VISIBLE);
                        notice_id_card_message.setText(message);
                        switch (status){
                            case "2":
                                notice_id_card_message.setTextColor(Utils.getColor(getContext(), R.color.color_red));
                                break;
                            default:
                                notice_id_card_message.setTextColor(Utils.getColor(getContext(), R.color.color_orange));
                                break;
                        }
                    }
                    if(!isNoticeUpload) {
                        notice_id_card.setVisibility(View.GONE);
                    } else {
                        notice_id_card.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (ParseException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (dialog != null) {
                    dialog.hide();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (dialog != null) {
                    dialog.hide();
                }
            }
        });
    }
    /**
     * Builds a new dialog on each call that accepts exactly six digits. With fromError it shows
     * that text in the error color. Otherwise it shows the instruction text, which contains the
     * full dialed number and a tappable link to report an SMS that did not arrive.
     */
    public void openConfirmDigitCodeDialog(String fromError){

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
                        // Shows progress, then builds the credential from the stored verification
                        // id and the typed digits.
                        showDialog();
                        signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationIdString, String.valueOf(input)));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Resend re-reads the current field text and starts a new verification;
                        // onCodeSent will then open a fresh dialog.
                        showDialog();
                        String cellPhoneNumber = txt_cellphonenumber.getText().toString();
                        sendDigitConfirmCode(cellPhoneNumber);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });

        if (fromError != null){
            builder.content(fromError);
            builder.contentColorRes(R.color.error_color);
        } else {
            // The resource's %s placeholder is replaced by plain string substitution, not by
            // formatting, with the number including its dial code.
            String title = getString(R.string.title_digit_message).replace("%s", Utils.addDialCodePhoneNumber(txt_cellphonenumber.getText().toString(), countryCode.getSelectedCountryCode()));
            Spannable spannable = new SpannableString(title);
            String reportNotReceive = getString(R.string.title_not_receive_sms);
            // The title must contain both substrings, since indexOf returns -1 when one is absent
            // and setSpan rejects that range.
            int indexStart = title.indexOf(reportNotReceive);
            int indexEnd = indexStart + reportNotReceive.length();
            // The "not received" sentence is drawn at 80% of the normal text size.
            spannable.setSpan(new RelativeSizeSpan(0.8f), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String reportString = getString(R.string.title_send_report_sms);
            indexStart = title.indexOf(reportString);
            indexEnd = indexStart + reportString.length();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A local map shadows the params field, so sending this report never clears
                    // the review changes being collected.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("countryCode", countryCode.getSelectedCountryCode());
                    params.put("phoneNumber", String.valueOf(txt_cellphonenumber.getText()));
                    Requestor.post("https://app-backend.example/public/api/register/not-get-sms", params, getContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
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

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Utils.getColor(getContext(), R.color.colorPrimaryLight));
                    ds.setUnderlineText(true);
                }
            }, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.content(spannable);
        }
        builder.show();
    }
    /**
     * Signs in to Firebase with the credential. The listener is bound to the activity, so Firebase
     * drops it when the activity stops. Success submits the review, and an invalid code reopens
     * the code dialog.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential){
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()){
                            Log.d("PhonrCheck", "signInWithCredential:success");
                            if (dialog != null) {
                                dialog.hide();
                            }
                            FirebaseUser user = task.getResult().getUser();
                            String phone = user.getPhoneNumber();

                            // Keeps the number Firebase reports for the signed-in user, minus its
                            // dial code.
                            verifiedPhoneNumber = Utils.removeDialCodePhoneNumber(phone);
                            // Locks the field so the number that checkValidInput re-reads matches
                            // the one just verified.
                            txt_cellphonenumber.setEnabled(false);
                            submit();
                        }else{
                            Log.w("PhonrCheck", "signInWithCredential:failure", task.getException());
                            // Only an invalid code reopens the code dialog, showing the error
                            // text. Other failures hide progress and show the error message.
                            if(task.getException() instanceof FirebaseAuthInvalidCredentialsException){
                                Log.d("PhonrCheck",task.getException().toString());
                                if (dialog != null) {
                                    dialog.hide();
                                }
                                openConfirmDigitCodeDialog(task.getException().getMessage());
                            } else {
                                if (dialog != null) {
                                    dialog.hide();
                                }
                                Utils.createSnackBar(mainView, R.string.error_unexpected).show();
                            }
                        }
                    }
                });
    }
    /**
     * Returns false with a snackbar for a null or blank number. True only means verification was
     * started; its outcome arrives through the shared callbacks.
     */
    private boolean sendDigitConfirmCode(String phoneNumber){
        if (phoneNumber == null || phoneNumber.trim().isEmpty()){
            String message = getString(R.string.message_enter_tel);
            Utils.createSnackBar(getActivity().getWindow().getDecorView().getRootView(), message).show();
            return false;
        }
        String dialPhoneNumber = Utils.addDialCodePhoneNumber(phoneNumber, countryCode.getSelectedCountryCode());
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The SMS language follows the app's locale, with a fixed code used when that yields an
        // empty one.
        mAuth.useAppLanguage();
        if (mAuth.getLanguageCode().isEmpty()) {
            mAuth.setLanguageCode("id");
        }
        // Firebase waits up to 60 seconds for automatic code retrieval. requireActivity throws if
        // the fragment is no longer attached.
        PhoneAuthOptions phoneAuthOptions = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber(dialPhoneNumber)
                .setTimeout(60L,TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(otpCallBack())
                .build();
        PhoneAuthProvider.verifyPhoneNumber(phoneAuthOptions);
        return true;
    }
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks otpCallBack() {
        return phoneAuthProvider;
    }
    /**
     * Only one progress dialog exists at a time. It cannot be cancelled, so it stays until a
     * callback hides it, and it shows an indeterminate spinner.
     */
    private void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.title_checking_phone)
                .progress(true, 0)
                .cancelable(false)
                .content(R.string.message_please_wait)
                .show();
    }
    /**
     * Returns true when an error was found and false otherwise; only the birthday branch can set
     * it.
     */
    private boolean checkValidInput() {
        boolean hasError = false;
        params.clear();
        // Each field is added only when non-empty and different from its reference. Email and
        // phone are compared with the loaded o_ values; name, gender and birthday are compared
        // with the view* values, which may be pending ones.
        if (!val_email.equals("") && !val_email.equals(o_email)) {
            params.put("email", val_email);
        }
        if (!val_cellphonenumber.equals("") && !val_cellphonenumber.equals(o_cellphonenumber)) {
            // The comparison above used the raw text; the value sent is re-read from the field
            // with its dial code removed.
            val_cellphonenumber = String.valueOf(txt_cellphonenumber.getText());
            val_cellphonenumber = Utils.removeDialCodePhoneNumber(val_cellphonenumber);
            params.put("CellPhoneNumber", val_cellphonenumber);
        }
        if (!val_fullname.equals("") && !val_fullname.equals(viewFullname)) {
            params.put("Fullnames", val_fullname);
        }
        if (!val_gender.equals("") && !val_gender.equals(String.valueOf(viewGender))) {
            params.put("gender", val_gender);
        }
        if (!val_birthday.equals("") && !val_birthday.equals(viewBirthday)) {
            try {
                // Both checks always run; when both fail, the second setError replaces the first
                // message, and either failure keeps birthday out of params.
                if (!Validate.isValidBirthday(Utils.stringToDate(val_birthday, null))) {
                    til_birthday.setError(getString(R.string.error_birthday_invalid));
                    hasError = true;
                }
                if(!Validate.compareMinAge(new Date(), Utils.stringToDate(val_birthday, null), 16)) {
                    til_birthday.setError(getString(R.string.error_birthday_old_invalid));
                    hasError = true;
                }
                if (!hasError) {
                    params.put("birthday", val_birthday);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                til_birthday.setError(getString(R.string.error_birthday_invalid));
            }
        }
        return hasError;
    }

    /**
     * Clears the errors from the previous attempt first. The all-empty test leaves out the phone
     * field, so a changed phone alone does not prevent the snackbar.
     */
    private void submit() {
        til_email.setError(null);
        til_cellphonenumber.setError(null);
        til_fullname.setError(null);
        til_birthday.setError(null);
        if (val_email.equals("") && val_fullname.equals("") && val_gender.equals("") && val_birthday.equals("")) {
            Utils.createSnackBar(mainView, R.string.message_updated_review_input_error).show();
        } else {
            boolean hasError = checkValidInput();
            // The request is only sent when checkValidInput reported no error.
            if (!hasError) {
                submitReview();
            }
        }
    }

    private void submitReview() {
        // When nothing differs from the reference values, the user is told so and no request is
        // made.
        if (params.isEmpty()) {
            if (dialog != null) {
                dialog.hide();
            }
            Utils.createSnackBar(mainView, R.string.error_not_change_update_profile).show();
            return;
        }
        // A response holding a "success" key closes the screen. One holding an "error" key carries
        // per-field messages as a JSON string inside "message".
        Requestor.post("https://app-backend.example/public/api/user/submit-review-information", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (dialog != null) {
                    dialog.hide();
                }
                // Checked after hiding the dialog, because every later step needs the attached
                // view and activity.
                if (!isAdded()) return;
                if (Utils.contains(response, "success")) {
                    Utils.createSnackBar(mainView, R.string.message_updated_review).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (Utils.contains(response, "error")) {
                    try {
                        // Parsed a second time because the message is itself JSON. For example,
                        // {"email":"taken"} puts "taken" on the email field.
                        JSONObject errors = new JSONObject(response.getString("message"));
                        if (Utils.contains(errors, "email")) {
                            til_email.setError(errors.getString("email"));
                        }

                        // A rejected phone number also unlocks the field and clears the verified
                        // number, so a new number has to go through SMS verification again.
                        if (Utils.contains(errors, "cellPhoneNumber")) {
                            til_cellphonenumber.setError(errors.getString("cellPhoneNumber"));
                            verifiedPhoneNumber = "";
                            txt_cellphonenumber.setEnabled(true);
                        }

                        if (Utils.contains(errors, "Fullnames")) {
                            til_fullname.setError(errors.getString("Fullnames"));
                        }

                        if (Utils.contains(errors, "birthday")) {
                            til_birthday.setError(errors.getString("birthday"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A network or server failure only hides progress and shows a generic error;
                // params keeps this attempt's values until the next checkValidInput clears them.
                if (dialog != null) {
                    dialog.hide();
                }
                Utils.createSnackBar(mainView, R.string.error_unexpected).show();
            }
        });
    }
}
