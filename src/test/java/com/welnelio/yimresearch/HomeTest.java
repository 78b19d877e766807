/*
 * Drives the home screen end to end under Robolectric. Each test logs an account in through the
 * inherited driver and accepts the policy dialog. It then taps views, opens the drawer and reads
 * back view texts, fragment names, loaded web addresses, outgoing intents and the user JSON the
 * test server holds. The private helpers wrap the driver so each tap is followed by settle,
 * letting posted main-looper work and network replies finish before the next assertion. State
 * crosses tests through static fields (the recorded badge counts, the deep-link intent cleared
 * before each test) and through preferences that tests overwrite to make timers look older. The
 * tall screen qualifier lets the lists lay out more rows as children, so rows further down can be
 * found and tapped.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welnelio.yimresearch.activities.DeepLinksHandleActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.activities.QuickSurveyActivity;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.SerialSurveyFragment;
import com.welnelio.yimresearch.fragments.WebViewFragment;
import com.welnelio.yimresearch.network.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.start.AppDriver;

/** Home: the newest surveys and their lists, the points panel, the banners and popups, the drawer. */
@Config(qualifiers = "h3000dp", shadows = HomeTest.AdIdService.class)
public class HomeTest extends AppTestBase {
    /** Stand-in for the device's Google Play services, which answer the advertising id and cannot
     *  run here: this device's id is made once. */
    @Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
    public static class AdIdService {
        /**
         * Made once when the class loads, so every call in the run answers the same id and the
         * consent test can compare the server's stored id with it.
         */
        static final String ID = UUID.randomUUID().toString();

