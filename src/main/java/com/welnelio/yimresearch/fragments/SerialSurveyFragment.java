/*
 * Shows an invitation to a serial survey whose path, title and ID come from the fragment
 * arguments, with the title rendered as a tappable link. Tapping the title or the join button
 * clears the stored serial-survey preferences, removes this fragment and opens the survey in a
 * WebViewFragment that is added to the back stack. The cancel button instead stores the current
 * time and this survey's ID in preferences, then removes the fragment.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Utils;

import java.util.Date;

public class SerialSurveyFragment extends Fragment {
    TextView btnJoin, btnCancel, txtSerialSurveyIntro;

    /**
     * Read from the arguments newInstance sets, which the framework keeps when it recreates the
     * fragment.
     */
    String m_surveySerialUrl;
    String m_surveySerialTitle;
    int m_surveySerialID;

    /**
     * Packs the three values under the keys "url", "title" and "id"; onCreateView reads them back
     * with the same keys, so both places must change together.
     */
    public static SerialSurveyFragment newInstance(String serialSurveyUrl, String serialSurveyTitle, int serialSurveyID) {
        Bundle args = new Bundle();
        args.putString("url", serialSurveyUrl);
        args.putString("title", serialSurveyTitle);
        args.putInt("id", serialSurveyID);
        SerialSurveyFragment myFragment = new SerialSurveyFragment();
        myFragment.setArguments(args);
        return myFragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { // Defines the xml file for the fragment
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_serialsurvey, container, false);
        // Depends on arguments being present, which only holds when the fragment was built through
        // newInstance.
        m_surveySerialUrl = getArguments().getString("url");
        m_surveySerialTitle = getArguments().getString("title");
        m_surveySerialID = getArguments().getInt("id");
        btnJoin = view.findViewById(R.id.serial_survey_accept);
        btnCancel = view.findViewById(R.id.serial_survey_cancel);
        txtSerialSurveyIntro = view.findViewById(R.id.serial_survey_text);

        // Runs after the views are bound because both calls use the bound TextViews.
        setEventForButtons();
        showSerialSurveySnackbar();
        return view;
    }

    private void showSerialSurveySnackbar(){
        // Builds the intro text as the localized message, a newline, then the title; with message
        // "New survey" and title "Health" the text is "New survey\nHealth".
        String strText = this.getContext().getString(R.string.message_serial_survey) + "\n" + m_surveySerialTitle;
        Spannable spannableText = new SpannableString(strText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                doSerialSurvey();
            }

            //setting up spannable text color
            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Draws the linked title in the light primary color with an underline.
                textPaint.setColor(Utils.getColor(getContext(), R.color.colorPrimaryLight));
                textPaint.setUnderlineText(true);
            }
        };
        // Finds the first occurrence of the title; in the example above start is 11 and end is 17,
        // so only "Health" is clickable.
        int startPosition = strText.indexOf(m_surveySerialTitle);
        int endPosition = startPosition + m_surveySerialTitle.length();
        spannableText.setSpan(clickableSpan, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSerialSurveyIntro.setText(spannableText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        txtSerialSurveyIntro.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setEventForButtons() {
        btnCancel.setOnClickListener(new View.OnClickListener() { // Cancel button click
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        btnJoin.setOnClickListener(new View.OnClickListener() { // Join button click
            @Override
            public void onClick(View view) {
                doSerialSurvey();
            }
        });
    }

    /**
     * Shared by the title link and the join button, so both paths behave the same.
     */
    public void doSerialSurvey() {
        join();
        // setCustomAnimations is called before replace so the slide-in applies to the survey
        // screen and the slide-out applies when it is popped.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right);
        // Prefixes the relative survey path from the arguments with the service base address.
        fragmentTransaction.replace(R.id.fragment_outer, WebViewFragment.newInstance("https://panel-service.example" + m_surveySerialUrl, m_surveySerialTitle));
        fragmentTransaction.commit();
    }

    private void join() {
        // Resets the stored time to an empty string and the ID to 0 before the fragment removes
        // itself.
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_show_at", "");
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_id", 0);
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    private void cancel() {
        Date date = new Date();
        // Records the dismissal time in milliseconds since the epoch, as a string, together with
        // the survey ID; the removal that follows is not added to the back stack.
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_show_at", String.valueOf(date.getTime()));
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_id", m_surveySerialID);

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }
}
