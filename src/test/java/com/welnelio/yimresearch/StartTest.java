/*
 * Robolectric tests that drive the app from its start screen. They cover the splash's routing by
 * session, connection and app version, logout at start, every deep link both signed in and through
 * login, the advertising id, push token and opened notifications, and logout from the drawer. They
 * act through the inherited driver and backend server, and read the server's records to check what
 * the app sent. Firebase Messaging is shadowed to hand back a fixed token, and two private backend
 * fields are reached by reflection to change records no server call can. The static pending deep
 * link is cleared before each test so none carries over.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welnelio.yimresearch.activities.DeepLinksHandleActivity;
import com.welnelio.yimresearch.activities.InitialActivity;
import com.welnelio.yimresearch.activities.LoginActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.network.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stub.backend.BackendServer;
import stub.start.AppDriver;

/** The splash, deep links, notifications and push token, logout. */
@Config(shadows = {SignInTest.ShadowGraphRequest.class, StartTest.ShadowMessaging.class})
public class StartTest extends AppTestBase {
    /** Firebase Messaging cannot reach Google here: its token task answers this token at once. */
    @Implements(FirebaseMessaging.class)
    public static class ShadowMessaging {
        @Implementation
        protected Task<String> getToken() {
            // Tasks.forResult gives an already completed task, so listeners the app adds run at
            // once without any network.
            return Tasks.forResult("fcm-token-1");
        }
    }

