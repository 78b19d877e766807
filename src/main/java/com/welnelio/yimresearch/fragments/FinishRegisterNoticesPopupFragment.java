/*
 * Shows a title-less dialog with two actions for a user whose registration is not finished.
 * onCreateDialog removes the window title, onCreateView inflates the layout, and setEvents wires
 * its two buttons. One button dismisses the dialog, opens FirstSurveyActivity and closes the host
 * activity. The other records a logout analytics event and hands off to MainActivity.logout.
 */
package com.welnelio.yimresearch.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.extras.Utils;

public class FinishRegisterNoticesPopupFragment extends DialogFragment {

    public static FinishRegisterNoticesPopupFragment newInstance() {
        return new FinishRegisterNoticesPopupFragment();
    }
    public FinishRegisterNoticesPopupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view to the dialog itself.
        View view = inflater.inflate(R.layout.fragment_sign_up_popup, container, false);
        setEvents(view);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before the window's content is set; DialogFragment sets the
        // content after this method returns, so this is the point where the title bar can still be
        // removed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void setEvents(View view){
        // Both buttons are TextViews looked up in the inflated layout, so these ids must exist in
        // fragment_sign_up_popup or the setOnClickListener calls below throw a
        // NullPointerException.
        TextView tvFinishRegister = view.findViewById(R.id.btn_finish_register);
        TextView tvLogOut = view.findViewById(R.id.btn_logout);
        tvFinishRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the dialog first, then starts the survey and finishes the host
                // activity so Back from the survey does not return to the screen that showed this
                // dialog.
                getDialog().dismiss();
                Intent firstSurveyActivity = new Intent(getContext(), FirstSurveyActivity.class);
                getActivity().startActivity(firstSurveyActivity);
                getActivity().finish();
            }
        });

        tvLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the Logout event under the item-category parameter, passing null for the
                // tracker argument, before MainActivity.logout is given this fragment's context.
                Utils.GATracker(null, FirebaseAnalytics.Param.ITEM_CATEGORY, "Logout");
                MainActivity.logout(getContext());
            }
        });
    }

    private void styleForMessages(View view){
        String title = getString(R.string.title_signup_dialog);
        String title2 = getString(R.string.title_signup_dialog_2);
        int startOfAppName = title.indexOf(getString(R.string.app_name));
        int endOfAppName = title.length() - 1;
        SpannableString strTitle = new SpannableString(title);
        SpannableString strTitle2 = new SpannableString(title2);
        int colorPrimaryLight = Utils.getColor(getContext(), R.color.colorPrimaryLight);
        int color30Point = Utils.getColor(getContext(), R.color.color_green);
        strTitle.setSpan(new ForegroundColorSpan(colorPrimaryLight), startOfAppName, endOfAppName, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String title30Point = getResources().getString(R.string.title_30_points);
        int start30Point = title2.indexOf(title30Point);
        int end30Point = start30Point + title30Point.length();
        strTitle2.setSpan(new ForegroundColorSpan(color30Point), start30Point, end30Point, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        strTitle2.setSpan(new StyleSpan(Typeface.BOLD), start30Point, end30Point, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int endOfJoinInTitle = getResources().getString(R.string.title_join_survey).length();
    }
}
