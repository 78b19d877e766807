/*
 * Shows one list of surveys (public, private, quick or info) loaded from the server, and opens a
 * tapped survey in a fragment that replaces the fragment_outer container and goes on the back
 * stack. onCreate picks the survey type from the intent extras or from a deep link; setupSurvey
 * then wires the RecyclerView and either reuses a saved list or calls getData. getData fills the
 * shared lstSurveys field, which both the adapter and the tap handler read, and may raise an
 * orange banner when a survey is phone-limited. Before a survey opens,
 * determineShowingAlertPopupWhenOpenSurvey may show a blocking dialog instead. Back and Up pop a
 * stacked fragment and reload the list, or go to the home page when nothing is stacked.
 */
package com.welnelio.yimresearch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.facebook.appevents.AppEventsLogger;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.PubPriSurveyAdapter;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.BasicInfoFragment;
import com.welnelio.yimresearch.fragments.DoQuickSurveyFragment;
import com.welnelio.yimresearch.fragments.InviteIndexFragment;
import com.welnelio.yimresearch.fragments.QSAnswerFragment;
import com.welnelio.yimresearch.fragments.ReviewChangeInformation;
import com.welnelio.yimresearch.fragments.WebViewFragment;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.pojo.SurveyInformation;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity that QSAnswerFragment reports to through the OnAnsweredQSurvey callback; it also
 * owns the list state that all the fragment transactions below sit on top of.
 */
public class PubPriSurveyActivity extends AppCompatActivity implements QSAnswerFragment.OnAnsweredQSurvey {
    RecyclerView                    mRecyclerView;
    FragmentManager                 fragmentManager;
    /**
     * Selects both the endpoint in getData and the default title. It stays "private" unless the
     * surveyType extra, the info deep link or openDoSurvey changes it, and it is the type that
     * refresh, Back and Up reload.
     */
    String                          surveyType  = "private";
    LoadingSpinner                  loadingSpinner;
    CircularProgressView            spinner;
    LinearLayout                    noSurveyView;
    TextView                        alertMessage, updateNotice, inviteNotice;
    SwipeRefreshLayout              refreshLayout;