    // Links built on PORTAL lead to list or home screens, and most built on PANEL open a survey
    // page in a WebView.
    private static final String PORTAL = "https://survey-portal.example/public/", PANEL = "https://survey-panel.example/public/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheLastDeepLink() {
        // The field is static and outlives each test's activities, so a link left from one test
        // would otherwise be routed in the next.
        Utils.deepLinkIntent = null;
    }

    /** The server's own record (it has no call that bans a user or unsets a phone). */
    @SuppressWarnings("unchecked")
    static JSONObject liveUser(String name) throws Exception {
        // The object returned is the server's live record, not a copy taken here, so a put() on it
        // changes what the server answers next, as the ban at 138 does.
        Field users = BackendServer.class.getDeclaredField("users");
        users.setAccessible(true);
        // A missing user fails the test with an AssertionError naming the user.
        for (JSONObject u : (List<JSONObject>) users.get(server)) if (name.equals(u.getString("UserName"))) return u;
        throw new AssertionError(name);
    }

    private static JSONObject androidVersions() throws Exception {
        Field seed = BackendServer.class.getDeclaredField("seed");
        seed.setAccessible(true);
        // The tests put "latest" and "minimum" into this object to make the splash's version check
        // ask for an update.
        return ((JSONObject) seed.get(server)).getJSONObject("versions").getJSONObject("1");
    }

    private static String message(AlertDialog d) {
        // An AlertDialog shows its message in the view with the platform id android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashOpensLoginSignedOutAndHomeSignedIn() {
        // Signed out, the splash goes straight to login; signed in, the home screen is only
        // checked after the driver advances two seconds.
        assertTrue(launch(InitialActivity.class) instanceof LoginActivity);
        logIn("demo", "demo1234");
        launch(InitialActivity.class);
        assertTrue(driver.advance(Duration.ofSeconds(2)) instanceof MainActivity);
    }

    @Test
    public void splashStopsWithoutConnectionAndAtARequiredUpdate() throws Exception {
        // The real network info is kept so it can be put back once the no-connection case is done.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is read as no connection, so the splash stays put and shows the
        // error toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(launch(InitialActivity.class) instanceof InitialActivity);
        assertEquals(app.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // It is restored before the version checks, which would otherwise stop at the connection
        // check again.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Only "latest" is raised here, which gives the optional dialog; its negative button lets
        // the splash go on to login.
        androidVersions().put("latest", 227);
        launch(InitialActivity.class);
        AlertDialog optional = (AlertDialog) driver.dialog();
        assertEquals(app.getString(R.string.update_message), message(optional));
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(driver.settle() instanceof LoginActivity);

        // With "minimum" raised as well, the dialog is the forced one: it cannot be cancelled and
        // its negative button closes the app.
        androidVersions().put("minimum", 227);
        Activity splash = launch(InitialActivity.class);
        AlertDialog required = (AlertDialog) driver.dialog();
        assertEquals(app.getString(R.string.force_update_message), message(required));
        assertFalse(shadowOf(required).isCancelable());
        assertEquals(app.getString(R.string.cancel_close_app), required.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(splash.isFinishing());
        // The positive button finishes the splash and sends the last intent the driver recorded to
        // the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.welnelio.yimresearch"), driver.outside.get(driver.outside.size() - 1).getData());
    }

    @Test
    public void unknownSessionOrBannedUserIsLoggedOutAtStart() throws Exception {
        logIn("demo", "demo1234");
        // After the reset the server no longer knows the saved session, so the start screen logs
        // the user out.
        server.reset();
        assertTrue(launch(InitialActivity.class) instanceof LoginActivity);
        assertFalse(Utils.isAuthenticated());

        logIn("demo", "demo1234");
        liveUser("demo").put("banned", true);
        assertTrue(launch(InitialActivity.class) instanceof LoginActivity);
        // The toast must show the ban message taken from the server's own record.
        assertEquals(liveUser("demo").getString("banMessage"), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isAuthenticated());
    }

    /** Each link DeepLinksHandleActivity matches, where it leads (screen, title, fragments) and the page shown. */
    private String[][] links() {
        // Each row is {link, expected start of where(), expected end of where()}. Survey rows
        // expect the screen and title from this array or a string, then the fragment list and
        // page, e.g. the dosurvey row expects "PubPriSurveyActivity " + lists[0] + "
        // [WebViewFragment]" and must end with that URL. MainActivity rows end their start at the
        // fragment name with no closing bracket, so the named fragment must come first, and an
        // empty end matches any page. The redirect row's encoded path must load the same dosurvey
        // URL as the plain link.
        String[] lists = app.getResources().getStringArray(R.array.group_survey_header);
        String survey = "PubPriSurveyActivity ", web = " [WebViewFragment]", mine = app.getString(R.string.title_private);
        return new String[][]{
                {PORTAL + "index/public-survey", survey + lists[0] + " []", ""},
                {PORTAL + "index/private-survey", survey + lists[1] + " []", ""},
                {PORTAL + "index/resultqquestion", survey + lists[2] + " []", ""},
                {PORTAL + "index/info-survey", survey + lists[3] + " []", ""},
                {PANEL + "survey/dosurvey/sid/101", survey + lists[0] + web, PANEL + "survey/dosurvey/sid/101"},
                {PANEL + "survey/accept-rental-survey/code/R201", survey + mine + web, PANEL + "survey/accept-rental-survey/code/R201"},
                {PANEL + "survey/accept-rental-survey-partner/code/P202", survey + mine + web, PANEL + "survey/accept-rental-survey-partner/code/P202"},
                {PANEL + "survey/accept-rental-profiling-surveyon/301", survey + app.getString(R.string.title_infoSurvey) + web,
                        PANEL + "survey/accept-rental-profiling-surveyon/301"},
                {PANEL + "?redirect=%2Fpublic%2Fsurvey%2Fdosurvey%2Fsid%2F101", survey + lists[0] + web, PANEL + "survey/dosurvey/sid/101"},
                {PORTAL + "user/historybonus", "MainActivity [PointIndexFragment", ""},
                {PORTAL + "cookie-tracking/opt-in", "MainActivity [SurveyFragment", ""},
                {PORTAL + "news/index/bonus", "MainActivity [WebViewFragment", PORTAL + "news/index/bonus"},
        };
    }

    private void assertOpened(String[] link) {
        String where = where();
        // The failure message shows the link and the place it actually led to.
        assertTrue(link[0] + " -> " + where, where.startsWith(link[1]) && where.endsWith(link[2]));
    }

    private Activity open(String link) {
        // An ACTION_VIEW intent carrying the link as data, sent explicitly to
        // DeepLinksHandleActivity, as a tapped link would arrive.
        return driver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeepLinksHandleActivity.class));
    }

    private String where() {
        Activity a = driver.current();
        WebView page = SignInTest.page(a.getWindow().getDecorView());
        // MainActivity's title is left out; the page URL is added only when SignInTest.page finds
        // a WebView in the window.
        return a.getClass().getSimpleName() + (a instanceof MainActivity ? " " : " " + a.getTitle() + " ") + driver.fragments()
                + (page == null ? "" : " " + shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void deepLinksOpenTheirScreensWhenSignedIn() throws Exception {
        logIn("demo", "demo1234");
        // Links are opened one after another, each from whatever screen the one before it left.
        for (String[] link : links()) {
            open(link[0]);
            assertOpened(link);
        }
        // The list under a linked survey is the link's own, and it refreshes and opens its notices.
        Activity list = open(links()[7][0]);
        RecyclerView surveys = list.findViewById(R.id.recycler_pub_pri_survey);
        List<String> shown = AppDriver.texts(surveys);
        // Going back from the linked page must leave the same items in the list.
        list.onBackPressed();
        driver.settle();
        assertEquals(shown, AppDriver.texts(surveys));
        SwipeRefreshLayout pull = list.findViewById(R.id.swipeRefreshLayout);
        // After the pull settles the spinner must be off and the items unchanged.
        pullToRefresh(pull);
        assertFalse(pull.isRefreshing());
        assertEquals(shown, AppDriver.texts(surveys));
        // performClick returns true only when a click listener is set, so this also checks that
        // the notice can be clicked.
        assertTrue(list.findViewById(R.id.invite_notice).performClick());
        driver.settle();
        assertTrue(driver.fragments().contains("InviteIndexFragment"));

        // The network drops at the ban check: the user is told.
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        RequestQueue.RequestEventListener drop = (request, event) -> {
            // Once a ban-check request is seen, the server property is pointed at a local port
            // where requests fail.
            if (request.getUrl().contains("check-is-banned")) System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        };
        queue.addRequestEventListener(drop);
        try {
            open(links()[0][0]);
        } finally {
            // The listener is removed even if opening throws, so the shared request queue does not
            // keep it for later tests.
            queue.removeRequestEventListener(drop);
        }
        assertEquals(app.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    private void logInAt(Activity login) {
        ((EditText) login.findViewById(R.id.txt_email)).setText("demo");
        ((EditText) login.findViewById(R.id.txt_password)).setText("demo1234");
        login.findViewById(R.id.submit).performClick();
        driver.settle();
    }

    @Test
    public void deepLinksOpenTheirScreensAfterLogin() {
        for (String[] link : links()) {
            // Clearing the stored preferences signs the user out, so each link must land on the
            // login screen and open only after login.
            MyApplication.clearFromPreferences(app);
            Activity login = open(link[0]);
            assertTrue(link[0], login instanceof LoginActivity);
            logInAt(login);
            assertOpened(link);
        }
        // A link handed to the login screen without its type opens as a plain link.
        MyApplication.clearFromPreferences(app);
        // A login intent that carries a link with no link type must still open that link, the news
        // bonus page.
        logInAt(driver.launch(new Intent(app, LoginActivity.class).putExtra("isHandlerDeepLinks", true).putExtra("deepLinksData", links()[11][0])));
        assertOpened(links()[11]);
    }

    @Test
    @Config(shadows = HomeTest.AdIdService.class)
    public void storedAdStatusAndPassedDateSendTheAdIdAtStart() throws Exception {
        logIn("demo", "demo1234");
        // The server record is given an empty ad id, so only the app's send at start can fill it.
        liveUser("demo").put("adsId", "");
        MyApplication.saveToPreferences(app, "statusMacromillCookieTracking", "1");
        // Tracking status "1" and a next-update date already past are what make the start screen
        // send the ad id.
        MyApplication.saveToPreferences(app, "adidNextTimeRequestUpdate", "2020-01-01");
        assertTrue(launch(MainActivity.class) instanceof MainActivity);
        assertEquals(HomeTest.AdIdService.ID, server.user("demo").getString("adsId"));
    }

    @Test
    public void pushTokenIsRegisteredAndAnOpenedNotificationCountedAndFollowed() throws Exception {
        logIn("demo", "demo1234");
        String device = MyApplication.readFromPreferences(app, Keys.TOKEN_ID_ON_SERVER, "");
        // The device token stored after login must be the only one on the server.
        assertEquals(new JSONArray().put(device).toString(), server.user("demo").getJSONArray("devices").toString());

        driver.launch(new Intent(app, MainActivity.class).putExtra("notiId", "77").putExtra("title", "แบบสอบถามใหม่")
                .putExtra("url", PORTAL + "index/public-survey"));
        // Launching with notification extras must count the notification once on the server and
        // open its URL like a deep link.
        JSONArray counted = server.user("demo").getJSONArray("notifications");
        assertEquals("77", counted.getJSONObject(0).getString("notiId"));
        assertEquals(1, counted.length());
        assertOpened(links()[0]);
    }

    @Test
    public void logoutFromTheDrawerDropsTheDeviceAndTheSession() throws Exception {
        MainActivity home = (MainActivity) logIn("demo", "demo1234");
        ((AlertDialog) driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the policy: read
        assertEquals(1, server.user("demo").getJSONArray("devices").length());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        assertTrue(driver.settle() instanceof LoginActivity);
        assertEquals(0, server.user("demo").getJSONArray("devices").length());
        assertFalse(Utils.isAuthenticated());
        assertEquals("", MyApplication.readFromPreferences(app, Keys.TOKEN_ID_ON_SERVER, ""));
        // Logout drops the session and device token but keeps the policy agreement time, so no
        // policy dialog shows again.
        assertFalse(MyApplication.readFromPreferences(app, Keys.AGREE_POLICY_AT, "").isEmpty());
        assertNull(driver.dialog());
    }
}