        /**
         * Robolectric puts this in place of the library's static method; the second argument of
         * Info is the limit-ad-tracking flag, given here as false.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(ID, false);
        }
    }

    /** The launcher's badge provider (Samsung's com.sec.badge), recording the counts it gets. */
    public static class LauncherBadges extends ContentProvider {
        /**
         * Static so the test can read what the provider instance built by Robolectric received;
         * nothing here clears it, so the badge test clears it itself and reads only the last
         * entry.
         */
        static final List<Integer> counts = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Keeps only the badgecount value of each insert; the other operations below do nothing
         * and return null or zero.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { counts.add(values.getAsInteger("badgecount")); return uri; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void noDeepLinkLeft() {
        // Static fields outlive a single test in the same process, so the deep-link intent is
        // cleared before each test to keep one test's link out of the next.
        Utils.deepLinkIntent = null;
    }

    /** Logs in and reads the policy shown over home, as the person does. */
    private void home(String user, String password) {
        // logIn must land on MainActivity; the dialog then in front is the policy, and its
        // positive button is pressed without a settle.
        assertTrue(logIn(user, password) instanceof MainActivity);
        ((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<String> texts(int id) {
        // Collects the texts under the view with this id in the current activity, through
        // AppDriver.texts.
        return AppDriver.texts(driver.current().findViewById(id));
    }

    private void click(int id) {
        // Clicks the view directly, then settles so the work the click posted has run before the
        // caller looks at the screen.
        driver.current().findViewById(id).performClick();
        driver.settle();
    }

    private void back() {
        // Calls onBackPressed on the front activity and settles, as the click helper does.
        driver.current().onBackPressed();
        driver.settle();
    }

    private String shown() {
        // Simple class name of the front activity, compared by the tests with plain string
        // literals.
        return driver.current().getClass().getSimpleName();
    }

    private String at(int container) {
        // Null when the container holds no fragment; tests use this to check that a refused gate
        // opened nothing.
        Fragment f = ((AppCompatActivity) driver.current()).getSupportFragmentManager().findFragmentById(container);
        return f == null ? null : f.getClass().getSimpleName();
    }

    private boolean showing(String fragment) {
        // True when the driver's list of shown fragment names contains this simple name.
        return driver.fragments().contains(fragment);
    }

    private String page() {
        // Fails with the fragment's own description when fragment_outer holds anything but the web
        // view fragment, then returns the last URL recorded by the shadow of its WebView.
        Fragment web = ((AppCompatActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
        assertTrue(String.valueOf(web), web instanceof WebViewFragment);
        return shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private String title() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) driver.current()).getSupportActionBar().getTitle());
    }

    private static void pref(String key, Object value) {
        // Booleans are stored as booleans; any other value, such as a millisecond time, is saved
        // as its decimal string, e.g. 42L becomes "42".
        if (value instanceof Boolean) MyApplication.saveToPreferences(MyApplication.getAppContext(), key, (boolean) value);
        else MyApplication.saveToPreferences(MyApplication.getAppContext(), key, String.valueOf(value));
    }

    private static long ago(Duration time) {
        // Wall-clock time moved back by the duration, e.g. 23 hours gives now minus 82,800,000 ms;
        // tests store it to make a timer look older.
        return System.currentTimeMillis() - time.toMillis();
    }

    /** Taps the row showing the text, as a finger does. */
    private void tapRow(int listId, String text) {
        // Looks the list up by id in the current activity and hands it to the overload that takes
        // the RecyclerView.
        tapRow((RecyclerView) driver.current().findViewById(listId), text);
    }

    /** Presses "see more" on the home group whose header starts with the title. */
    private void seeMore(String title) {
        // Only rows the RecyclerView has laid out are its children, so the group must be on screen
        // to be found.
        RecyclerView list = driver.current().findViewById(R.id.recycler_survey_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_title);
            // Rows without a header_title are skipped; startsWith matches headers that carry a
            // count in parentheses after the title, e.g. a title followed by " (3)".
            if (header != null && header.getText().toString().startsWith(title)) {
                list.getChildAt(i).findViewById(R.id.header_see_more).performClick();
                driver.settle();
                return;
            }
        }
        // The failure message lists the texts that were on home, to show which groups were there
        // instead.
        throw new AssertionError(title + " not on home: " + AppDriver.texts(list));
    }

    /** Opens the drawer as its toggle does, running the frames of the slide (nothing draws here). */
    private NavigationView openDrawer() {
        // Opening alone starts a slide that advances only as frames run, so the loop below drives
        // it.
        DrawerLayout drawer = driver.current().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Each pass advances the drawer's scroll and the main looper by one 16 ms frame; at most
        // 100 passes, about 1.6 s of clock, so the loop ends even if the drawer never reports
        // open.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        driver.settle();
        // Returns the navigation view so callers can read its header or run its menu items.
        return driver.current().findViewById(R.id.nav_view);
    }

    private void drawerItem(int id) {
        // performIdentifierAction runs the item with this id through the menu as a tap on it does,
        // with no flags; the drawer is opened first, as a person would.
        openDrawer().getMenu().performIdentifierAction(id, 0);
        driver.settle();
    }

    private MaterialDialog dialog() {
        // The cast fails when the dialog in front is not a MaterialDialog, which also checks its
        // kind.
        return (MaterialDialog) driver.dialog();
    }

    private void press(DialogAction action) {
        // Clicks the dialog's button for this action and settles.
        dialog().getActionButton(action).performClick();
        driver.settle();
    }

    private Intent lastOutside() {
        // Newest intent the app sent outside itself, the last entry of driver.outside; throws when
        // none has been sent.
        return driver.outside.get(driver.outside.size() - 1);
    }

    @Test
    public void homeGroupsNewestSurveysAndOpensThem() {
        // Registers a provider under the badge authority with the package manager and then creates
        // it, so inserts the app makes on that authority reach LauncherBadges.
        ProviderInfo badges = new ProviderInfo();
        badges.authority = "com.sec.badge";
        badges.name = LauncherBadges.class.getName();
        badges.packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(badges);
        Robolectric.buildContentProvider(LauncherBadges.class).create(badges);
        // Cleared only after creation, so counts left from other tests in the same process do not
        // count.
        LauncherBadges.counts.clear();

        home("demo", "demo1234");
        List<String> list = texts(R.id.recycler_survey_list);
        // demo has done 102 and 103 has ended; nothing seen yet.
        assertTrue(list.toString(), list.containsAll(List.of("แบบสอบถามทั่วไป (1)", "แบบสอบถามเฉพาะคุณ (3)", "คำถามด่วน (4)", "แบบสอบถามข้อมูล (2)",
                "ความคิดเห็นต่อบริการขนส่งสาธารณะ", "การใช้ชีวิตประจำวัน (ตอนที่ 2)", "คุณดื่มกาแฟวันละกี่แก้ว", "ข้อมูลพื้นฐานด้านสุขภาพ")));
        // The survey absent from home is the one the comment above says has ended.
        assertFalse(list.contains("พฤติกรรมการซื้อของออนไลน์"));
        // A quick survey has no estimated time, also in a row that showed one before.
        assertFalse(AppDriver.texts(row(driver.current().findViewById(R.id.recycler_survey_list), "คุณดื่มกาแฟวันละกี่แก้ว")).contains("เวลาที่ใช้ (นาที)"));
        // Checks only the newest badge count sent, which must be 4.
        assertEquals(4, (int) LauncherBadges.counts.get(LauncherBadges.counts.size() - 1));

        // The drawer header shows the account name and its points.
        assertTrue(AppDriver.texts(openDrawer().getHeaderView(0)).containsAll(List.of("demo", "5000 คะแนน")));
        // Tapping the avatar opens the profile in the main container; the home item then goes back
        // to home.
        click(R.id.nav_avatar);
        assertEquals("ProfileFragment", at(R.id.container));
        drawerItem(R.id.drawer_home);

        tapRow(R.id.recycler_survey_list, "ความคิดเห็นต่อบริการขนส่งสาธารณะ");
        // Opening a normal survey loads its page in the web view fragment.
        assertEquals("https://survey-portal.example/public/survey/dosurvey/sid/101", page());
        assertTrue(driver.texts().contains("ความคิดเห็นต่อบริการขนส่งสาธารณะ"));
        back();
        tapRow(R.id.recycler_survey_list, "คุณดื่มกาแฟวันละกี่แก้ว");
        // A quick survey opens its own fragment instead of a web page.
        assertEquals("DoQuickSurveyFragment", at(R.id.fragment_outer));
        assertTrue(driver.texts().contains("เปิดให้ตอบถึงสิ้นเดือนนี้"));
    }

    @Test
    public void gatesBeforeASurvey() {
        // nong still owes the first survey: 202, limited to members with a phone, sends there.
        home("nong", "nong1234");
        // The top alert text is read straight from its TextView after login.
        assertEquals("กรอกข้อมูลพื้นฐานให้ครบเพื่อตอบแบบสอบถามได้ทั้งหมด", ((TextView) driver.current().findViewById(R.id.alert_message_top)).getText().toString());
        // A member past the first survey would be asked for the phone instead.
        pref("isInitialUser", false);
        tapRow(R.id.recycler_survey_list, "การใช้บริการเครือข่ายโทรศัพท์มือถือ");
        // The gate asks before opening; the positive button leads to the screen for changing the
        // details.
        assertEquals("แบบสอบถามนี้ต้องยืนยันหมายเลขโทรศัพท์ก่อน ต้องการเพิ่มตอนนี้หรือไม่?", dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        assertEquals("ReviewChangeInformation", at(R.id.fragment_outer));
        // Back closes the details screen so the next tap starts again from home.
        back();

        pref("isInitialUser", true);
        tapRow(R.id.recycler_survey_list, "การใช้บริการเครือข่ายโทรศัพท์มือถือ");
        assertEquals("แบบสอบถามนี้ต้องกรอกข้อมูลพื้นฐานให้ครบก่อน ต้องการกรอกตอนนี้หรือไม่?", dialog().getContentView().getText().toString());
        press(DialogAction.NEGATIVE);
        // The negative button leaves fragment_outer empty, so no survey opened.
        assertNull(at(R.id.fragment_outer));
        tapRow(R.id.recycler_survey_list, "การใช้บริการเครือข่ายโทรศัพท์มือถือ");
        press(DialogAction.POSITIVE);
        // The positive button of this branch starts a new activity instead of a fragment.
        assertEquals("FirstSurveyActivity", shown());
    }

    @Test
    public void idCardGateLeadsToTheUploadPage() {
        // somsri has sent no ID card: the notice shows, and 203 asks for the card first.
        home("somsri", "somsri1234");
        // Only the notice's own texts are searched, not the whole screen.
        assertTrue(texts(R.id.notice_id_card).contains("กรุณาอัปโหลดบัตรประชาชน"));
        tapRow(R.id.recycler_survey_list, "การใช้บริการทางการเงินและประกันภัย");
        assertEquals("กรุณาอัปโหลดรูปบัตรประชาชนเพื่อยืนยันตัวตน ก่อนแลกของรางวัลหรือทำแบบสอบถามบางรายการ", dialog().getContentView().getText().toString());
        assertEquals("อัปโหลดบัตรประชาชน", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        press(DialogAction.POSITIVE);
        // The upload page goes out as an intent to another app; nothing opens inside this one, as
        // the next line checks.
        assertEquals("https://survey-portal.example/public/user/upload-id-card", lastOutside().getDataString());
        assertNull(at(R.id.fragment_outer));
        // She has never watched the ads video: it is ready.
        assertTrue(texts(R.id.btn_ads_video).contains("พร้อมดูวิดีโอแล้ว"));
        // The enabled state is checked together with its text.
        assertTrue(driver.current().findViewById(R.id.btn_ads_video).isEnabled());
    }

    @Test
    public void surveyListsByTypeAndPullToRefresh() throws Exception {
        // The private group is opened through its "see more" button.
        home("demo", "demo1234");
        seeMore("แบบสอบถามเฉพาะคุณ");
        assertEquals("PubPriSurveyActivity", shown());
        // The list screen takes its title from the group that was opened.
        assertEquals("แบบสอบถามเฉพาะคุณ", driver.current().getTitle().toString());
        List<String> list = texts(R.id.recycler_pub_pri_survey);
        assertTrue(list.containsAll(List.of("การใช้ชีวิตประจำวัน (ตอนที่ 2)", "การใช้บริการเครือข่ายโทรศัพท์มือถือ", "การใช้บริการทางการเงินและประกันภัย")));
        // Opening the private list records its three surveys as seen on the server.
        assertEquals(3, server.user("demo").getJSONArray("seen").length());

        SwipeRefreshLayout pull = driver.current().findViewById(R.id.swipeRefreshLayout);
        // pullToRefresh comes from the base class; after it the spinner must have stopped and the
        // same rows come back.
        pullToRefresh(pull);
        assertFalse(pull.isRefreshing());
        assertEquals(list, texts(R.id.recycler_pub_pri_survey));

        tapRow(R.id.recycler_pub_pri_survey, "การใช้บริการเครือข่ายโทรศัพท์มือถือ");
        // A row opens its survey page, as on home.
        assertEquals("https://survey-portal.example/public/survey/dosurvey/sid/202", page());
        back();
        // Two backs: the first leaves the web page, the second the list.
        back();
        // Back home, the private surveys are no longer new.
        assertTrue(texts(R.id.recycler_survey_list).contains("แบบสอบถามเฉพาะคุณ"));

        seeMore("แบบสอบถามข้อมูล");
        // Each list screen takes the title of its group.
        assertEquals("แบบสอบถามข้อมูล", driver.current().getTitle().toString());
        assertTrue(texts(R.id.recycler_pub_pri_survey).containsAll(List.of("ข้อมูลพื้นฐานด้านสุขภาพ", "ข้อมูลยานพาหนะในครัวเรือน")));
        back();
        // The quick group is opened here too, from the list it returned to.
        seeMore("คำถามด่วน");
        // All quick surveys, the one demo has answered too.
        assertTrue(texts(R.id.recycler_pub_pri_survey).containsAll(List.of("คุณดื่มกาแฟวันละกี่แก้ว", "คุณใช้โซเชียลมีเดียใดมากที่สุด")));
        back();
        seeMore("แบบสอบถามทั่วไป");
        // The general list also shows the survey that was missing from home.
        assertTrue(texts(R.id.recycler_pub_pri_survey).containsAll(List.of("ความคิดเห็นต่อบริการขนส่งสาธารณะ", "พฤติกรรมการซื้อของออนไลน์")));
    }

    @Test
    public void oneSurveyOpenedById() {
        home("demo", "demo1234");
        // setClass sends the view intent straight to the deep-link activity, so no matching by the
        // package manager is needed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey-portal.example/public/survey/dosurvey/sid/201"))
                .setClass(RuntimeEnvironment.getApplication(), DeepLinksHandleActivity.class);
        driver.launch(link);
        // The screen shows the private group title along with the survey page.
        assertEquals("แบบสอบถามเฉพาะคุณ", driver.current().getTitle().toString());
        assertEquals("https://survey-portal.example/public/survey/dosurvey/sid/201", page());
        assertTrue(driver.texts().contains("การใช้ชีวิตประจำวัน (ตอนที่ 2)"));

        // demo has done 102: the server's reason is told and home opens.
        driver.launch(new Intent(link).setData(Uri.parse("https://survey-portal.example/public/survey/dosurvey/sid/102")));
        assertEquals("คุณทำแบบสอบถามนี้แล้ว", ShadowToast.getTextOfLatestToast());
        // After the message the app ends up on MainActivity.
        assertEquals("MainActivity", shown());
    }

    private static int seconds(String countdown) {
        // Takes the last eight characters, the hh:mm:ss tail after the status words; e.g. 00:35:10
        // gives 0*3600 + 35*60 + 10 = 2110 seconds. Throws if the text is shorter or the parts are
        // not numbers.
        String[] hms = countdown.substring(countdown.length() - 8).split(":");
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    @Test
    public void pointsPanelAndAdsVideoStatus() throws Exception {
        home("demo", "demo1234");
        // Sums the positive ledger entries whose date starts with the current yyyy-MM, the first
        // seven characters of LocalDate.now().toString(); e.g. entries of 150 and 20 this month
        // and a -300 one give 170.
        int month = 0;
        JSONArray ledger = server.user("demo").getJSONArray("ledger");
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject t = ledger.getJSONObject(i);
            if (t.getInt("point") > 0 && t.getString("date").startsWith(LocalDate.now().toString().substring(0, 7))) month += t.getInt("point");
        }
        // The panel must show the name, that month sum and the 5000 total.
        assertTrue(texts(R.id.point_visualize_container).containsAll(List.of("demo", String.valueOf(month), "5000")));

        // demo watched the ads video 20 minutes ago; the next one is an hour after that.
        View video = driver.current().findViewById(R.id.btn_ads_video);
        // The button stays disabled while the wait runs.
        assertFalse(video.isEnabled());
        int progress = ((ProgressBar) video.findViewById(R.id.ads_video_status_percent_bar)).getProgress();
        // 20 of the 60 minutes gone is about 33%, so progress must start at 33 and stay under 50.
        assertTrue(String.valueOf(progress), progress >= 33 && progress < 50);
        TextView status = video.findViewById(R.id.ads_video_status_percent_status);
        int left = seconds(status.getText().toString());
        // With 20 minutes gone, over 30 and at most 40 minutes may remain, and the text must begin
        // with the wait words and a zero hour.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("ดูวิดีโอถัดไปได้ในอีก 00:") && left > 30 * 60 && left <= 40 * 60);
        // driver.advance moves the test clock forward.
        driver.advance(Duration.ofSeconds(30));
        // After 30 s of clock the countdown must have dropped at least 29 seconds, leaving one
        // second for tick timing.
        assertTrue(status.getText().toString(), seconds(status.getText().toString()) <= left - 29);
        // When the wait runs out, the status is asked once more.
        List<String> asked = new ArrayList<>();
        // Counts status requests when they are queued, not when they are answered, so a request
        // still counts if no reply has come.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("check-available-view")) asked.add(request.getUrl());
        };
        VolleySingleton.getInstance().getRequestQueue().addRequestEventListener(listener);
        // 41 more minutes passes the at most 40 minutes left; one request means the status is
        // asked once rather than on each tick.
        driver.advance(Duration.ofMinutes(41));
        // Removed before asserting, so the listener does not stay on the shared request queue of
        // the singleton.
        VolleySingleton.getInstance().getRequestQueue().removeRequestEventListener(listener);
        assertEquals(1, asked.size());

        click(R.id.point_visualize_exchange_button);
        // The exchange button opens in fragment_outer, over home.
        assertEquals("PointExchangeFragment", at(R.id.fragment_outer));
        back();
        click(R.id.point_visualize_profile_button);
        assertEquals("ProfileFragment", at(R.id.container));
        NavigationView nav = driver.current().findViewById(R.id.nav_view);
        // Opening the profile from the panel also checks the matching drawer item.
        assertTrue(nav.getMenu().findItem(R.id.drawer_account).isChecked());
        drawerItem(R.id.drawer_home);
        click(R.id.point_visualize_current_month_point_button);
        assertEquals("PointIndexFragment", at(R.id.container));
        // The month points button opens the points page and checks the exchange item.
        assertTrue(nav.getMenu().findItem(R.id.drawer_exchange_point).isChecked());
    }

    @Test
    public void serialSurveyBanner() {
        home("demo", "demo1234");
        assertTrue(texts(R.id.snackbar_survey).contains("คุณมีแบบสอบถามต่อเนื่องที่รอตอบ:\nการใช้ชีวิตประจำวัน (ตอนที่ 2)"));
        // Cancel removes the banner, and it stays away on the next home.
        click(R.id.serial_survey_cancel);
        assertFalse(showing("SerialSurveyFragment"));
        drawerItem(R.id.drawer_home);
        assertFalse(showing("SerialSurveyFragment"));
        // Put off 23 hours ago it still waits; 25 hours ago it is back.
        pref("cookie_survey_serial_show_at", ago(Duration.ofHours(23)));
        drawerItem(R.id.drawer_home);
        assertFalse(showing("SerialSurveyFragment"));
        pref("cookie_survey_serial_show_at", ago(Duration.ofHours(25)));
        drawerItem(R.id.drawer_home);
        assertTrue(showing("SerialSurveyFragment"));

        click(R.id.serial_survey_accept);
        assertFalse(showing("SerialSurveyFragment"));
        // Accepting opens the serial survey's page in the web view fragment and removes the
        // banner.
        assertEquals("https://panel-service.example/public/survey/dosurvey/sid/201", page());
        assertTrue(driver.texts().contains("การใช้ชีวิตประจำวัน (ตอนที่ 2)"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeAndSerialSurveyBannerComeBackInANewProcess() throws Exception {
        home("demo", "demo1234");
        // Keeps the home rows to compare after the screen is rebuilt.
        List<String> list = texts(R.id.recycler_survey_list);
        pref("cookie_status", true); // no cookie banner to take the serial survey's place
        // The process goes while in the background: what was static is unset, the screen is
        // made again from its saved state.
        for (Field f : SerialSurveyFragment.class.getDeclaredFields()) {
            // Resets each static non-final field of SerialSurveyFragment: int fields to 0, every
            // other type to null; set(null, null) throws IllegalArgumentException on other
            // primitive types, so only int is handled among them.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == int.class ? (Object) 0 : null);
            }
        }
        // AppDriver keeps its controllers in private fields, read and written here by reflection.
        Field resumed = AppDriver.class.getDeclaredField("resumed"), controllers = AppDriver.class.getDeclaredField("controllers");
        resumed.setAccessible(true);
        controllers.setAccessible(true);
        ActivityController<?> old = (ActivityController<?>) resumed.get(driver);
        Bundle state = new Bundle();
        // Pause, save, stop and destroy run in lifecycle order so the bundle is filled before the
        // old activity ends.
        old.pause().saveInstanceState(state).stop().destroy();
        // Frames wait for the clock, so a spinner left turning cannot hold the test up.
        ShadowChoreographer.setPaused(true);
        // setup(state) creates the new MainActivity with the old intent, restores the saved bundle
        // and brings it to resumed.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, old.get().getIntent()).setup(state);
        ((List<ActivityController<?>>) controllers.get(driver)).add(again);
        // Stores the new controller in the driver's list and as its resumed one, where current()
        // and later helpers read it.
        resumed.set(driver, again);
        driver.settle();
        assertTrue(texts(R.id.snackbar_survey).contains("คุณมีแบบสอบถามต่อเนื่องที่รอตอบ:\nการใช้ชีวิตประจำวัน (ตอนที่ 2)"));
        // The rebuilt home shows the same rows and no running quick-survey spinner.
        assertEquals(list, texts(R.id.recycler_survey_list));
        assertEquals(View.GONE, driver.current().findViewById(R.id.quick_spinner).getVisibility());

        SwipeRefreshLayout pull = driver.current().findViewById(R.id.swipeRefreshLayout);
        pullToRefresh(pull);
        assertFalse(pull.isRefreshing());
        // A refresh on the rebuilt screen stops its spinner and keeps the rows.
        assertEquals(list, texts(R.id.recycler_survey_list));
    }

    @Test
    public void serialSurveyFlaggedWithNoPrivateSurvey() throws Exception {
        home("demo", "demo1234");
        // The drawer is opened before the server switch, so only the home item's reload comes
        // after it.
        NavigationView nav = openDrawer();
        // A server that flags a serial survey while it lists no private survey.
        System.setProperty("yimresearch.server", answering("{\"public\":[],\"private\":[],\"quick\":[],\"info\":[],\"isSerialSurvey\":true}"));
        nav.getMenu().performIdentifierAction(R.id.drawer_home, 0);
        driver.settle();
        assertFalse(showing("SerialSurveyFragment"));
        // With no private survey the banner stays away and the private group shows its empty text.
        assertTrue(texts(R.id.recycler_survey_list).containsAll(List.of("แบบสอบถามเฉพาะคุณ", "ไม่มีข้อมูล")));
    }

    @Test
    public void adIdConsent() throws Exception {
        // somsri has not opted in; the serial survey banner takes the place until put off.
        home("somsri", "somsri1234");
        // The consent fragment is absent at first.
        assertFalse(showing("MacromillFragment"));
        // Putting off the serial banner lets the next home show the consent banner.
        click(R.id.serial_survey_cancel);
        drawerItem(R.id.drawer_home);
        assertTrue(texts(R.id.snackbar_survey).contains("แบบสอบถามนี้ใช้คุกกี้ อ่านรายละเอียดได้ที่ นโยบายคุกกี้"));
        click(R.id.macromill_cancel);
        assertFalse(showing("MacromillFragment"));
        // The first refusal waits a week.
        pref("cookie_updated_at", ago(Duration.ofDays(6)));
        drawerItem(R.id.drawer_home);
        assertFalse(showing("MacromillFragment"));
        pref("cookie_updated_at", ago(Duration.ofDays(8)));
        drawerItem(R.id.drawer_home);
        assertTrue(showing("MacromillFragment"));

        // The server holds no advertising id before consent.
        assertEquals("", server.user("somsri").getString("adsId"));
        click(R.id.macromill_accept);
        assertEquals("https://panel.example/public/cookie-tracking/opt-in", lastOutside().getDataString());
        // The opt-in page gets the saved login Token as a browser header.
        assertEquals(MyApplication.readFromPreferences(MyApplication.getAppContext(), "Token", ""),
                lastOutside().getBundleExtra(Browser.EXTRA_HEADERS).getString("Token"));
        // Accepting also sends the device's id, the one AdIdService gives, to the server, marked
        // as from android.
        assertEquals(AdIdService.ID, server.user("somsri").getString("adsId"));
        assertEquals("android", server.user("somsri").getString("adsIdFrom"));
        drawerItem(R.id.drawer_home);
        assertFalse(showing("MacromillFragment"));
    }

    /** Sends the rating overlay with the comment (the stars are chosen before). */
    private void send(String comment) {
        ((TextView) driver.current().findViewById(R.id.txtComment)).setText(comment);
        // The stars must be set before sending, or the overlay shows the no-stars message.
        click(R.id.sendRating);
    }

    private void stars(float stars) {
        ((RatingBar) driver.current().findViewById(R.id.ratingBar)).setRating(stars);
    }

    @Test
    public void ratingOnceEnoughPointsAndTheStoreForFourStars() throws Exception {
        home("demo", "demo1234");
        assertFalse(showing("RatingFragment"));
        // The drawer tells the app demo's 5000 points; the next home asks for a rating.
        openDrawer();
        drawerItem(R.id.drawer_home);
        assertTrue(showing("RatingFragment"));
        send("");
        // Sending with no stars shows a message and stores nothing on the server.
        assertTrue(driver.texts().contains("กรุณาเลือกจำนวนดาว"));
        assertEquals(0, server.user("demo").getJSONArray("ratings").length());

        stars(5);
        // Five stars show their label under the rating view.
        assertTrue(texts(R.id.rating).contains("ดีมาก"));
        send("ใช้งานง่าย");
        JSONObject rating = server.user("demo").getJSONArray("ratings").getJSONObject(0);
        assertEquals(5, rating.getInt("point"));
        assertEquals("ใช้งานง่าย", rating.getString("feedback"));
        // The rating is stored with its stars, its comment and the code version string 226.
        assertEquals("226", rating.getString("codeVersion"));
        assertFalse(showing("RatingFragment"));
        assertEquals("ขอบคุณสำหรับคะแนนและความคิดเห็น", ShadowToast.getTextOfLatestToast());
        // Three seconds of clock let the delayed store link go out after the thanks message.
        driver.advance(Duration.ofSeconds(3));
        assertEquals("market://details?id=com.welnelio.yimresearch", lastOutside().getDataString());
        drawerItem(R.id.drawer_home);
        // Once answered, the overlay does not come back on the next home.
        assertFalse(showing("RatingFragment"));
    }

    @Test
    public void threeStarsStayInTheApp() throws Exception {
        home("somsri", "somsri1234");
        openDrawer();
        drawerItem(R.id.drawer_home);
        stars(3);
        send("");
        // Three stars are stored like any other rating.
        assertEquals(3, server.user("somsri").getJSONArray("ratings").getJSONObject(0).getInt("point"));
        int outside = driver.outside.size();
        // Four seconds, longer than the five-star case waited, still send nothing outside, so
        // three stars open no store link.
        driver.advance(Duration.ofSeconds(4));
        assertEquals(outside, driver.outside.size());
    }

    @Test
    public void ratingAnsweredAfterTheOverlayIsGone() throws Exception {
        home("somsri", "somsri1234");
        openDrawer();
        drawerItem(R.id.drawer_home);
        stars(4);
        ((DrawerLayout) driver.current().findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Tapped away and Back pressed while the rating is on its way (the server waits).
        synchronized (server) {
            driver.current().findViewById(R.id.sendRating).performClick();
            driver.current().findViewById(R.id.bodyLayout).performClick();
            driver.current().onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the lock is released the rating is stored, and the overlay stays away after.
        driver.settle();
        assertEquals(4, server.user("somsri").getJSONArray("ratings").getJSONObject(0).getInt("point"));
        drawerItem(R.id.drawer_home);
        assertFalse(showing("RatingFragment"));
    }

    @Test
    public void dailyLoginBonusOnceADay() throws Exception {
        home("demo", "demo1234");
        // The bonus popup shows after login.
        assertTrue(showing("LoginBonusPopupFragment"));
        // Tapped around, the popup goes without the bonus and comes back with the next home.
        click(R.id.bodyLayout);
        // A tap on the body closes the popup without the bonus, and a home after a list brings it
        // back.
        assertFalse(showing("LoginBonusPopupFragment"));
        seeMore("แบบสอบถามทั่วไป");
        back();
        assertTrue(showing("LoginBonusPopupFragment"));
        // Points stay at 5000 because no bonus was taken.
        assertEquals(5000, server.user("demo").getInt("Point"));

        // Tapping the popup takes the bonus, 5000 + 10 = 5010, stamps today's date and opens the
        // private survey list.
        click(R.id.popupBackground);
        assertEquals("PubPriSurveyActivity", shown());
        assertEquals("แบบสอบถามเฉพาะคุณ", driver.current().getTitle().toString());
        JSONObject demo = server.user("demo");
        assertEquals(5010, demo.getInt("Point"));
        assertEquals(LocalDate.now().toString(), demo.getString("dailyBonusDate"));
        back();
        assertEquals("MainActivity", shown());
        // After the bonus is taken, going home does not show it again.
        assertFalse(showing("LoginBonusPopupFragment"));
    }

    private static View page(ViewPager pager, int position) {
        // Asks the adapter for the fragment at this position and returns that fragment's view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void quickSurveyTabsAndCreate() {
        // Only logs in, with no policy click; the quick survey activity is then launched directly.
        logIn("demo", "demo1234");
        launch(QuickSurveyActivity.class);
        TabLayout tabs = driver.current().findViewById(R.id.tabs);
        // The tab bar holds 18 tabs.
        assertEquals(18, tabs.getTabCount());
        ViewPager pager = driver.current().findViewById(R.id.quick_viewpager_types);
        // The first tab lists all quick surveys.
        assertTrue(AppDriver.texts(page(pager, 0)).containsAll(List.of("คุณดื่มกาแฟวันละกี่แก้ว", "คุณใช้โซเชียลมีเดียใดมากที่สุด", "คุณชอบเที่ยวทะเลหรือภูเขามากกว่ากัน")));
        // The second tab leaves out one survey listed on the first.
        tabs.getTabAt(1).select();
        driver.settle();
        List<String> news = AppDriver.texts(page(pager, 1));
        assertTrue(news.containsAll(List.of("คุณดื่มกาแฟวันละกี่แก้ว", "คุณออกกำลังกายสัปดาห์ละกี่ครั้ง")));
        assertFalse(news.contains("คุณใช้โซเชียลมีเดียใดมากที่สุด"));
        click(R.id.quick_fab_create);
        // The create button opens its fragment in fragment_outer.
        assertEquals("CreateQuickSurveyFragment", at(R.id.fragment_outer));
    }

    @Test
    public void drawerItems() {
        home("demo", "demo1234");
        // The drawer shows the version string.
        assertTrue(AppDriver.texts(openDrawer()).contains("เวอร์ชัน 2.24.6"));
        // The three arrays match by index: item, page it opens in the container, and action bar
        // title.
        int[] items = {R.id.drawer_news_list, R.id.drawer_exchange_point, R.id.drawer_account, R.id.drawer_intro_friend};
        String[] pages = {"NewsFragment", "PointIndexFragment", "ProfileFragment", "InviteIndexFragment"};
        String[] titles = {"ข่าวสาร", "แลกคะแนน", "บัญชีของฉัน", "ชวนเพื่อน"};
        for (int i = 0; i < items.length; i++) {
            drawerItem(items[i]);
            assertEquals(pages[i], at(R.id.container));
            assertEquals(titles[i], title());
        }

        drawerItem(R.id.drawer_help_feedback);
        // The help item sends an outside intent that carries the mail intent as EXTRA_INTENT, with
        // the support address first in EXTRA_EMAIL.
        Intent mail = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@survey-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The container keeps the page that was open before.
        assertEquals("InviteIndexFragment", at(R.id.container));

        drawerItem(R.id.drawer_secure_policy);
        // The privacy item shows a plain AlertDialog; its positive button closes it.
        assertTrue(AppDriver.texts(driver.dialog().getWindow().getDecorView()).contains("นโยบายความเป็นส่วนตัว"));
        ((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        drawerItem(R.id.drawer_logout);
        assertEquals("LoginActivity", shown());
        // Logout returns to the login activity and clears the login.
        assertFalse(Utils.isAuthenticated());
    }
}
