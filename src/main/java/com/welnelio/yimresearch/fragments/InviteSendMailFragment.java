/*
 * Lets the user write an invitation email, with a subject, a body and a group of recipient tags,
 * and posts it to a server endpoint. onCreateView recolours the status bar, finds the inputs and
 * attaches their listeners. It also builds an action bar whose send button hides the keyboard,
 * validates, and only then calls sendRequest. checkInputsNotNull copies the trimmed inputs into
 * the subject, emailContent and emails fields, which sendRequest reads afterwards, so validation
 * must run first. A success response pops this fragment off the back stack, and onDetach restores
 * the status bar flags and colour.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;

import me.gujun.android.taggroup.TagGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InviteSendMailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InviteSendMailFragment extends Fragment
{
    TagGroup tagEmails;
    EditText txtContent, txtSubject;
    /**
     * Filled by checkInputsNotNull on each send tap and read by sendRequest and getEmailStr, so
     * they hold the values from the last validation.
     */
    String subject, emailContent, emails[];
    /**
     * Shared error text for body and recipient problems; subject errors go to tilSubject instead.
     */
    TextView error;
    TextInputLayout tilSubject;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static InviteSendMailFragment newInstance()
    {
        return new InviteSendMailFragment();
    }

    public InviteSendMailFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_send_mail, container, false);

        // change color statusbar
        Window window = getActivity().getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added so that
        // the setStatusBarColor call below takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(Utils.getColor(getContext(), R.color.blueDark));

        tagEmails = view.findViewById(R.id.tag_emails);

        this.txtContent = view.findViewById(R.id.txt_content);
        this.txtSubject = view.findViewById(R.id.txt_subject);
        this.tilSubject = view.findViewById(R.id.til_subject);
        this.error      = view.findViewById(R.id.error);

        // Must come after the findViewById calls, since the listeners are attached to txtSubject
        // and tagEmails.
        setEventForInputs();

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                // hide keyboard befor send request
                Utils.hideKeyBoard(getActivity());
                // sendRequest runs only when every check passes; otherwise the error views stay
                // shown and nothing is posted.
                if (checkInputsNotNull()) {
                    sendRequest();
                }
            }
        });
        customActionBar.showSaveButton();
        customActionBar.setTitle("");
        // The back icon becomes a close icon, and the save button is relabelled as the send
        // action.
        customActionBar.setBackIcon(R.drawable.ic_close_white_18dp);
        customActionBar.setBtnSaveTitle(getString(R.string.title_send));
        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_info));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        // GAnalytics
        Utils.GATracker(mFirebaseAnalytics, "screen_name", "Send invitation via email screen");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // change color statusbar
        Window window = getActivity().getWindow();

        // restore FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Re-adds the translucent flag and the primary dark colour that onCreateView replaced, so
        // the host's status bar returns to its usual look.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(Utils.getColor(getContext(), R.color.colorPrimaryDark));

        Utils.hideKeyBoard(getActivity());
    }

    /**
     * Check input fields are null or not?
     */
    private boolean checkInputsNotNull() {
        // The subject is checked on its own, so its error can show alongside another one. Body,
        // recipient count and address format are checked in an else-if chain, so only the first
        // failing one reaches the shared error view. Example: a filled subject and body with zero
        // tags sets only the at-least-one-email error.
        boolean isValid = true;

        subject = this.txtSubject.getText().toString().trim();
        emailContent  = this.txtContent.getText().toString().trim();
        emails        = this.tagEmails.getTags();

        // The value is trimmed first, so a subject of only spaces counts as blank.
        if (subject.equals("")) {
            isValid = false;
            this.tilSubject.setError(getString(R.string.error_blank_subject));
        }

        if (emailContent.equals("")) {
            isValid = false;
            setError(getString(R.string.error_email_content));
        }

        else if (emails.length == 0 ) {
            isValid = false;
            setError(getString(R.string.error_email_at_least));
        }

        else {
            // Stops at the first address that fails isValidEmail, so one bad tag is enough to
            // block sending.
            for (String email: this.emails) {
                if (! Utils.isValidEmail(email)) {
                    isValid = false;
                    setError(getString(R.string.error_email_wrong_format));
                    break;
                }
            }
        }
        return isValid;
    }

    private void setError(String s) {
        error.setText(s);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * In here, set event on: focus change email input, change tags.
     */
    private void setEventForInputs() {

        this.txtSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // null set error
                if (! b) {
                    tilSubject.setError(null);
                }
            }
        });

        this.tagEmails.setOnTagChangeListener(new TagGroup.OnTagChangeListener()
        {
            @Override
            public void onAppend(TagGroup tagGroup, String newTag) {
                // The new tag is taken to be the last child, at index getTags().length - 1. A
                // single-space error marks that tag view without a readable message.
                if(! Utils.isValidEmail(newTag)) {
                    ((TextView)tagEmails.getChildAt(tagEmails.getTags().length-1)).setError(" ");
                }
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
                // Deleting a tag that fails isValidEmail hides the shared error text. Deleting a
                // valid tag leaves it as it is.
                if(! Utils.isValidEmail(tag)) {
                   error.setVisibility(View.GONE);
                }
            }
        });
    }


    /*
     * Send email with on the server
     */
    private void  sendRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("subject",    subject);
        params.put("content",    emailContent);
        // Recipients are sent as one comma-joined string built by getEmailStr.
        params.put("recipients",  getEmailStr(emails));

        Requestor.post("https://survey-app.example/public/api/recommend/sendmail", params, getContext(), new JsonRequestCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // An "error": true response only shows the server message and stops.
                    // "success": true shows a snackbar, returns to the previous screen (when it is
                    // still shown) and logs the invite. A response with neither flag changes nothing.
                    if ( Utils.contains(response, "error") && response.getBoolean("error") )
                    {
                        String message = response.getString("message");
                        setError(message.trim());
                        return;
                    }

                    if (Utils.contains(response, "success") && response.getBoolean("success"))
                    {
                        String message = response.getString("message");
                        // isAdded guards getView and getActivity, since the response can arrive
                        // after the fragment has left. The analytics logging below still runs
                        // either way.
                        if (isAdded()) {
                            Utils.createSnackBar(getView(), message).show();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                        // log by firebase analytic
                        Utils.GATracker(mFirebaseAnalytics,"invite",  "email - success");
                        // Setup bundle for firebase GA
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, "Email");
                        mFirebaseAnalytics.logEvent("invite", bundle);
                    }
                }
                catch(JSONException e)
                {
                    // Reached when "message" is missing or a flag is not a boolean. The exception
                    // is printed and recorded, and the screen is left unchanged.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /*
     * Parse array emails to string
     */
    private String getEmailStr(String[] emails) {
        String emailStr = "";
        for (String email: emails) {
            emailStr += email + ",";
        }

        if (emailStr.length() > 0) {
            emailStr = emailStr.substring(0, emailStr.length() - 1);
        }
        return emailStr;
    }
}
