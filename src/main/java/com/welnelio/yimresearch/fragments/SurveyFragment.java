/*
 * Shows the survey list screen. It requests the newest surveys, groups them into public, private,
 * quick and info sections for SurveyListAdapter, and opens a tapped survey as a quick survey or in
 * a web view, unless a notice dialog must come first. A successful list load sets loadedView and
 * chains three more requests: the ads-video countdown, the point summary and the ID card notice.
 * onResume repeats those requests and reloads the list. The four lists and four capped counters
 * are shared by getData, onSaveInstanceState and onCreateView, so a recreated fragment can rebuild
 * the list from its bundle. Stored preference values decide whether the cookie snackbar, the
 * serial-survey snackbar and the rating screen appear.
 */
package com.welnelio.yimresearch.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.adapters.SurveyListAdapter;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.pojo.SurveyInformation;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyFragment extends Fragment {
    /**
     * Each of these four names serves three roles at once: a JSON array key in the newest-survey
     * response, a bundle key for the saved list, and a section key in the maps handed to the
     * adapter. Renaming one changes all three uses.
     */
    private static final String LIST_PUBLIC  = "public";
    private static final String LIST_PRIVATE = "private";
    private static final String LIST_QUICK   = "quick";
    private static final String LIST_INFO    = "info";
    /**
     * These keys name the integer unread counters in the response, and also the saved counter
     * strings, already capped at "9+", in the bundle.
     */
    private static final String NEW_PUBLIC   = "new-public";
    private static final String NEW_PRIVATE  = "new-private";
    private static final String NEW_QUICK    = "new-quick";
    private static final String NEW_INFO     = "new-info";

    /**
     * getData fills these, either from parsed JSON or from the saved fields. Each stays null until
     * one of those paths runs. A network load first replaces all four with empty lists.
     */
    ArrayList<SurveyInformation> lstPublicSurvey;
    ArrayList<SurveyInformation> lstPrivateSurvey;
    ArrayList<SurveyInformation> lstQuickSurvey;
    ArrayList<SurveyInformation> lstInfoSurvey;

    SwipeRefreshLayout refreshLayout;
    RecyclerView mRecyclerView;
    Snackbar snackbar;
    SurveyListAdapter surveyListAdapter;
    /**
     * The activity's support fragment manager, taken in onCreate. The containers replaced through
     * it (fragment_outer, container, snackbar_survey, rating) belong to the activity layout, not
     * to this fragment's view.
     */
    FragmentManager fragmentManager;
    List<String> header;
    /**
     * Rebuilt on every getData call around mRecyclerView and quick_spinner. loading() is called
     * before the request or restore, and loaded() after success, error or restore.
     */
    LoadingSpinner loadingSpinner;
    CircularProgressView spinner;
    TextView alertMessage;
    FrameLayout snackbar_idcard_upload_notice;

    LinearLayout notice_id_card;
    TextView notice_id_card_button;
    TextView notice_id_card_content;
    TextView notice_id_card_message;

    /**
     * Unread counters in the form they are shown: a count above 9 is stored as "9+". They are
     * saved and restored with the lists, so a recreated fragment shows the same counts without a
     * request.
     */
    String strNewPublic;
    String strNewPrivate;
    String strNewQuick;
    String strNewInfo;

    RelativeLayout point_visualize_obj;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Countdown for the ads-video wait. getCheckViewedAdsVideo cancels the previous timer before
     * creating a new one, so only one runs. onStop and onDestroyView cancel it as well.
     */
    CountDownTimer cTimer;

    /**
     * Set on each successful parse from the response's isSerialSurvey flag, but only when the
     * private list is not empty. While it is true, the first private survey is the one used for
     * the serial snackbar.
     */
    boolean isSerialSurvey = false;
    /**
     * Set only when onCreateView receives a saved bundle. While it is true, getData rebuilds the
     * adapter from the restored fields and sends no request. The code shown never resets it, so it
     * stays true for the rest of this instance.
     */
    private boolean fromState = false;
    /**
     * Becomes true only after a successful list response. onResume checks it, so the video, point
     * and ID card requests are repeated only after data has loaded.
     */
    private boolean loadedView = false;

    public static SurveyFragment newInstance() {
        return new SurveyFragment();
    }

    /**
     * Returns false whenever isSerialSurvey is false. Otherwise the snackbar is due once a full
     * day has passed since the stored show time. Example: for a stored time T, a check at T plus
     * 23 hours gives false, and a check at T plus 24 hours or later gives true. With no stored id
     * (0), the time is taken as 0 ms, and one day after the epoch is in the past, so the result is
     * true.
     */
    public static boolean determineToShowSerialSurveySnackbar(boolean isSerialSurvey) {
        if (!isSerialSurvey) {
            return false;
        }
        Date updateAt;
        Long updateAtMs = 0L;
        int currentSerialSurveyId = MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_survey_serial_id", 0);
        // The show-time string is parsed only when an id is stored. getData clears both keys
        // together, writing an empty string and id 0, so Long.valueOf never reaches that empty
        // string here.
        if (currentSerialSurveyId != 0) {
            updateAtMs = Long.valueOf(MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_survey_serial_show_at", "0"));
        }

        updateAt = new Date(updateAtMs);
        Calendar c = Calendar.getInstance();
        c.setTime(updateAt);
        c.add(Calendar.DATE, 1);
        // Calendar.compareTo returns -1, 0 or 1, so 0 or -1 means the deadline is now or already
        // past.
        int result = (c.compareTo(Calendar.getInstance()));
        if (result == 0 || result == -1) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        // The activity's manager is captured before any view exists, because onCreateView and the
        // click and network callbacks all use this field.
        fragmentManager = getActivity().getSupportFragmentManager();

        // Reset number unread surveys
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "numberOfNewSurvey", 0);
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "currentNotiMessage", "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_surveys, container, false);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh calls getData directly without clearing the adapter first. A successful
        // response then replaces all four sections through setData, and an error leaves the old
        // rows in place.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

//        Notice updating ID card
        snackbar_idcard_upload_notice = rootView.findViewById(R.id.snackbar_idcard_upload_notice);
        // Starts hidden. getUserDetails shows this frame and notice_id_card unless the response
        // sets isNoticeUpload to false.
        snackbar_idcard_upload_notice.setVisibility(View.GONE);

        //        alert message
        alertMessage = rootView.findViewById(R.id.alert_message_top);
        // Stays hidden until a list parse finds a survey flagged as no-phone-limited.
        // showNoticeInitialInfo or showNoticeUpdatePhone then fills it and makes it visible.
        alertMessage.setVisibility(View.GONE);

        notice_id_card = rootView.findViewById(R.id.notice_id_card);
        notice_id_card.setVisibility(View.GONE);
        notice_id_card_message = rootView.findViewById(R.id.notice_id_card_message);
        notice_id_card_content = rootView.findViewById(R.id.notice_id_card_content);
        notice_id_card_button = rootView.findViewById(R.id.notice_id_card_button);


        point_visualize_obj = rootView.findViewById(R.id.point_visualize_objs);
        // Becomes visible only when the point request in getCheckUserPointVisualize succeeds. A
        // failed request leaves it hidden.
        point_visualize_obj.setVisibility(View.GONE);

        // loading spinner
        spinner = rootView.findViewById(R.id.quick_spinner);

        // The fields are restored here, before onViewCreated calls setupSurveyList and getData, so
        // that getData takes the restore branch instead of requesting. A list that was saved as
        // null comes back as null.
        if(savedInstanceState != null) {
            fromState = true;
            lstPublicSurvey  = savedInstanceState.getParcelableArrayList(LIST_PUBLIC);
            lstPrivateSurvey = savedInstanceState.getParcelableArrayList(LIST_PRIVATE);
            lstQuickSurvey   = savedInstanceState.getParcelableArrayList(LIST_QUICK);
            lstInfoSurvey    = savedInstanceState.getParcelableArrayList(LIST_INFO);

            strNewPublic     = savedInstanceState.getString(NEW_PUBLIC);
            strNewPrivate    = savedInstanceState.getString(NEW_PRIVATE);
            strNewQuick      = savedInstanceState.getString(NEW_QUICK);
            strNewInfo       = savedInstanceState.getString(NEW_INFO);
        }

        // Show snackbar
        boolean showSnackbar = determineToShowSnackbar();
        // determineToShowSnackbar reads the cookie preferences. When it returns true, a new
        // fragment is placed in the activity's snackbar_survey container each time the view is
        // created.
        if (showSnackbar) {
            Fragment snackbarFragment = MacromillFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.snackbar_survey, snackbarFragment).commit();
        }

        // Clean notifications
        NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0, so opening the list removes it from the
        // status bar.
        notificationManager.cancel(0);


        // Ask for a rating once the user has enough points
        boolean isRating = MyApplication.readFromPreferences(MyApplication.getAppContext(), "isRating", false);
        int currentPoint =  MyApplication.readFromPreferences(MyApplication.getAppContext(), "currentPoint", 0);
        // Example: isRating false with 100 points opens RatingFragment. With 99 points, or with
        // isRating true, nothing opens. The check runs on every onCreateView while these values
        // hold.
        if(isRating == false && currentPoint >= 100) {
            openRatingFragment();
        }



        // Opens the ID card upload page through goToPageWithAuth. getUserDetails makes this button
        // visible only in the expanded notice.
        notice_id_card_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.goToPageWithAuth(getContext(), "https://survey-portal.example/public/user/upload-id-card");
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is built here, after onCreateView has filled the restore fields that getData
        // depends on.
        setupSurveyList(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirebaseAnalytics == null)
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Survey list - Index");

        // These three requests normally start right after a successful list load. Repeating them
        // here refreshes the countdown, the points and the ID card notice when the user returns to
        // this screen.
        if (loadedView) {
            getCheckViewedAdsVideo();
            getCheckUserPointVisualize();
            getUserDetails(false);
        }

        // Clears and resets the adapter, then calls getData. Each resume therefore starts a list
        // request or a restore, and on first display this comes in addition to the call from
        // setupSurveyList.
        clearSurveyListAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lists and counters go into the bundle so onCreateView can rebuild the screen without a
        // request. A list that is still null is stored as null.
        outState.putParcelableArrayList(LIST_PUBLIC, lstPublicSurvey);
        outState.putParcelableArrayList(LIST_PRIVATE, lstPrivateSurvey);
        outState.putParcelableArrayList(LIST_QUICK, lstQuickSurvey);
        outState.putParcelableArrayList(LIST_INFO, lstInfoSurvey);

        outState.putString(NEW_PUBLIC,  strNewPublic);
        outState.putString(NEW_PRIVATE, strNewPrivate);
        outState.putString(NEW_QUICK,   strNewQuick);
        outState.putString(NEW_INFO,    strNewInfo);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The countdown is cancelled here. A new one is built the next time
        // getCheckViewedAdsVideo reports the video as unavailable.
        if(cTimer!=null) {
            cTimer.cancel();
        }
    }

    private void setupSurveyList(View rootView) {

        // Load header
        header = Arrays.asList(getResources().getStringArray(R.array.group_survey_header));

        mRecyclerView = rootView.findViewById(R.id.recycler_survey_list);

        surveyListAdapter = new SurveyListAdapter(this.getActivity());

        mRecyclerView.setAdapter(surveyListAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        //setup event click
        mRecyclerView.addOnItemTouchListener(new OnTouchRecyclerItem(getActivity(), mRecyclerView, new OnTouchRecyclerItem.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (!Connection.isNetworkAvailable()) {
                    if(getContext() != null) {
                        L.t(getContext(), getContext().getResources().getString(R.string.error_no_connection));
                    }
                    return;
                }

                if (surveyListAdapter.mapItems != null) {
                    if (surveyListAdapter.mapItems.indexOfKey(position) >= 0) {
                        Utils.GATracker(mFirebaseAnalytics, "survey", "watch");

                        FragmentTransaction transaction = fragmentManager.beginTransaction()
                                .addToBackStack(null)
                                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right);

                        // mapItems turns the adapter position into an index into the adapter's
                        // data. determineShowingAlertPopupWhenOpenSurvey returns true when it has
                        // shown a dialog instead, and the prepared transaction is then dropped
                        // without being committed.
                        SurveyInformation surveyInfo = surveyListAdapter.data.get(surveyListAdapter.mapItems.get(position));
                        if (determineShowingAlertPopupWhenOpenSurvey(surveyInfo)) {
                            return;
                        }

                        // Quick surveys open DoQuickSurveyFragment with their id. Other surveys
                        // open WebViewFragment, with the survey's relative URL appended to the
                        // portal host and its title. Either way fragment_outer is replaced and a
                        // back-stack entry is added.
                        if(surveyInfo.isQuickSurvey()) {
                            transaction.replace(R.id.fragment_outer, DoQuickSurveyFragment.newInstance(surveyInfo.getSurveyID()));

                        } else {

                            String title = surveyInfo.getSurveyTitle();

                            transaction.replace(R.id.fragment_outer, WebViewFragment.newInstance("https://survey-portal.example" + surveyInfo.getUrl(), title));
                        }
                        transaction.addToBackStack(null);
                        transaction.commit();

                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        //Load data
        getData();
    }

    /**
     * Empties the adapter and resets its state, then reloads through getData. On the network path,
     * success fills all sections again, while an error leaves the adapter empty.
     */
    public void clearSurveyListAdapter() {
        surveyListAdapter.clear();
        surveyListAdapter.reset();

        getData();
    }

    /**
     * Fills the adapter from a request, or from the restored fields when fromState is set. On the
     * network path, a response that arrives after the fragment has lost its context is dropped. On
     * error, only the spinner and the refresh indicator stop, and the fields keep their earlier
     * contents.
     */
    public void getData() {
        loadingSpinner = new LoadingSpinner(mRecyclerView, spinner);
        loadingSpinner.loading();

        if (fromState == false) {
            MyApplication.checkGetRequest(getContext(), "https://survey-portal.example/public/api/survey/newest-survey", new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject result) throws AssertionError {
                            if(getContext() == null) {
                                return;
                            }
                            // The counters stay 0 when the response lacks the keys, because optInt
                            // falls back to 0.
                            int nPublic   = 0;
                            int nPrivate  = 0;
                            int nQuick    = 0;
                            int nUnread   = 0;

                            lstPublicSurvey  = new ArrayList<>();
                            lstPrivateSurvey = new ArrayList<>();
                            lstQuickSurvey   = new ArrayList<>();
                            lstInfoSurvey    = new ArrayList<>();


                            try {
                                // All four getJSONArray calls run before any counter is read or
                                // any list is parsed. If any one array key is missing, control
                                // jumps to the catch with all four lists empty and all counters at
                                // 0, and the adapter then shows empty sections.
                                JSONArray objPublic  = result.getJSONArray(LIST_PUBLIC);
                                JSONArray objPrivate = result.getJSONArray(LIST_PRIVATE);
                                JSONArray objQuick   = result.getJSONArray(LIST_QUICK);
                                JSONArray objInfo    = result.getJSONArray(LIST_INFO);

                                nPublic   = result.optInt(NEW_PUBLIC);
                                nPrivate  = result.optInt(NEW_PRIVATE);
                                nQuick    = result.optInt(NEW_QUICK);
                                nUnread   = result.optInt(NEW_INFO);

                                lstPublicSurvey  = Parser.parseSurvey(objPublic);
                                lstPrivateSurvey = Parser.parseSurvey(objPrivate);
                                lstQuickSurvey   = Parser.parseSurvey(objQuick);
                                lstInfoSurvey    = Parser.parseSurvey(objInfo);

                                // Defaults to true when the flag has never been stored. This picks
                                // which notice a no-phone-limited survey triggers.
                                Boolean isInitialUser = MyApplication.readFromPreferences(getContext(), "isInitialUser", true);

                                // optBoolean gives false when the key is absent, which skips all
                                // serial handling; so does an empty private list.
                                isSerialSurvey = result.optBoolean("isSerialSurvey") && !lstPrivateSurvey.isEmpty();
                                if (isSerialSurvey) {
                                    int currentSerialSurveyId = MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_survey_serial_id", 0);
                                    // When a serial id is stored and differs from the first
                                    // private survey's id, both stored keys are cleared. Because
                                    // id 0 is now stored, determineToShowSerialSurveySnackbar
                                    // returns true later in this same callback.
                                    if (currentSerialSurveyId != 0 && lstPrivateSurvey.get(0).getSurveyID() != currentSerialSurveyId) {
                                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_show_at", "");
                                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "cookie_survey_serial_id", 0);
                                    }
                                }

                                // All sections are scanned together. The hasNoPhoneLimited flag
                                // lets only the first flagged survey call a notice method.
                                // Example: flagged surveys in both public and quick still update
                                // the banner only once per response.
                                List<SurveyInformation> allSurvey = new ArrayList<>();
                                allSurvey.addAll(lstPublicSurvey);
                                allSurvey.addAll(lstPrivateSurvey);
                                allSurvey.addAll(lstQuickSurvey);
                                allSurvey.addAll(lstInfoSurvey);

                                boolean hasNoPhoneLimited = false;
                                for (int i = 0; i< allSurvey.size(); i++) {
                                    SurveyInformation surveyInfo = allSurvey.get(i);
                                    if(surveyInfo.getNoPhoneLimited() && !hasNoPhoneLimited) {
                                        hasNoPhoneLimited = true;
                                        if (isInitialUser ) {
                                            showNoticeInitialInfo();
                                        } else {
                                            showNoticeUpdatePhone();

                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }


                            // LinkedHashMap keeps insertion order, so the sections reach the
                            // adapter as public, private, quick, info, alongside the header
                            // titles.
                            LinkedHashMap<String, ArrayList<SurveyInformation>> items = new LinkedHashMap<>();
                            items.put(LIST_PUBLIC, lstPublicSurvey);
                            items.put(LIST_PRIVATE, lstPrivateSurvey);
                            items.put(LIST_QUICK, lstQuickSurvey);
                            items.put(LIST_INFO, lstInfoSurvey);

                            surveyListAdapter.setHeader(header);
                            surveyListAdapter.setData(items);

                            // Update badge outside
                            Utils.setBadge(MyApplication.getAppContext(), nPublic + nPrivate);

                            // Update number of new
                            strNewPublic  = nPublic > 9? "9+": String.valueOf(nPublic);
                            // The badge uses the raw public and private counts, while the stored
                            // strings cap at 9. Example: 12 public and 3 private set the badge to
                            // 15, and the section counters show "9+" and "3".
                            strNewPrivate = nPrivate > 9? "9+": String.valueOf(nPrivate);
                            strNewQuick   = nQuick > 9? "9+": String.valueOf(nQuick);
                            strNewInfo    = nUnread > 9? "9+": String.valueOf(nUnread);

                            HashMap<String, String> newItem = new HashMap<>();
                            newItem.put(LIST_PUBLIC, strNewPublic);
                            newItem.put(LIST_PRIVATE, strNewPrivate);
                            newItem.put(LIST_QUICK, strNewQuick);
                            newItem.put(LIST_INFO, strNewInfo);

                            surveyListAdapter.setNumberOfNewSurvey(newItem);
                            // commitAllowingStateLoss is used because this callback can arrive
                            // after the activity has saved its state, when a plain commit would
                            // throw IllegalStateException.
                            if (determineToShowSerialSurveySnackbar(isSerialSurvey)) {
                                String curTitle = lstPrivateSurvey.get(0).getSurveyTitle();
                                String curUrl = lstPrivateSurvey.get(0).getUrl();
                                int curId = lstPrivateSurvey.get(0).getSurveyID();
                                fragmentManager.beginTransaction().replace(R.id.snackbar_survey, SerialSurveyFragment.newInstance(curUrl, curTitle, curId)).commitAllowingStateLoss();
                            }

                            // The spinner and the refresh indicator stop only after the adapter
                            // has its data. loadedView then lets onResume repeat the follow-up
                            // requests, which start here for the first time.
                            loadingSpinner.loaded();
                            refreshLayout.setRefreshing(false);
                            loadedView = true;

                            getCheckViewedAdsVideo();
                            getCheckUserPointVisualize();
                            getUserDetails(false);

                        }

                        @Override
                        public void onError(VolleyError error) {
                            // The error path stops both loading indicators and leaves the lists,
                            // counters and adapter as they were.
                            loadingSpinner.loaded();
                            refreshLayout.setRefreshing(false);
                        }
                    }
            );
        } else {
            // Restore path. It builds the same section and counter maps from the saved fields and
            // does not touch preferences, the badge or the follow-up requests. loadedView is not
            // set here, so onResume does not start those requests.
            LinkedHashMap<String, ArrayList<SurveyInformation>> items = new LinkedHashMap<>();
            items.put(LIST_PUBLIC, lstPublicSurvey);
            items.put(LIST_PRIVATE, lstPrivateSurvey);
            items.put(LIST_QUICK, lstQuickSurvey);
            items.put(LIST_INFO, lstInfoSurvey);

            HashMap<String, String> numberOfNewSurvey = new HashMap<>();
            numberOfNewSurvey.put(LIST_PUBLIC, strNewPublic);
            numberOfNewSurvey.put(LIST_PRIVATE, strNewPrivate);
            numberOfNewSurvey.put(LIST_QUICK, strNewQuick);
            numberOfNewSurvey.put(LIST_INFO, strNewInfo);

            surveyListAdapter.setHeader(header);
            surveyListAdapter.setNumberOfNewSurvey(numberOfNewSurvey);
            surveyListAdapter.setData(items);
            loadingSpinner.loaded();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Looks up its views in the activity, not in this fragment's view. The whole body sits in one
     * try, so a view missing from the activity layout ends the method without a crash. The spinner
     * shows and the table stays invisible until the point request answers.
     */
    public void getCheckUserPointVisualize() {
        try {
            if (getActivity() == null) {
                return;
            }

            final CircularProgressView loading_spinner = getActivity().findViewById(R.id.quick_spinner_point_visualize);
            loading_spinner.setVisibility(View.VISIBLE);
            final TableLayout point_visualize_container = getActivity().findViewById(R.id.point_visualize_container);
            point_visualize_container.setVisibility(View.INVISIBLE);

            final TextView point_visualize_username = getActivity().findViewById(R.id.point_visualize_username);
            final TextView point_visualize_current_month_point = getActivity().findViewById(R.id.point_visualize_current_month_point);
            final TextView point_visualize_total_point = getActivity().findViewById(R.id.point_visualize_total_point);
            final CardView point_visualize_exchange_button = getActivity().findViewById(R.id.point_visualize_exchange_button);
            final CardView point_visualize_current_month_point_button = getActivity().findViewById(R.id.point_visualize_current_month_point_button);
            final CardView profileButton = getActivity().findViewById(R.id.point_visualize_profile_button);

            // Pushes PointExchangeFragment onto fragment_outer with a slide animation and a
            // back-stack entry.
            point_visualize_exchange_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentTransaction transaction = fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                            .addToBackStack(null);
                    transaction.replace(R.id.fragment_outer, PointExchangeFragment.newInstance());
                    transaction.commit();
                }
            });

            // Unlike the exchange button, these two buttons move the drawer's checked item and
            // replace the main container without adding a back-stack entry.
            point_visualize_current_month_point_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                    navigationView.setCheckedItem(R.id.drawer_exchange_point);
                    Fragment fragment = PointIndexFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                }
            });

            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                    navigationView.setCheckedItem(R.id.drawer_account);
                    Fragment fragment = ProfileFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
                }
            });

            MyApplication.checkGetUserPoint(getContext(), new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // optString gives an empty string for a missing key, so absent fields
                            // show as empty text.
                            String name = result.optString("UserName");
                            String point = result.optString("Point");
                            String current_month = result.optString("currentMonthPointEarned");

                            point_visualize_username.setText(name);
                            point_visualize_total_point.setText(point);
                            point_visualize_current_month_point.setText(current_month);

                            // Each button's measured height is halved by integer division, and the
                            // larger half becomes the radius. Example: heights 90 and 80 give 45
                            // and 40, so the radius is 45. The padding is then round(45/3) = 15
                            // horizontally and round(45/5) = 9 vertically.
                            float corner_radius = Math.max(
                                    point_visualize_current_month_point_button.getMeasuredHeight() / 2,
                                    point_visualize_exchange_button.getMeasuredHeight() / 2);

                        // A radius of zero means neither button had been measured yet. Both then
                        // keep their layout styling.
                        if (corner_radius != 0) {
                            point_visualize_current_month_point_button.setRadius(corner_radius);
                            point_visualize_exchange_button.setRadius(corner_radius);

                            point_visualize_current_month_point_button.setContentPadding(
                                    Math.round(corner_radius / 3),
                                    Math.round(corner_radius / 5),
                                    Math.round(corner_radius / 3),
                                    Math.round(corner_radius / 5));

                            point_visualize_exchange_button.setContentPadding(
                                    Math.round(corner_radius / 3),
                                    Math.round(corner_radius / 5),
                                    Math.round(corner_radius / 3),
                                    Math.round(corner_radius / 5));
                        }

                        // Only a successful response shows the table and the whole point block.
                        loading_spinner.setVisibility(View.GONE);
                        point_visualize_container.setVisibility(View.VISIBLE);
                        point_visualize_obj.setVisibility(View.VISIBLE);
                    }

                        @Override
                        public void onError(VolleyError error) {
                            // On error the spinner hides, but the table stays invisible and
                            // point_visualize_obj keeps its earlier visibility.
                            loading_spinner.setVisibility(View.GONE);
                        }
                    }
            );
        } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Renders the ID card notice in one of two forms. Collapsed (isOpen false) shows the short
     * text with no button and no message. Expanded shows the full text, the button, and the
     * message if there is one. Each tap on the content calls this method again with the flag
     * flipped, so every toggle sends a fresh request before the view changes.
     */
    private void getUserDetails(Boolean isOpen) {
        MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The notice views belong to this fragment, so a response that arrives
                        // after it is detached is dropped.
                        if (!isAdded()) return;
                        JSONObject idCardResult = null;
                        boolean isNoticeUpload = true;
                        String status = "-1";
                        String message = "";
                        String fullAnnounce = "";
                        String shortAnnounce = "";
                        String actionButton = "";
                        try {
                            // getJSONObject throws when idCardStatus is absent, and the catch then
                            // leaves every notice view unchanged. An empty object keeps the
                            // defaults, so the notice is shown with empty texts. In a non-empty
                            // object, any of the six keys missing also ends in the catch.
                            idCardResult = result.getJSONObject("idCardStatus");
                            if (idCardResult == null || idCardResult.length() <= 0) {
                                isNoticeUpload = true;
                            } else {
                                isNoticeUpload = idCardResult.getBoolean("isNoticeUpload");
                                message = idCardResult.getString("message");
                                status = idCardResult.getString("status");
                                fullAnnounce = idCardResult.getString("fullAnnouce");
                                shortAnnounce = idCardResult.getString("shortAnnouce");
                                actionButton = idCardResult.getString("actionButton");
                            }


                            notice_id_card_message.setVisibility(View.GONE);
                            notice_id_card_content.setText(isOpen == false ? shortAnnounce : fullAnnounce);
                            notice_id_card_button.setText(actionButton);
                            notice_id_card_button.setVisibility(isOpen == false ? View.GONE : View.VISIBLE);

                            // Toggle between short and full announcement
                            notice_id_card_content.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getUserDetails(isOpen == false);
                                }
                            });

                            // The message row appears only in expanded form. A status of "2" gives
                            // red text, and any other status gives orange.
                            if (message.isEmpty() == false && message != "") {
                                notice_id_card_message.setVisibility(isOpen == false ? View.GONE : View.VISIBLE);
                                notice_id_card_message.setText(message);
                                boolean isWarning = status.equals("2") == false;
                                notice_id_card_message.setTextColor(isWarning == false ? Utils.getColor(getContext(), R.color.color_red) : Utils.getColor(getContext(), R.color.color_orange));
                            }



                            // Only an explicit false hides both the snackbar frame and the notice.
                            // An empty idCardStatus counts as true.
                            if (isNoticeUpload == false) {
                                snackbar_idcard_upload_notice.setVisibility(View.GONE);
                                notice_id_card.setVisibility(View.GONE);
                            } else {
                                snackbar_idcard_upload_notice.setVisibility(View.VISIBLE);
                                notice_id_card.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                }
        );
    }

    /**
     * Asks for the ads-video status and updates the btn_ads_video button, the percent bar and the
     * status text, all looked up in the activity. When the video is not yet available, a countdown
     * takes over and calls this method again when it ends, which forms a polling loop that lasts
     * while the fragment keeps its timer.
     */
    public void getCheckViewedAdsVideo() {
        try {
            Context context = getContext();
            if (getActivity() == null) {
                return;
            }
            MyApplication.checkAvailableVideoStatic(context
                , new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // error starts at 1, so a response without an "error" key, or with an
                        // unreadable one, changes nothing. Only error 0 goes on to the video
                        // state.
                        int error = 1;
                        JSONObject data = null;
                        if (Utils.contains(result, "error")) {
                            try {
                                error = result.getInt("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        if (error == 0) {
                            if (Utils.contains(result, "data")) {
                                try {
                                    data = result.getJSONObject("data");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }

                            try {
                                final ProgressBar ads_video_status_percent_bar = getActivity().findViewById(R.id.ads_video_status_percent_bar);
                                final TextView ads_video_status_percent_status = getActivity().findViewById(R.id.ads_video_status_percent_status);
                                final CardView videoButton = getActivity().findViewById(R.id.btn_ads_video);
                                // The button is disabled first and enabled again only when
                                // availableToWatch is true. If the button view is missing, every
                                // update in this block is skipped.
                                if (Utils.contains(data, "availableToWatch") && videoButton != null) {
                                    try {
                                        final boolean availableToWatch = data.getBoolean("availableToWatch");
                                        videoButton.setEnabled(false);
                                        videoButton.setClickable(false);

                                        // percent stays 100 in the available case, so the bar
                                        // shows full next to the ready text.
                                        int percent = 100;
                                        if(availableToWatch) {
                                            videoButton.setEnabled(true);
                                            videoButton.setClickable(true);

                                            ads_video_status_percent_status.setText(getString(R.string.title_readyToPlayVideo));

                                        } else {
                                            // In the waiting case the response supplies the
                                            // current percent, the total used as the progress
                                            // divisor, and the remaining milliseconds. A missing
                                            // key throws JSONException before any timer is created
                                            // or the bar is changed.
                                            percent = data.getInt("percent");

                                            final int rangeTimeTotal       = data.getInt("rangeTimeTotal");
                                            final int remainingTimeMillis = data.getInt("remaining");
                                            final String remainingTimeText  = getString(R.string.title_timeRemaining);

                                            // The formatter runs in UTC, so a remaining duration
                                            // wrapped in a Date prints as plain hours, minutes and
                                            // seconds. Example: 3,725,000 ms formats as 01:02:05.
                                            final DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                                            // Cancelling first keeps a single countdown when this
                                            // method runs again, as it does from onResume and from
                                            // onFinish.
                                            if (cTimer != null) {
                                                cTimer.cancel();
                                            }
                                            cTimer = new CountDownTimer(remainingTimeMillis, 1000) {
                                                @Override
                                                public void onTick(long millis) {
                                                    try {
                                                        if (getActivity() == null) {
                                                          return;
                                                        }
                                                        // Each tick shows the remaining time and moves the
                                                        // bar. A tick after the fragment has left its
                                                        // activity does nothing.
                                                        Date dateTime = new Date(millis);
                                                        String timeRemainingPopup = remainingTimeText + " " + sdf.format(dateTime);
                                                        ads_video_status_percent_status.setText(timeRemainingPopup);

                                                        // Update percentage bar
                                                        int percentWatched = 100 - Math.round((millis * 100) / rangeTimeTotal);
                                                        // millis is a long, so the multiplication is done in
                                                        // long arithmetic, and the integer division happens
                                                        // before rounding. Example: rangeTimeTotal 600000
                                                        // and millis 150000 give 15000000 / 600000 = 25, so
                                                        // the bar shows 75. A rangeTimeTotal of 0 throws
                                                        // ArithmeticException, which the catch turns into a
                                                        // cancelled timer.
                                                        ads_video_status_percent_bar.setProgress(percentWatched);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                        cancel();
                                                    }
                                                }

                                                @Override
                                                public void onFinish() {
                                                    // When the countdown ends, the status is fetched
                                                    // again. If the video is still unavailable, a new
                                                    // timer replaces this one; otherwise the button is
                                                    // enabled.
                                                    cancel();

                                                    // Load to check video status again
                                                    getCheckViewedAdsVideo();
                                                }
                                            };
                                            cTimer.start();
                                        }

                                        // The server's percent is written right after start().
                                        // Later ticks overwrite it with the locally computed
                                        // value.
                                        ads_video_status_percent_bar.setProgress(percent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.d("Tag", e.toString());
                            }
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the top alert into an orange banner with white text. Tapping it pushes
     * ReviewChangeInformation onto fragment_outer with a back-stack entry.
     */
    private void showNoticeUpdatePhone() {
        String notice = getString(R.string.message_survey_no_phone_limited);
        alertMessage.setVisibility(View.VISIBLE);
        alertMessage.setText(notice);
        alertMessage.setTextColor(getResources().getColor(R.color.color_white));
        alertMessage.setBackgroundColor(getResources().getColor(R.color.color_orange));
        alertMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .addToBackStack(null);
                transaction.replace(R.id.fragment_outer, new ReviewChangeInformation());
                transaction.commit();
            }
        });
    }

    /**
     * Same banner style, but tapping it starts FirstSurveyActivity and finishes the current
     * activity, which ends this fragment with it.
     */
    private void showNoticeInitialInfo() {
        String notice = getString(R.string.message_survey_initial_limited);
        alertMessage.setVisibility(View.VISIBLE);
        alertMessage.setText(notice);
        alertMessage.setTextColor(getResources().getColor(R.color.color_white));
        alertMessage.setBackgroundColor(getResources().getColor(R.color.color_orange));
        alertMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), FirstSurveyActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Returns true when it has shown a dialog, and the tap handler then does not open the survey.
     * A survey that is neither no-phone-limited nor phone-required opens directly unless it needs
     * an ID card. Every other survey gets a dialog: initial users are led to FirstSurveyActivity,
     * and other users to ReviewChangeInformation.
     */
    public boolean determineShowingAlertPopupWhenOpenSurvey(SurveyInformation surveyInfo) {
        Boolean isInitialUser = MyApplication.readFromPreferences(getContext(), "isInitialUser", true);
        boolean isInitialInfo = surveyInfo.getNoPhoneLimited();

        String phoneNumberNotice = "";
        if (!isInitialInfo && !surveyInfo.getPhoneRequired()) {
            if (surveyInfo.getIdCardRequired()) {
                try {
                    String content = "";
                    String positiveText = "";
                    JSONObject idCardResult = surveyInfo.getIdCardRequiredData();
                    // With no ID card data, or an empty object, the dialog still appears, with
                    // empty content and empty positive text.
                    if (idCardResult != null && idCardResult.length() > 0) {
                        // Every field must be present, otherwise no popup is shown
                        idCardResult.getBoolean("isNoticeUpload");
                        idCardResult.getString("message");
                        idCardResult.getString("status");
                        content = idCardResult.getString("fullAnnouce");
                        idCardResult.getString("shortAnnouce");
                        positiveText = idCardResult.getString("actionButton");
                    }

                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.message_notices_title)
                            .iconRes(R.mipmap.ic_launcher)
                            .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                            .content(content)
                            .positiveText(positiveText)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    MyApplication.goToPageWithAuth(getActivity(), "https://survey-portal.example/public/user/upload-id-card");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .negativeText(R.string.title_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction action) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .show();

                    // true stops the survey from opening. A JSONException instead returns false,
                    // so the survey opens without any dialog.
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
            }
            // The survey has no ID card requirement, so nothing blocks it.
            return false;
        } else if (isInitialUser ) {
            phoneNumberNotice = getString(R.string.message_survey_initial_limited_alert);
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.message_notices_title)
                    .iconRes(R.mipmap.ic_launcher)
                    .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                    .content(phoneNumberNotice)
                    .positiveText(R.string.title_update)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            Intent intent = new Intent(getContext(), FirstSurveyActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.title_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            dialog.dismiss();
                        }
                    }).show();

            return true;
        } else {
            phoneNumberNotice = getString(R.string.message_survey_no_phone_limited_alert);
            // The target fragment is created before the dialog. The positive button pushes it onto
            // fragment_outer with a back-stack entry.
            final Fragment forwardFragment = new ReviewChangeInformation();
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.message_notices_title)
                    .iconRes(R.mipmap.ic_launcher)
                    .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                    .content(phoneNumberNotice)
                    .positiveText(R.string.title_update)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            final FragmentTransaction transaction = fragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                    .addToBackStack(null);
                            transaction.replace(R.id.fragment_outer, forwardFragment);
                            transaction.commit();
                            dialog.dismiss();
                        }
                    })
                    .negativeText(R.string.title_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            dialog.dismiss();
                        }
                    }).show();

            return true;
        }
    }

    /**
     * Spaces the cookie snackbar out by how many times it has been shown before. A count of 0
     * shows it right away, counts 1 to 4 wait 7, 14, 28 or 180 days after the last update, and any
     * larger count hides it for good.
     */
    private boolean determineToShowSnackbar() {
        // Do not show once the cookie status is set
        if (MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_status", false)) {
            return false;
        }

        int times = MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_times", 0);

        Date lastUpdated;
        // cookie_updated_at holds epoch milliseconds as a string. The default "0" puts the last
        // update at the epoch, so every wait has already passed.
        Long lastUpdatedMs = Long.valueOf(MyApplication.readFromPreferences(MyApplication.getAppContext(), "cookie_updated_at", "0"));

        lastUpdated = new Date(lastUpdatedMs);
        Calendar c = Calendar.getInstance();
        c.setTime(lastUpdated);

        // Apply day increases base on retries
        switch (times) {
            case 0:
                // Reset, always enable
                return true;
            case 1:
                c.add(Calendar.DATE, 7);
                break;
            case 2:
                c.add(Calendar.DATE, 14);
                break;
            case 3:
                c.add(Calendar.DATE, 28);
                break;
            case 4:
                c.add(Calendar.DATE, 180);
                break;
            // Any count above 4, or a negative count, returns false, so the snackbar does not
            // appear again.
            default:
                return false;
        }

        // Example: times 2 with the last update on day D shows the snackbar from D plus 14 days
        // onward.
        int result = (c.compareTo(Calendar.getInstance()));
        if (result == 0 || result == -1) {
            return true;
        }

        return false;
    }



    /**
     * Runs from onCreateView. A commit after the activity has saved its state throws
     * IllegalStateException, which is swallowed here, so the rating screen is simply skipped in
     * that case.
     */
    public void openRatingFragment() {
        Fragment fragment = RatingFragment.newInstance();
        try {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.zoom_enter, R.anim.zoom_exit)
                    .addToBackStack(null)
                    .replace(R.id.rating, fragment).commit();
        } catch (IllegalStateException ise) {
            // Ignored
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer's ticks write to views found in the activity. Cancelling here, as well as in
        // onStop, stops them once this fragment's view is gone.
        if(cTimer!=null) {
            cTimer.cancel();
        }
    }
}
