/*
 * Shows a full-screen popup whose image comes from the "image" argument. Tapping the image asks
 * the server about the daily login bonus, stores a date and a confirm flag in preferences, and
 * opens the private survey list. Tapping the body layout removes the popup. The close and
 * don't-show-again buttons start hidden; when clicked, each removes the popup, and the latter also
 * stores a time seven days ahead. close() removes the fragment while allowing state loss and
 * returns early when no activity is attached.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.SurveyListAdapter;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoadImage;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginBonusPopupFragment extends Fragment
{
    ImageView           popupBackground;
    RelativeLayout      bodyLayout;
    ImageButton         close;
    TextView            dontShowAgain;

    public static LoginBonusPopupFragment newInstance() {
        return new LoginBonusPopupFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_custom_popup, container, false);

        popupBackground = view.findViewById(R.id.popupBackground);
        bodyLayout    = view.findViewById(R.id.bodyLayout);
        close         = view.findViewById(R.id.close);
        dontShowAgain = view.findViewById(R.id.dont_show_again);

        // Arguments must be set before the view is created; with no bundle, the getString calls
        // below would throw a NullPointerException.
        Bundle args          = getArguments();
        String backgroundUrl = args.getString("image");
        String name          = args.getString("name");
        String link          = args.getString("link");

        LoadImage.load(backgroundUrl, popupBackground, R.drawable.no_image);

        bodyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Uses plain commit, so this tap must happen before the activity saves its state.
                getActivity().getSupportFragmentManager().beginTransaction().remove(LoginBonusPopupFragment.this).commit();
            }
        });

        popupBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local date in yyyy-MM-dd form, used only as the fallback value when the server
                // omits its own date.
                String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                Requestor.post("https://survey-app.example/public/api/user/check-daily-login-bonus", null, getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Preferences are written and the popup closed only when the response has
                        // an "error" key. A response without it leaves the popup in place.
                        if (Utils.contains(response, "error")) {
                            String latestDailyLoginPointDateByServer = todayDate;
                            try {
                                // If the key is missing, getString throws, and the stored date
                                // stays today's local date.
                                latestDailyLoginPointDateByServer = response.getString("latestDailyLoginPointDate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // save date
                            MyApplication.saveToPreferences(MyApplication.getAppContext(), "latestDailyLoginPointDate", latestDailyLoginPointDateByServer);
                            MyApplication.saveToPreferences(MyApplication.getAppContext(), "loginBonusShowConfirm", false);
                            close();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        close();
                    }
                });
                // This is not inside the callback, so the confirm flag is cleared and the survey
                // list opened on every image tap, whatever the server answers.
                MyApplication.saveToPreferences(MyApplication.getAppContext(), "loginBonusShowConfirm", false);
                // The second entry of group_survey_header is passed as the list's header text.
                SurveyListAdapter.startSurveyList(MyApplication.getAppContext(), "private", getResources().getStringArray(R.array.group_survey_header)[1]);

            }
        });

        close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                close();
                getActivity().getSupportFragmentManager().beginTransaction().remove(LoginBonusPopupFragment.this).commit();
            }
        });

        dontShowAgain.setVisibility(View.GONE);
        dontShowAgain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(LoginBonusPopupFragment.this).commit();
                dontShowAgain();
            }
        });
        return view;
    }


    private void close() {
        Date currentDateTime = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDateTime);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // getActivity is null once the fragment is detached, for example when a response arrives
        // after the screen is gone; nothing is removed then.
        if (getActivity() == null) {
            // when activity has been destroyed,
            return;
        }

        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, which can happen when this is called from a network callback.
        getActivity().getSupportFragmentManager().beginTransaction().remove(LoginBonusPopupFragment.this).commitAllowingStateLoss();

    }

    private void dontShowAgain() {
        // hide the popup for the next 7 days
        Date currentDateTime = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDateTime);
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        // Stores epoch milliseconds as a string. Example: a tap at T ms stores about T +
        // 604,800,000, seven calendar days ahead in local time, so a daylight-saving change can
        // shift it by an hour.
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "popup_show_at", String.valueOf(calendar.getTimeInMillis()));
    }

}