    /**
     * Bundle key under which lstSurveys is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String            PUB_PRI_SURVEY = "pub_pri_survey";
    /**
     * Replaced on each successful getData and handed to the adapter; the tap handler indexes this
     * same list by adapter position, so rows and taps stay aligned only while both use the one
     * list.
     */
    ArrayList<SurveyInformation>    lstSurveys = new ArrayList<>();
    private PubPriSurveyAdapter     pubPriSurveyAdapter;
    /**
     * Last deep link payload, passed either to a WebViewFragment or to openDoSurvey.
     */
    private String                  deepLinksData;
    private boolean isHandlerDeepLinks = false, isRedirect = false;
    String actionBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pub_pri_survey);

        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // status bar is not translucent, which is why both flag changes come before the color is
        // set.
        Window window = getWindow();
        // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(Utils.getColor(PubPriSurveyActivity.this, R.color.colorPrimaryDark));
        alertMessage = findViewById(R.id.alert_message);
        // The banner stays hidden until getData finds a phone-limited survey.
        alertMessage.setVisibility(View.GONE);
        updateNotice = findViewById(R.id.update_notice);
        inviteNotice = findViewById(R.id.invite_notice);
        spinner = findViewById(R.id.quick_spinner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar just above makes the toolbar the support action bar, so
        // getSupportActionBar returns it here.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //get Swipe refresh
        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        //check saved state
        if (savedInstanceState != null) {
            //get list surveys from saved instance
            lstSurveys = savedInstanceState.getParcelableArrayList(PUB_PRI_SURVEY);
        }

        // get Intent
        Intent intent = getIntent();

        // Check was opened by Deeplinks ?
        isHandlerDeepLinks = getIntent().getBooleanExtra("isHandlerDeepLinks", false);
        // Both flags are read before the update check below, but only isHandlerDeepLinks changes
        // the flow of onCreate.
        isRedirect = getIntent().getBooleanExtra("isRedirect", false);

        // Check user was requiring update info ?
        if (Utils.isRequireUpdateInfo()) {
            // Hands the original intent to the home page and returns before any list setup or
            // listener wiring; none of the code below runs in that case.
            Utils.startHomePage(PubPriSurveyActivity.this, getIntent());
            return;
        }
        // Check handler deep links
        if (isHandlerDeepLinks) {
            // On a deep link, handlerDeepLinks sets the title and survey type itself, so the
            // surveyType extra is not read.
            handlerDeepLinks(getIntent());
        } else {
            if (intent.getStringExtra("surveyType") != null && !intent.getStringExtra("surveyType").isEmpty()) {
                // Only a non-empty extra replaces the "private" default.
                surveyType = intent.getStringExtra("surveyType");
            }
        }
        // An explicit title extra wins. Otherwise the title comes from the group_survey_header
        // array by type, index 0 to 3 for public, private, quick and info; for example type
        // "quick" with no title extra takes element 2. A type outside the four leaves
        // actionBarTitle as read from the extra, null or empty.
        if ((actionBarTitle = intent.getStringExtra("title")) == null || actionBarTitle.isEmpty()) {
            switch (surveyType) {
                case "public":
                    actionBarTitle = getResources().getStringArray(R.array.group_survey_header)[0];
                    break;
                case "private":
                    actionBarTitle = getResources().getStringArray(R.array.group_survey_header)[1];
                    break;
                case "quick":
                    actionBarTitle = getResources().getStringArray(R.array.group_survey_header)[2];
                    break;
                case "info":
                    actionBarTitle = getResources().getStringArray(R.array.group_survey_header)[3];
                    break;
            }
        }

        // A deep link has set up its own screen; the listeners below are attached in both cases.
        if (!isHandlerDeepLinks) {
            // The list is set up only here or inside the deep link handling, and after lstSurveys
            // was restored above, so a restored list is shown without a request.
            setTitle(actionBarTitle);
            setupSurvey(surveyType);
        }

        //Refresh action
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads surveyType when the refresh fires, so a type set later by a deep link or
                // openDoSurvey is the one reloaded.
                getData(surveyType);
            }
        });
        updateNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the basic info form over the list; because it is on the back stack, Back
                // pops it and onBackPressed then reloads the list.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .addToBackStack(null);
                ft.replace(R.id.fragment_outer, new BasicInfoFragment());
                ft.commit();
            }
        });

        inviteNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .addToBackStack(null);
                // Same transaction pattern as the update notice, opening the invite screen over
                // the list.
                ft.replace(R.id.fragment_outer, new InviteIndexFragment());
                ft.commit();

            }
        });
    }

    /**
     * Dispatches on the handlerType extra by exact string equality against the four pattern texts
     * below, so the extra must carry that pattern text itself rather than a matched path; any
     * other value, or a missing one, does nothing.
     */
    private void handlerDeepLinks(Intent intent) {
        String handlerType = intent.getStringExtra("handlerType");
        if (handlerType == null) {
            handlerType = "";
        }
        // Blanks the extra on the same intent, so handling this intent again falls through to the
        // default branch and does not reopen the link.
        intent.putExtra("handlerType", "");
        // Set on the shared Utils.deepLinkIntent, not on the intent being handled here.
        Utils.deepLinkIntent.putExtra("alreadyOpenDeepLink", true);

        switch (handlerType) {
            // The first two cases load the private list under the page and leave surveyType at its
            // "private" default, so Back and refresh reload private surveys.
            case "\\/public\\/survey\\/accept-rental-survey-[a-zA-Z,-]*\\/code\\/\\w+":
                // Set deep link data
                deepLinksData = intent.getStringExtra("deepLinksData");
                // Set title
                setTitle(getString(R.string.title_private));
                // Set survey fragment
                setupSurvey("private");
                // The web view receives only the link data, with no title, unlike
                // setupWebViewFragment.
                WebViewFragment partnerFragment = WebViewFragment.newInstance(deepLinksData);

                // replace webview fragment
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                // Put on the back stack so Back returns to the list and reloads it.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .replace(R.id.fragment_outer, partnerFragment)
                        .addToBackStack(null)
                        .commit();
                break;
            case "\\/public\\/survey\\/accept-rental-survey\\/code\\/\\w+":
                // Set deep link data
                deepLinksData = intent.getStringExtra("deepLinksData");
                // Set title
                setTitle(getString(R.string.title_private));
                // Set survey fragment
                setupSurvey("private");
                WebViewFragment privateFragment = WebViewFragment.newInstance(deepLinksData);
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .replace(R.id.fragment_outer, privateFragment)
                        .addToBackStack(null)
                        .commit();

                break;
            // Unlike the two private cases, this one also sets surveyType, so later refreshes and
            // Back reloads fetch the info list.
            case "\\/public\\/survey\\/accept-rental-profiling-surveyon\\/\\w+":
                // Set deep link data
                deepLinksData = intent.getStringExtra("deepLinksData");
                // Set title
                setTitle(getString(R.string.title_infoSurvey));
                // Set survey fragment
                surveyType = "info";
                setupSurvey("info");
                WebViewFragment infoFragment = WebViewFragment.newInstance(deepLinksData);
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .replace(R.id.fragment_outer, infoFragment)
                        .addToBackStack(null)
                        .commit();

                break;
            // The screen type depends on the survey's public flag, so openDoSurvey fetches it and
            // sets the title, list and page in its callback; until then no list is set up.
            case "\\/public\\/survey\\/dosurvey\\/sid\\/\\w+":
                deepLinksData = intent.getStringExtra("deepLinksData");
                openDoSurvey(deepLinksData);
                break;
            default:
                break;
        }
    }

    private void handlerRedirect(Intent intent) {
        surveyType = intent.getStringExtra("handlerType");
    }

    @Override
    public void onBackPressed() {
        // With a fragment stacked, pops it and then reloads the current type from the server; with
        // nothing stacked, goes to the home page instead of the default finish.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            getData(surveyType);
        } else {
            Utils.startHomePage(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            getData(surveyType);
            return true;
        } else {
            Utils.startHomePage(PubPriSurveyActivity.this);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // The title is applied only when onCreate or openDoSurvey resolved one.
        if (actionBarTitle != null) {
            if (getActionBar() != null) {
                getActionBar().setTitle(actionBarTitle);
                getActionBar().setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save instance
        outState.putParcelableArrayList(PUB_PRI_SURVEY, lstSurveys);
    }

    /**
     * Binds a new adapter and tap handler to the RecyclerView. The parameter shadows the
     * surveyType field and is used only when the list has to be fetched.
     */
    private void setupSurvey(String surveyType) {
        //Recycler view
        mRecyclerView = findViewById(R.id.recycler_pub_pri_survey);
        noSurveyView = findViewById(R.id.no_survey_notice);
        // Starts with the list shown and the empty notice hidden; getData swaps them when the
        // result is empty.
        mRecyclerView.setVisibility(View.VISIBLE);
        noSurveyView.setVisibility(View.GONE);
        pubPriSurveyAdapter = new PubPriSurveyAdapter(this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(pubPriSurveyAdapter);
        mRecyclerView.addOnItemTouchListener(new OnTouchRecyclerItem(getApplicationContext(), mRecyclerView, new OnTouchRecyclerItem.ClickListener() {
            @Override
            public void onClick(final View view, final int position) {
                // Taps are ignored while the list is empty or the entry is null. When
                // determineShowingAlertPopupWhenOpenSurvey shows a dialog it returns true and the
                // survey stays closed; only on false does the survey fragment open.
                if (lstSurveys != null && lstSurveys.size() > 0 && lstSurveys.get(position) != null) {
                    final SurveyInformation surveyInformation = lstSurveys.get(position);
                    if (!determineShowingAlertPopupWhenOpenSurvey(surveyInformation)) {
                        setupWebViewFragment(position);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Reuse the surveys list if it is already filled, otherwise load it from the server.
        if (lstSurveys == null || lstSurveys.size() == 0) {
            getData(surveyType);
        } else {
            // A restored list skips the request and stops any running refresh indicator.
            pubPriSurveyAdapter.setData(lstSurveys);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Chooses the endpoint for sType, or for the field when sType is null; for example "info"
     * selects the info-survey endpoint. A type outside the four leaves link null and it is passed
     * on unchanged. The spinner covers the RecyclerView until the callback answers.
     */
    public void getData(String sType) {
        String link = null;
        if (sType == null) {
            sType = surveyType;
        }
        switch (sType) {
            case "public":
                link = "https://survey-portal.example/public/api/public-survey";
                break;
            case "private":
                link = "https://survey-portal.example/public/api/private-survey";
                break;
            case "info":
                link = "https://survey-portal.example/public/api/survey/info-survey";
                break;
            case "quick":
                link = "https://survey-portal.example/public/api/quick-survey";
                break;

        }
        // A new LoadingSpinner on each call; loaded() runs on the success path and on error, so it
        // is cleared whether the request succeeds or fails.
        loadingSpinner = new LoadingSpinner(mRecyclerView, spinner);
        loadingSpinner.loading();
        MyApplication.checkGetRequest(getBaseContext(), link, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) throws AssertionError {
                try {
                    JSONArray surveys = result.getJSONArray("data");
                    // Replaces lstSurveys before handing it to the adapter, keeping tap positions
                    // aligned with the displayed rows.
                    lstSurveys = Parser.parseSurvey(surveys);
                    pubPriSurveyAdapter.setData(lstSurveys);
                    // Defaults to true when the preference is absent, so a user with no stored
                    // value is treated as initial.
                    Boolean isInitialUser = MyApplication.readFromPreferences(PubPriSurveyActivity.this.getBaseContext(), "isInitialUser", true);
                    boolean isShowedNoticeUpdatePhone = false;
                    // The flag limits the banner to one call per load however many surveys are
                    // phone-limited. For example three limited surveys with isInitialUser false
                    // give a single showNoticeUpdatePhone call; with isInitialUser true, a single
                    // showNoticeInitialInfo call.
                    for (int i = 0; i < lstSurveys.size(); i++) {
                        if (lstSurveys.get(i).getNoPhoneLimited()) {
                            if (!isShowedNoticeUpdatePhone) {
                                if (isInitialUser) {
                                    showNoticeInitialInfo();
                                } else {
                                    showNoticeUpdatePhone();
                                }
                                isShowedNoticeUpdatePhone = true;
                            }
                        }
                    }

                    // Swaps the list for the no-survey notice when the server returns an empty
                    // array.
                    if (lstSurveys.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        noSurveyView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        noSurveyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // When the data array is missing or cannot be parsed, lstSurveys keeps its
                    // previous rows; the spinner and refresh indicator are still cleared below.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                loadingSpinner.loaded();
                refreshLayout.setRefreshing(false);

            }

            @Override
            public void onError(VolleyError result) {
                // A failed request only clears the indicators; the list keeps its previous rows
                // and no message is shown.
                loadingSpinner.loaded();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void OnAnsweredQuickSurvey() {

    }

    /**
     * Banner for users who are not initial; tapping it opens ReviewChangeInformation on the back
     * stack. Each call replaces any earlier click listener on the banner.
     */
    private void showNoticeUpdatePhone() {

        String message = getString(R.string.message_survey_no_phone_limited);
        alertMessage.setVisibility(View.VISIBLE);
        alertMessage.setText(message);
        alertMessage.setTextColor(getResources().getColor(R.color.color_white));
        alertMessage.setBackgroundColor(getResources().getColor(R.color.color_orange));
        alertMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .addToBackStack(null);
                ft.replace(R.id.fragment_outer, new ReviewChangeInformation());
                ft.commit();
            }
        });
    }

    /**
     * Banner for initial users: tapping starts FirstSurveyActivity and finishes this activity, so
     * returning from there does not come back to this list.
     */
    private void showNoticeInitialInfo() {
        String message = getString(R.string.message_survey_initial_limited);
        alertMessage.setVisibility(View.VISIBLE);
        alertMessage.setText(message);
        alertMessage.setTextColor(getResources().getColor(R.color.color_white));
        alertMessage.setBackgroundColor(getResources().getColor(R.color.color_orange));
        alertMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PubPriSurveyActivity.this.getBaseContext(), FirstSurveyActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    /**
     * Returns true when it has shown a dialog in place of opening the survey, and false when the
     * caller may open it. Phone checks come first: a survey that is phone-limited or needs a phone
     * gets either the initial-user dialog or the update-information dialog, and the ID card
     * requirement is checked only when neither phone flag is set.
     */
    public  boolean determineShowingAlertPopupWhenOpenSurvey(SurveyInformation information) {
        Boolean isInitialUser = MyApplication.readFromPreferences(PubPriSurveyActivity.this.getBaseContext(), "isInitialUser", true);
        if (information.getNoPhoneLimited() || information.getPhoneRequired()) {
            if (isInitialUser) {
                String message = getString(R.string.message_survey_initial_limited_alert);
                MaterialDialog.SingleButtonCallback onClickOK = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Same route as the initial-info banner: starts FirstSurveyActivity and
                        // finishes this activity before dismissing the dialog.
                        Intent intent = new Intent(PubPriSurveyActivity.this.getBaseContext(), FirstSurveyActivity.class);
                        startActivity(intent);
                        finish();
                        dialog.dismiss();
                    }
                };
                MaterialDialog.SingleButtonCallback onClickCancel = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                };

                new MaterialDialog.Builder(PubPriSurveyActivity.this)
                        .title(R.string.message_notices_title)
                        .iconRes(R.mipmap.ic_launcher)
                        .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                        .content(message)
                        .positiveText(R.string.title_update)
                        .onPositive(onClickOK)
                        .negativeText(R.string.title_cancel)
                        .onNegative(onClickCancel)
                        .show();
                return true;
            } else {
                String message = getString(R.string.message_survey_no_phone_limited_alert);
                // Created once per dialog and captured by the OK callback, which places it over
                // the list on the back stack.
                Fragment fragment = new ReviewChangeInformation();
                MaterialDialog.SingleButtonCallback onClickOK = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }
                        FragmentTransaction ft = fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                .addToBackStack(null);
                        ft.replace(R.id.fragment_outer, fragment);
                        ft.commit();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };
                MaterialDialog.SingleButtonCallback onClickCancel = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                new MaterialDialog.Builder(PubPriSurveyActivity.this)
                        .title(R.string.message_notices_title)
                        .iconRes(R.mipmap.ic_launcher)
                        .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                        .content(message)
                        .positiveText(R.string.title_update)
                        .onPositive(onClickOK)
                        .negativeText(R.string.title_cancel)
                        .onNegative(onClickCancel)
                        .show();
                return true;
            }
        } else {
            if (information.getIdCardRequired()) {
                try {
                    // Missing or empty ID card data leaves every string empty, so the dialog still
                    // appears, with an empty message and empty positive button text.
                    JSONObject idCardRequiredFull = information.getIdCardRequiredData();
                    boolean isNoticeUpload = false;
                    String status = "", fullAnnounce = "", shortAnnounce = "", actionButton = "";
                    if(idCardRequiredFull != null && idCardRequiredFull.length() > 0){
                        // getBoolean and getString throw JSONException for any missing key, which
                        // lands in the catch below and returns false, so the survey then opens
                        // normally.
                        isNoticeUpload = idCardRequiredFull.getBoolean("isNoticeUpload");
                        fullAnnounce = idCardRequiredFull.getString("fullAnnouce");
                        status = idCardRequiredFull.getString("status");
                        shortAnnounce = idCardRequiredFull.getString("shortAnnouce");
                        actionButton = idCardRequiredFull.getString("actionButton");
                    }
                    String message = fullAnnounce;
                    MaterialDialog.SingleButtonCallback onClickOK = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens the ID card upload page through goToPageWithAuth instead of in
                            // this activity's fragment container.
                            MyApplication.goToPageWithAuth(getBaseContext(), "https://survey-portal.example/public/user/upload-id-card");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    };
                    MaterialDialog.SingleButtonCallback onClickCancel = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                        }
                    };

                    new MaterialDialog.Builder(PubPriSurveyActivity.this)
                            .title(R.string.message_notices_title)
                            .iconRes(R.mipmap.ic_launcher)
                            .maxIconSizeRes(R.dimen.md_icon_popup_max_size)
                            .content(message)
                            .positiveText(actionButton)
                            .onPositive(onClickOK)
                            .negativeText(R.string.title_cancel)
                            .onNegative(onClickCancel)
                            .show();
                    // True even when the text is empty, so the tap does not open the survey.
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return false;
                }
            }
        }
        // Reached only when the survey has neither phone flag nor the ID card flag.
        return false;

    }

    /**
     * Prefixes the portal host to the survey's relative URL, so a URL of /survey/5 becomes the
     * host followed by /survey/5. Quick surveys open DoQuickSurveyFragment by survey ID instead of
     * a web view.
     */
    private void setupWebViewFragment(int position) {

        SurveyInformation surveyInformation = lstSurveys.get(position);
        String surveyTitle                  = surveyInformation.getSurveyTitle();
        String web_url                      = "https://survey-portal.example" + surveyInformation.getUrl();
        // Built even for quick surveys, where the ternary below discards it.
        WebViewFragment webViewFragment     = WebViewFragment.newInstance(web_url, surveyTitle);

        // replace webview fragment
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                .replace(R.id.fragment_outer, surveyInformation.isQuickSurvey() ? DoQuickSurveyFragment.newInstance(surveyInformation.getSurveyID()) : webViewFragment)
                .addToBackStack(null)
                .commit();
    }
    /**
     * Takes the survey ID from the last path segment up to its first dot: for a/b/sid/42.html the
     * segment is 42.html and the ID is 42. A URL without a slash uses the whole string as the
     * segment.
     */
    private void openDoSurvey(final String url) {
        String link;
        String []segment = url.split("/");
        String surveyLink = segment[segment.length - 1];
        String []segment2 = surveyLink.split("\\.");
        link = "https://survey-portal.example/public/api/survey/get-survey-info?" + "surveyID=" + segment2[0];
        Requestor.get(link, null, getBaseContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    boolean errorResponse       = false;
                    String  surveyTitle         = "";
                    String message              = "";
                    int isPublic                = 0;
                    // error and message are optional keys; when absent they keep false and empty.
                    // An error response passes the message to L.t and leaves for the home page
                    // without setting up the list.
                    if (Utils.contains(result, "error")) errorResponse = result.optBoolean("error");
                    if (errorResponse) {
                        if (Utils.contains(result, "message")) message = result.optString("message");
                        L.t(PubPriSurveyActivity.this, message);
                        Utils.startHomePage(PubPriSurveyActivity.this);
                    } else {
                        if (Utils.contains(result, "surveyTitle")) surveyTitle = result.getString("surveyTitle");
                        // IsPublic arrives as a string; a non-numeric value throws
                        // NumberFormatException, caught below, which sends the user home. A value
                        // other than 0 or 1 keeps the current surveyType and actionBarTitle.
                        if (Utils.contains(result, "IsPublic")) isPublic = Integer.parseInt(result.getString("IsPublic"));
                        switch (isPublic) {
                            case 0: surveyType = "private"; actionBarTitle = getString(R.string.title_private); break;
                            case 1: surveyType = "public"; actionBarTitle = getString(R.string.title_public); break;
                        }
                        setTitle(actionBarTitle);
                        // Only now is the list set up for the resolved type, and the survey page,
                        // built from the full deep link URL, is pushed over it.
                        setupSurvey(surveyType);
                        WebViewFragment webViewFragment     = WebViewFragment.newInstance(url, surveyTitle);
                        // replace webview fragment
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                .replace(R.id.fragment_outer, webViewFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Any failure in this callback, including a JSON or number error, ends on the
                    // home page.
                    Utils.startHomePage(PubPriSurveyActivity.this);
                }

            }

            @Override
            public void onError(VolleyError result) {
                // A failed request also ends on the home page, since no list has been set up on
                // this path.
                Utils.startHomePage(PubPriSurveyActivity.this);
            }
        });
    }
}
