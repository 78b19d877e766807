/*
 * Sends the answers of the first survey to the server and shows the outcome. onCreateView builds
 * the request body with setData: it reads the answers stored in DBFirstSurvey, rewrites the
 * birthday, splits child birthdays into numbered keys and swaps stored choice positions for their
 * values. sendFinishRegisterInfo then posts that body and records the result. The button leads to
 * MainActivity's survey page in a fresh task, and Back pops the whole back stack.
 */
package com.welnelio.yimresearch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstSurveyFinishFragment extends Fragment {
    TextView tvConfirmResult;
    TextView tvConfirmMessage;
    private FirebaseAnalytics mFirebaseAnalytics;

    HashMap<String, String> params;
    /**
     * Parallel arrays: entry i of the column names pairs with entry i of the question ids, so both
     * must keep the same length and order, since setData walks them with one index.
     */
    final String[] LIST_COLUMN_CHANGE_POSITION = {"career", "province", "cardProvider", "isChild", "memberOfFamily", "ownIncome", "incomeOfFamily", "duty"};
    final Integer[] LIST_ID_CHANGE_POSITION = {Keys.POS_CAREER, Keys.POS_PROVINCE, Keys.POS_CARD_PROVIDER, Keys.POS_NUMBER_CHILD, Keys.POS_NUMBER_FAMILY, Keys.POS_INDIVIDUAL_INCOME, Keys.POS_FAMILY_INCOME, Keys.POS_POSITION};
    DBFirstSurvey dbFirstSurveyData = new DBFirstSurvey();
    FirstSurveyActivity firstSurveyActivity = new FirstSurveyActivity();
    Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_first_survey_finish, container, false);

        final TextView  tvGotoSurveyPage = view.findViewById(R.id.goto_survey_page);
        tvConfirmResult = view.findViewById(R.id.confirm_result);
        tvConfirmMessage = view.findViewById(R.id.confirm_message);

        params = setData();
        // Runs on every view creation, so a recreated view sends the request again, unless the
        // stored answers are gone (already sent) or their birthday cannot be read.
        if (params != null)
            sendFinishRegisterInfo(params);
        tvGotoSurveyPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gotoMain = new Intent(getContext(), MainActivity.class);
                gotoMain.putExtra("pageID", Keys.KEY_PAGE_ID_SURVEY);
                gotoMain.putExtra("isRedirect", true);
                gotoMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(gotoMain);
                getActivity().finish();
            }
        });
        return view;
    }

    private void sendFinishRegisterInfo(HashMap<String,String> params) {
        //        Drop fields that have no value
        if (params.get("cellPhoneNumber") == null){
            params.remove("cellPhoneNumber");
        }
        if (params.get("password") == null){
            params.remove("password");
        } else {
            // The confirmation field is filled from the same value, so the request always carries
            // a matching pair when a password is present.
            params.put("rePassword", params.get("password"));
        }

        Requestor.post("https://survey-app.example/public/api/user/change-information", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Success needs the key to exist and be true; a response with success false
                    // and no error key falls through both branches and leaves the screen and the
                    // stored answers unchanged.
                    if (Utils.contains(response, "success") && response.getBoolean("success")) {
                        if (Utils.contains(response, "data")) {
                            JSONObject data = response.getJSONObject("data");
                            String contentSuccess = data.getString("message");
                            if (!contentSuccess.isEmpty()){
                                tvConfirmResult.setText(contentSuccess);
                            }
                        }
                        Utils.logCompletedRegistrationEvent();
                        firstSurveyActivity.onProgressDone();
                        Utils.setUserName(params.get("usernames"));
                        MyApplication.saveToPreferences(getContext(), "requestInfo", false);
                        if (getContext() != null)
                            L.t(getContext(), getContext().getResources().getString(R.string.success_finish_register));
                        MyApplication.getMeApiInfoWithTTL(getContext(), -1L, new JsonRequestCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {}
                            @Override
                            public void onError(VolleyError error) {}
                        });
                        // Stored answers are cleared only after the success steps above; a
                        // JSONException thrown earlier in this block, such as a data object
                        // without message, skips the clearing.
                        dbFirstSurveyData.removeData();
                    } else if (Utils.contains(response, "error")) {
                        firstSurveyActivity.onProgressFail();
                        // The error branch expects message to be a JSON array and also clears the
                        // stored answers, so both server outcomes discard the local survey.
                        JSONArray message = response.getJSONArray("message");
                        String errorMessage = Utils.getErrorMessageFromServer(message);
                        tvConfirmResult.setText(errorMessage);
                        dbFirstSurveyData.removeData();
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged and reported to Crashlytics; the
                    // progress state and the text are left as they were.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                firstSurveyActivity.onProgressFail();
                tvConfirmResult.setText(R.string.error_no_connection);
            }
        });
    }

    private HashMap<String, String> setData() {
        try {
            // Entries not overwritten below are sent exactly as read back from the local survey
            // store.
            HashMap<String, String> paramsToChange = dbFirstSurveyData.getData();
            //      Format dd/mm/yyyy
            String  stringBirthdayFormatted;
            String  dayOfBirthday;
            String  monthOfBirthday;
            String  yearOfBirthday;
            // String.valueOf turns a missing birthday into the text null instead of throwing; a
            // value Utils.StringToDate cannot parse raises ParseException and the method returns
            // null.
            Date dateOfBirthday = Utils.StringToDate(String.valueOf(paramsToChange.get("birthday")), null);
            calendar.setTime(dateOfBirthday);
            yearOfBirthday = String.valueOf(calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, hence the +1; for 7 March 2001 the fields give 7, 3
            // and 2001 and the result is 7/3/2001, with no zero padding.
            monthOfBirthday = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            dayOfBirthday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            paramsToChange.remove("birthday");
            stringBirthdayFormatted = dayOfBirthday + "/" + monthOfBirthday + "/" + yearOfBirthday;
            paramsToChange.put("birthday", stringBirthdayFormatted);
//      Format childBirthday
            String childBirthday = String.valueOf(paramsToChange.get("childBirthday_"));
            // Child birthdays are stored as one space-separated string: "a b" becomes
            // childBirthday_1 = a and childBirthday_2 = b, numbering from 1, and the combined key
            // is then removed.
            String[] arrChildBirth = childBirthday.split(" ");
            int index = 0;
            for (String dayOfChild: arrChildBirth) {
                index++;
                paramsToChange.put("childBirthday_" + index, dayOfChild);
            }
            paramsToChange.remove("childBirthday_");

//        Get value of text to send for server
            for (int i = 0; i < LIST_COLUMN_CHANGE_POSITION.length ; i++){
                paramsToChange.put(LIST_COLUMN_CHANGE_POSITION[i], String.valueOf(firstSurveyActivity.getDataValue(LIST_ID_CHANGE_POSITION[i],
                        Integer.parseInt(paramsToChange.get(LIST_COLUMN_CHANGE_POSITION[i])),
                        getContext())));
            }
            paramsToChange.put("app", "true");
            return paramsToChange;
        } catch (ParseException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Signup - Finish Register");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is null if onCreateView returned no view; without it there is nothing to attach
        // the key listener to.
        if (getView() == null){
            return;
        }
        // The view must be focusable and hold focus, otherwise its OnKeyListener never receives
        // key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the activity's
                    // fragment back stack; the listener fires for both the down and the up event
                    // of Back.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Returning true consumes every key event that reaches this view, not only Back.
                return true;
            }
        } );
    }
}
