/*
 * Main signed-in screen: a navigation drawer around one fragment container, plus a user header
 * that shows name, points and avatar. onCreate runs checkFinishRegister, whose callback fires at
 * once, and that callback calls drawScreen. drawScreen picks the starting fragment from saved
 * state, notification extras, redirect extras or deep-link extras. Later drawer choices go through
 * savedInstanceFragment. currentItemId and currentFragment are shared by every path: they set the
 * checked menu item and what is saved across recreation. For the account, home and exchange-point
 * items they also gate checkRequireUpdateInfo, which must succeed before followDeepLink sends a
 * pending link held in Utils.deepLinkIntent on to DeepLinksHandleActivity.
 */
package com.welnelio.yimresearch.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.InviteIndexFragment;
import com.welnelio.yimresearch.fragments.MacromillFragment;
import com.welnelio.yimresearch.fragments.NewsFragment;
import com.welnelio.yimresearch.fragments.PointIndexFragment;
import com.welnelio.yimresearch.fragments.ProfileFragment;
import com.welnelio.yimresearch.fragments.SurveyFragment;
import com.welnelio.yimresearch.fragments.WebViewFragment;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.Connection;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoadImage;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Bundle key under which onSaveInstanceState stores currentFragment and drawScreen reads it
     * back.
     */
    private final String SAVED_FRAGMENT = "fragment";
    /**
     * Bundle key for currentItemId; onSaveInstanceState writes it only when a fragment is added.
     */
    public static final String CURRENT_ITEM_ID = "item";
    /**
     * Menu id of the selected drawer item. It starts at home and is overwritten by every
     * navigation path. The account, home and exchange-point ids are the only ones that trigger the
     * required-info check.
     */
    int currentItemId = R.id.drawer_home;
    Activity activity;
    Context context;
    DrawerLayout drawer;
    CircularImageView img_avatar;
    Fragment currentFragment;
    NavigationView navigationView;
    /**
     * Set in onDestroy so that point callbacks arriving later return before touching views.
     */
    boolean isDestroyed = false;
    /**
     * Makes notification extras of the current intent be handled once, by drawScreen or onResume;
     * onNewIntent clears it for the next intent.
     */
    boolean handledNotification = false;
    boolean isFinishedRegister = false;
    private TextView txt_point;
    private TextView txt_username;
    private ActionBar actionBar;
    FragmentManager fragmentManager;
    DialogFragment finishRegisterPopup;
    /**
     * True for 2000 ms after the first back press on the survey screen; a second press in that
     * window exits.
     */
    private boolean firstBack = false;
    /**
     * Holds the extra handed to WebViewFragment by handlerDeepLinks.
     */
    private String deepLinksData;

    /**
     * Becomes true at the end of drawScreen; onResume runs the required-info check only after
     * that, when views and actionBar exist.
     */
    private boolean loadedActivity = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The refresh layout for pull to refresh
     */
    SwipeRefreshLayout refreshLayout;

    private final int isActiveMmSdk = 0;
    /**
     * Both flags are read from the intent extras in drawScreen and onResume and pick which branch
     * drawScreen takes.
     */
    Boolean isHandlerDeepLinks = false;
    Boolean isRedirect = false;

    /**
     * Static so it can be called with any Context. The order matters: the server unregister reads
     * the stored user id before resetSavedDataWhenLogout clears preferences. Then the social and
     * Firebase sessions end and the login screen starts.
     */
    public static void logout(Context context) {
        removeNotiOnServer(context);
        resetSavedDataWhenLogout();
        LoginManager.getInstance().logOut();
        FirebaseAnalytics mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        FirebaseAuth.getInstance().signOut();
        Intent i = new Intent(MyApplication.getAppContext(), LoginActivity.class);
        // NEW_TASK is needed because the application context is not an Activity; CLEAR_TASK
        // removes this screen so back cannot return to it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MyApplication.getAppContext().startActivity(i);
    }

    /**
     * Removes locally stored first-survey data and every saved preference, including the id that
     * removeNotiOnServer reads.
     */
    private static void resetSavedDataWhenLogout() {
        DBFirstSurvey dbFirstSurvey = new DBFirstSurvey();
        dbFirstSurvey.removeData();
        MyApplication.clearFromPreferences(MyApplication.getAppContext());
    }

    /**
     * Posts the stored user id so the server drops its push registration. It does nothing when no
     * id is stored. Both callbacks are empty, so success and failure are ignored and logout never
     * waits on the request.
     */
    private static void removeNotiOnServer(Context context) {
        String uid = MyApplication.readFromPreferences(MyApplication.getAppContext(), "id", "");
        if (uid != null && !uid.equals("")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", uid);
            Requestor.post("https://panel-api.example/public/api/gcm/delete", params, context, new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Kept for toasts, permission checks and starting activities from callbacks.
        context = getBaseContext();
        fragmentManager = getSupportFragmentManager();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Utils.SaveDeepLinks(getIntent());
        // checkFinishRegister calls onSuccess synchronously with a null response, so drawScreen
        // and the deep-link logic run inside onCreate, before the permission code below.
        checkFinishRegister(new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                /*Below Update Macromill*/
                updateAdId();

                refreshLayout = findViewById(R.id.swipeRefreshLayout);
                drawScreen(savedInstanceState);
                // For the three gated items, followDeepLink waits until the required-info check
                // reports nothing is outstanding. Any other restored item follows the link at
                // once.
                if(currentItemId == R.id.drawer_account || currentItemId == R.id.drawer_home || currentItemId == R.id.drawer_exchange_point){
                    // Clears the static flag before the check starts.
                    Utils.isRequirePopupShowing = false;
                    checkRequireUpdateInfo(new JsonRequestCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (!Utils.isRequireUpdateInfo()) {
                                followDeepLink();
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }else{
                    //In case go deep link on another page
                    followDeepLink();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });

        // check checkShowingPolicy
        Utils.checkShowingPolicy(this);

        // Init notification permission by android
        MyApplication.grantedPushNotificationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MyApplication.grantedPushNotificationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        if(!MyApplication.grantedPushNotificationPermission){
            // The request code lets a permission-result handler tell this request apart from
            // others.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Keys.KEY_POST_NOTIFICATIONS_REQUEST_CODE);
        }
    }

    /**
     * Update Macromill Ads ID
     */
    private void updateAdId() {
        // Day-only format. Parsing today's formatted string gives midnight, so the later
        // comparison ignores time of day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateFormat = dateFormat.format(new Date());

        String statusAds = String.valueOf(MyApplication.readFromPreferences(MyApplication.getAppContext(), "statusMacromillCookieTracking", ""));
        String nextDateTimeCall = MyApplication.readFromPreferences(MyApplication.getAppContext(), "adidNextTimeRequestUpdate", "");

        // With no cached status or no next-due date, the status is fetched from the server
        // instead, and the ID update runs only if it comes back as "1". The return skips the date
        // comparison below.
        if(statusAds.isEmpty() || nextDateTimeCall.isEmpty()){
            getStatusAds(this, new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (Utils.contains(response, "statusMacromillCookieTracking")) {
                        String status;
                        try {
                            status = response.getString("statusMacromillCookieTracking");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // "-1" fails the equals("1") test just below, so a malformed field
                            // skips the update.
                            status = "-1";
                        }

                        if (!status.equals("1")) {
                            return;
                        }
                        MacromillFragment.updateAdsId();
                    }
                }

                @Override
                public void onError(VolleyError error) {}
            });
            return;
        }

        //when now time after nextDateTimeCall
        Boolean isRepeat = false;
        // If parsing fails, no update is due.
        try {
            Date currentDate = dateFormat.parse(currentDateFormat);
            Date nextDate = dateFormat.parse(nextDateTimeCall);
            // after() is strict: when the next-due date is today, isRepeat stays false and the
            // update waits until a later day.
            isRepeat = currentDate.after(nextDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both must hold: tracking status "1" and a next-due date already passed.
        if (!statusAds.equals("1") || !isRepeat) {
            return;
        }
        MacromillFragment.updateAdsId();
    }

    /**
     * Fetches the cookie-tracking status and caches it in the preference that updateAdId reads.
     * The caller receives a new JSON object holding only that status, defaulting to "-1" when the
     * response has no status. A server error flag with a message shows a toast but still reaches
     * the callback. A JSONException is sent to Crashlytics and the callback is never called.
     */
    private void getStatusAds(Activity ac, JsonRequestCallback callback) {
        Requestor.get("https://panel-api.example/public/cookie-tracking/get-status", null, ac.getBaseContext(), new JsonRequestCallback() {
            // Fields of this one-shot callback; status keeps "-1" unless the response carries a
            // status.
            String message;
            String status = "-1";

            @Override
            public void onSuccess(JSONObject response) {

                try {
                    boolean error = Utils.contains(response, "error") ? response.optBoolean("error") : false;
                    if (error && Utils.contains(response, "message")) {
                        message = response.optString("message");
                        L.t(MainActivity.this, message);
                    }

                    if (Utils.contains(response, "status")) {
                        status = response.getString("status");
                        MyApplication.saveToPreferences(MyApplication.getAppContext(), "statusMacromillCookieTracking", status);
                    }

                    JSONObject params = new JSONObject();
                    params.put("statusMacromillCookieTracking", status);
                    callback.onSuccess(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Builds the layout, drawer and header, then shows the first fragment by one of three paths.
     * The default path uses notification extras or saved state. The other two are the deep-link
     * and redirect handlers. The method then checks the daily bonus and sets the footer label.
     */
    private void drawScreen(final Bundle savedInstanceState) {
        isHandlerDeepLinks = getIntent().getBooleanExtra("isHandlerDeepLinks", false);
        isRedirect = getIntent().getBooleanExtra("isRedirect", false);
        Bundle bundle = getIntent().getExtras();
        String drawerName = null;
        String url = null;
        String title = null;
        String notiId = null;
        boolean singleSurvey = false;
        // Extras are read once per intent. Without a "drawer" extra the name defaults to "survey",
        // which maps to home below.
        if (bundle != null && !handledNotification) {
            drawerName = bundle.getString("drawer", "survey");
            url = bundle.getString("url", null);
            title = bundle.getString("title", "");
            singleSurvey = bundle.getBoolean("singleSurvey", false);
            notiId = bundle.getString("notiId", "");
            handledNotification = true;
        }

        String uid = MyApplication.readFromPreferences(
                MyApplication.getAppContext(), "id", "");
        // With no stored user id, the registration service is started through Utils.
        if (uid == null || uid.isEmpty()) {
            Utils.startRegistrationService(this);
        }

        // The layout is inflated here, so every findViewById from this line on can find its view.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();


        //GAnalysic
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // Syncs the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Points are refetched each time the drawer opens, so the header shows the latest
                // value.
                getUserPoint();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The avatar is looked up on the first drawer state change. Once found it stays
                // non-null, so the click listener is attached only once.
                if (img_avatar == null) {
                    img_avatar = findViewById(R.id.nav_avatar);
                    img_avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            currentFragment = ProfileFragment.newInstance();
                            currentItemId = R.id.drawer_account;
                            navigationView.setCheckedItem(currentItemId);
                            actionBar.setTitle(R.string.drawer_account);

                            try {
                                // Clears every back-stack entry so the profile replaces the
                                // container with nothing stacked above it. The exception, thrown
                                // when state is already saved, is ignored.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (IllegalStateException ignored) {
                            }

                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, currentFragment)
                                    .commit();

                            MainActivity.this.drawer.closeDrawer(GravityCompat.START);
                        }
                    });
                }
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Check network connection
        if (!Connection.isNetworkAvailable()) {
            L.t(context, getString(R.string.error_no_connection));
        }

        // Normal launch path. When both flags are set, the deep-link branch wins because it is
        // tested first.
        if (!isHandlerDeepLinks && !isRedirect) {
            // Set default selection
            if (drawerName != null && drawerName.equals("home")) {
                currentItemId = R.id.drawer_home;
            } else {
                if (drawerName != null && drawerName.equals("survey")) {
                    currentItemId = R.id.drawer_home;
                } else {
                    if (savedInstanceState == null) {
                        currentItemId = R.id.drawer_home;
                    } else {
                        currentItemId = savedInstanceState.getInt(CURRENT_ITEM_ID);
                    }
                }
            }
            if (savedInstanceState != null) {
                currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, SAVED_FRAGMENT);
                // Passing true keeps the fragment restored from the bundle instead of creating a
                // new one.
                savedInstanceFragment(currentItemId, true);
            } else {
                savedInstanceFragment(currentItemId, false);
            }
            navigationView.setCheckedItem(currentItemId); // For Back Press Menu Set Active

            //GAnalysic
            logUser();

            getUserPoint();

            // Open the deep link carried by a notification
            openFromNotification(url, title, singleSurvey, notiId);
        } else if (isHandlerDeepLinks) {
            handlerDeepLinks(getIntent());
        }
        else if (isRedirect) {
            handlerRedirect(getIntent());
        }

        Menu menu;
        // Check daily login bonus
        Utils.checkDailyLoginBonus(this, getSupportFragmentManager(), new CustomActionBar.DoneCallback() {
            @Override
            public void click() {
            }
        }, null);

        // Change footer version info text
        menu = navigationView.getMenu();
        // The footer label is a resource prefix followed by a fixed string.
        String version = getResources().getString(R.string.app_version) + "2.24.6";
        menu.findItem(R.id.version_info).setTitle(version);

        // From here on onResume may run the required-info check.
        loadedActivity = true;
    }

    /**
     * The first switch maps the pageID extra to a fragment and menu item. An unknown id, or -1
     * when absent, gives the survey fragment and leaves currentItemId unchanged. The second switch
     * runs extra actions keyed by handlerType. The last step always checks the item and replaces
     * the container with currentFragment.
     */
    private void handlerRedirect(Intent mIntent) {
        int pageID = mIntent.getIntExtra("pageID", -1);
        switch (pageID) {
            case Keys.KEY_PAGE_ID_SURVEY:
                currentFragment = SurveyFragment.newInstance();
                currentItemId = R.id.drawer_home;
                break;
            case Keys.KEY_PAGE_ID_PROFILE:
                currentFragment = ProfileFragment.newInstance();
                currentItemId = R.id.drawer_account;
                break;
            case Keys.KEY_PAGE_ID_NEWS:
                currentFragment = NewsFragment.newInstance();
                currentItemId = R.id.drawer_news_list;
                break;
            case Keys.KEY_PAGE_ID_POINT:
                currentFragment = PointIndexFragment.newInstance();
                currentItemId = R.id.drawer_exchange_point;
                break;
            default:
                currentFragment = SurveyFragment.newInstance();
                break;
        }
        String handlerType = mIntent.getStringExtra("handlerType");
        if (handlerType == null) {
            handlerType = "";
        }

        // The cases hold literal backslashes before each slash, so handlerType must carry the path
        // in that escaped form to match. An empty or unknown type matches none.
        switch (handlerType) {
            case "\\/public\\/user\\/historybonus":
                currentItemId = R.id.drawer_exchange_point;
                navigationView.setCheckedItem(R.id.drawer_exchange_point);
                currentFragment = PointIndexFragment.newInstance();
                // This commit is followed by the replace at the end of the method, which commits
                // the same fragment again.
                fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
                break;
            case "\\/public\\/index\\/public-survey":
                // The survey-list cases leave the container fragment from the first switch in
                // place and call Utils to open the chosen list.
                Utils.startSurveyListRedirect(this, "public");
                break;
            case "\\/public\\/index\\/private-survey":
                Utils.startSurveyListRedirect(this, "private");
                break;
            case "\\/public\\/index\\/info-survey":
                Utils.startSurveyListRedirect(this, "info");
                break;
            case "\\/public\\/index\\/resultqquestion":
                Utils.startSurveyListRedirect(this, "quick");
                break;
        }
        //Check require info in side redirect
        if(currentItemId == R.id.drawer_account || currentItemId == R.id.drawer_home || currentItemId == R.id.drawer_exchange_point){
            checkRequireUpdateInfo(new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!Utils.isRequireUpdateInfo()) {
                        followDeepLink();
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
        navigationView.setCheckedItem(currentItemId);
        fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
    }

    /**
     * Routes a deep link by handlerType. The web-view case overlays fragment_outer and adds a
     * back-stack entry, so back returns to the screen below. The opt-in case swaps the container
     * to the survey fragment without one. The history-bonus case goes through
     * savedInstanceFragment, which also sets the title and closes the drawer. Unknown types do
     * nothing.
     */
    private void handlerDeepLinks(Intent intent) {
        String handlerType = intent.getStringExtra("handlerType");
        if (handlerType == null) {
            handlerType = "";
        }

        switch (handlerType) {
            case "nomal_web_view":
                deepLinksData = intent.getStringExtra("deepLinksData");
                WebViewFragment fragment = WebViewFragment.newInstance(deepLinksData);
                // Guards against a null manager before the transaction.
                if (fragmentManager == null){
                    fragmentManager = getSupportFragmentManager();
                }
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                        .replace(R.id.fragment_outer, fragment)
                        .addToBackStack(null)
                        .commit();
                break;
            case "\\/public\\/cookie-tracking\\/opt-in":
                currentFragment = SurveyFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, currentFragment)
                        .commit();
                break;
            case "\\/public\\/user\\/historybonus":
                savedInstanceFragment(R.id.drawer_exchange_point, false);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the saved deep link to DeepLinksHandleActivity. It returns early when the saved
     * intent carries alreadyOpenDeepLink=true. Otherwise it stores the current intent if nothing
     * is saved yet, and lets a browser VIEW intent with data replace what is saved. A launcher
     * start with no data and no saved VIEW intent launches nothing.
     */
    private void followDeepLink() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();
        Boolean alreadyOpenDeepLink = false;

        if(Utils.deepLinkIntent != null) {
            alreadyOpenDeepLink = Utils.deepLinkIntent.getBooleanExtra("alreadyOpenDeepLink", false);
        }
        if (alreadyOpenDeepLink) {
            return;
        }

        if(Utils.deepLinkIntent == null){
            Utils.deepLinkIntent = intent;
        }
        if (Intent.ACTION_VIEW.equals(action) && uri != null){
            Utils.deepLinkIntent = intent; //save intent when deep link come with browser
        }
        action = Utils.deepLinkIntent.getAction();
        uri = Utils.deepLinkIntent.getData();

        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            Intent i = new Intent(context, DeepLinksHandleActivity.class);
            i.setData(uri);
            i.setAction(action);
            // NEW_TASK is needed because context is the base context, not an Activity; CLEAR_TASK
            // ends the task holding this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawer = findViewById(R.id.drawer_layout);
        if(currentItemId == R.id.drawer_account || currentItemId == R.id.drawer_home || currentItemId == R.id.drawer_exchange_point){
            //Check require info in back Press
            checkRequireUpdateInfo(new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!Utils.isRequireUpdateInfo()) {
                        followDeepLink();
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
        // Hook back pressed to close drawer menu
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // A throwaway survey fragment supplies the class name that the current fragment is
            // compared against.
            String mainFragment = SurveyFragment.newInstance().getClass().toString();
            String currentFragmentStr;
            try {
                currentFragmentStr = currentFragment.getClass().toString();
            } catch (Exception e) {
                currentFragment = SurveyFragment.newInstance();
                currentFragmentStr = currentFragment.getClass().toString();
            }
            // if has not survey fragment yet will replace fragment to home fragment
            if (currentFragmentStr.equals(mainFragment)) {
                if (!firstBack) { // press again to exit
                    L.t(this, getString(R.string.message_back_again_exit));
                    firstBack = true;
                    // The no-argument Handler posts to this thread's looper, so the reset runs on
                    // the main thread after 2000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstBack = false;
                        }
                    }, 2000);
                } else {
                    finish();
                    System.exit(0);
                }
            } else {
                // Back from any other top-level screen returns to the survey list instead of
                // exiting.
                currentFragment = SurveyFragment.newInstance();
                currentItemId = R.id.drawer_home;
                navigationView.setCheckedItem(R.id.drawer_home);
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_fade_in_left, 0, 0, R.anim.slide_fade_out_left)
                        .replace(R.id.container, currentFragment)
                        .commit();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up button pops one back-stack entry, and the superclass result is still
        // returned.
        if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved only when the fragment is attached, since putFragment fails for a
        // fragment the manager does not hold.
        if (currentFragment != null && currentFragment.isAdded()) {
            outState.putInt(CURRENT_ITEM_ID, currentItemId);
            fragmentManager.putFragment(outState, SAVED_FRAGMENT, currentFragment);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false when offline leaves the tapped item unselected and nothing is replaced.
        if (!Connection.isNetworkAvailable()) {
            L.t(this, getString(R.string.error_no_connection));
            return false;
        }

        //Checking the require info in the navigation menu
        int id = item.getItemId();
            // For gated items the check runs asynchronously. When info is still required the
            // drawer is closed in the callback; otherwise any pending deep link is followed.
            if(id == R.id.drawer_account || id == R.id.drawer_home || id == R.id.drawer_exchange_point){
                checkRequireUpdateInfo(new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if(!Utils.isRequireUpdateInfo()){
                            followDeepLink();
                        }else{
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
            }
        //Set current item id
        if(id != R.id.drawer_help_feedback){
            currentItemId = id;
        }
        // savedInstanceFragment also sets currentItemId to id and swaps the fragment.
        savedInstanceFragment(id, false);
        return true;
    }

    /**
     * Arms the static Utils.backCallback, which reruns the check when invoked, but only while a
     * gated item is selected. It also runs the check at once unless fragment_outer already shows a
     * fragment whose toString contains "BasicInfoFragment". In both runs a finished form calls
     * followDeepLink, success is forwarded to the caller, and errors are dropped.
     */
    public void checkRequireUpdateInfo( JsonRequestCallback callback){
        Fragment fragment =fragmentManager.findFragmentById(R.id.fragment_outer);
        Boolean isBasicInfo = false;
        if(fragment != null) {
            // A default Fragment.toString begins with the class's simple name, which lets a
            // substring test detect it.
            isBasicInfo = fragment.toString().contains("BasicInfoFragment");
        }
            Utils.backCallback = new CustomActionBar.BackCallback() {
                @Override
                public void click() {

                    if(currentItemId == R.id.drawer_account || currentItemId == R.id.drawer_home || currentItemId == R.id.drawer_exchange_point) {
                        Utils.checkRequireUpdateInfo(MainActivity.this, fragmentManager, new CustomActionBar.DoneCallback() {
                            @Override
                            public void click() {
                                Log.d("CallbackDone", "action here");
                                followDeepLink();
                            }
                        }, new JsonRequestCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                callback.onSuccess(response);
                            }

                            @Override
                            public void onError(VolleyError error) {
                            }
                        });
                    }

                }
            };
            if (!isBasicInfo) {
                Utils.checkRequireUpdateInfo(this, fragmentManager, new CustomActionBar.DoneCallback() {
                    @Override
                    public void click() {
                        Log.d("CallbackDone", "action here");
                        followDeepLink();
                    }
                }, new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                });
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isHandlerDeepLinks = getIntent().getBooleanExtra("isHandlerDeepLinks", false);
        isRedirect = getIntent().getBooleanExtra("isRedirect", false);

        // Activate Facebook App Events
        AppEventsLogger.activateApp(getApplication());

        //resubmit count click when user click again new notification
        Bundle bundle = getIntent().getExtras();
        boolean isOpenNotify = false;
        if (bundle != null && !handledNotification) {
            String url = bundle.getString("url", null);
            String title = bundle.getString("title", "");
            boolean singleSurvey = bundle.getBoolean("singleSurvey", false);
            String notiId = bundle.getString("notiId", "");
            openFromNotification(url, title, singleSurvey, notiId);
            handledNotification = true;
        }

        //resubmit when come back from break state
        if((currentItemId == R.id.drawer_account || currentItemId == R.id.drawer_home || currentItemId == R.id.drawer_exchange_point) && loadedActivity) {
            checkRequireUpdateInfo(new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!Utils.isRequireUpdateInfo()) {
                        followDeepLink();
                    }
                    // refreshLayout may be null when the view was not found, so the spinner is
                    // started only if it exists.
                    if(refreshLayout != null){
                        refreshLayout.setRefreshing(true);
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls in onResume and followDeepLink then see the newest intent.
        setIntent(intent);
        // The new intent's notification extras get processed by onResume.
        handledNotification = false;
    }

    /**
     * Fetches name and points for the drawer header; the header views are looked up on first use.
     * On success it shows the values with a fixed suffix, loads the cached avatar and saves the
     * points as a number, the display text and the name. On error it shows the strings cached by
     * the last success, or empty strings.
     */
    private void getUserPoint() {
        MyApplication.checkGetUserPoint(context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The request can finish after the activity is destroyed; views are not touched
                // then.
                if (isDestroyed) {
                    return;
                }
                if (txt_username == null) {
                    txt_username = findViewById(R.id.username);
                }
                if (txt_point == null) {
                    txt_point = findViewById(R.id.point);
                }
                if (txt_username != null && txt_point != null) {
                    String userName = response.optString("UserName");
                    String point = response.optString("Point") + " \u0e04\u0e30\u0e41\u0e19\u0e19";
                    txt_username.setText(userName);
                    txt_point.setText(point);
                    CircularImageView avatar = findViewById(R.id.nav_avatar);
                    String urlImgAva = Utils.getAvatarFromLocal();
                    if (urlImgAva != null) {
                        LoadImage.load(urlImgAva, avatar, R.drawable.no_image);
                    }
                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "currentPoint", Integer.parseInt(response.optString("Point")));
                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "Point", point);
                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "UserName", userName);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (isDestroyed) {
                    return;
                }
                if (txt_username == null) {
                    txt_username = findViewById(R.id.username);
                }
                if (txt_point == null) {
                    txt_point = findViewById(R.id.point);
                }
                if (txt_username != null && txt_point != null) {
                    String userPoint = MyApplication.readFromPreferences(MyApplication.getAppContext(), "Point", "");
                    String userName = MyApplication.readFromPreferences(MyApplication.getAppContext(), "UserName", "");
                    txt_point.setText(userPoint);
                    txt_username.setText(userName);
                }
            }
        });
    }

    /**
     * Log user on firebase analytics
     */
    private void logUser() {
        // Reads the "userid" preference, a different key from the "id" used for registration, and
        // sets it as the analytics user id.
        String uid = MyApplication.readFromPreferences(MyApplication.getAppContext(), "userid", "");
        if (uid != null) {
            mFirebaseAnalytics.setUserId(uid);
        }
    }

    /**
     * Central navigation switch. It clears the back stack, records an analytics event and, for
     * screen items, sets the title and chooses the fragment. isFragmentSet=true keeps an existing
     * currentFragment, as after restore; false always makes a fresh instance. The help, logout and
     * policy items run an action and leave currentFragment as it was, so the replace below
     * reattaches the same fragment. An id with no case only does the replace and drawer close.
     */
    private void savedInstanceFragment(int id, boolean isFragmentSet) {
        try {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ignored) {
        }
        currentItemId = id;
        switch (id) {
            case R.id.drawer_exchange_point:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Exchange point");
                actionBar.setTitle(R.string.drawer_exchange_point);
                if (currentFragment == null || !isFragmentSet) {
                    currentFragment = PointIndexFragment.newInstance();
                }

                break;
            case R.id.drawer_home:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Survey");
                actionBar.setTitle(R.string.drawer_survey_list);
                if (currentFragment == null || !isFragmentSet) {
                    currentFragment = SurveyFragment.newInstance();
                }
                break;
            case R.id.drawer_help_feedback:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Help & Feedback");
                Utils.getEmailApp(this);
                break;
            case R.id.drawer_news_list:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "News");
                actionBar.setTitle(R.string.drawer_news_list);
                if (currentFragment == null || !isFragmentSet) {
                    currentFragment = NewsFragment.newInstance();
                }
                break;
            case R.id.drawer_account:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Profile");
                actionBar.setTitle(R.string.drawer_account);
                if (currentFragment == null || !isFragmentSet) {
                    currentFragment = ProfileFragment.newInstance();
                }
                break;
            case R.id.drawer_intro_friend:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Invite friend");
                actionBar.setTitle(R.string.drawer_intro_friend);
                if (currentFragment == null || !isFragmentSet) {
                    currentFragment = InviteIndexFragment.newInstance();
                }
                break;
            case R.id.drawer_logout:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Logout");
                logout(context);
                break;
            case R.id.drawer_secure_policy:
                Utils.GATracker(mFirebaseAnalytics, "Drawer", "Secure Policy");
                Utils.openShowingPolicy(MainActivity.this, "https://panel-api.example/public/news/index/secure-policy");
                break;
        }

        currentItemId = id; // save the current item into breakdown to Resume

        // Handle navigation view item click here
        if (currentFragment != null) {
            // commitAllowingStateLoss does not throw when state is already saved, as can happen
            // when this is reached from asynchronous callbacks.
            fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commitAllowingStateLoss();
        }
        drawer.closeDrawer(GravityCompat.START);

    }

    private void openGame() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.panel-api.example"));
        startActivity(intent);
    }

    /**
     * Calls onSuccess synchronously with a null response, so callers must not read the response.
     */
    private void checkFinishRegister(final JsonRequestCallback callback) {
        callback.onSuccess(null);
    }

    /**
     * Reports a response for the notification id whenever one is present, even without a url. With
     * a url it turns the current intent into a VIEW intent for that url and saves it as
     * Utils.deepLinkIntent, then follows it. The intent is changed in place, so later getIntent
     * calls see the VIEW action and data.
     */
    private void openFromNotification(String url, String title, Boolean singleSurvey, String notiId) {
        if (notiId == null || notiId.isEmpty()) {
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("notiId", notiId);
        params.put("isRespondedNoti", true);
        MyApplication.updateCountingNotifed(context, params);

        if (url == null || url.isEmpty()) {
            return;
        }

        Intent intent = getIntent();
        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        Utils.deepLinkIntent = intent;

        followDeepLink();
    }
}
