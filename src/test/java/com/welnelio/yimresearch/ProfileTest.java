/*
 * Robolectric tests that drive the account screens through the running app and then check both the
 * views and the stub server's stored user. The screens covered are profile, avatar upload, basic
 * info, the update gate, the identity review form, phone confirmation by SMS code and password
 * change. seed() rewrites the seed JSON into a temp file, points the yimresearch.seed property at
 * it and resets the server, so tests call it before logging in. The small helpers open drawer and
 * menu items, find the shown fragment's view, and work MaterialDialog buttons, always followed by
 * driver.settle() so the UI and network work finish before the next assertion.
 */
package com.welnelio.yimresearch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.activities.LoginActivity;
import com.welnelio.yimresearch.fragments.BasicInfoFragment;
import com.welnelio.yimresearch.fragments.ChangePasswordFragment;
import com.welnelio.yimresearch.fragments.PointIndexFragment;
import com.welnelio.yimresearch.fragments.ProfileFragment;
import com.welnelio.yimresearch.fragments.ReviewChangeInformation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stub.start.AppDriver;

public class ProfileTest extends AppTestBase {
    /**
     * Runs after every test, whether or not it called seed().
     */
    @After
    public void seedBack() throws Exception {
        // Removes the temp-file path that seed() set, so one test's edited users do not stay in
        // the property for the next test.
        System.clearProperty("yimresearch.seed");
    }

    /** Runs the server on a copy of the seed in which the user has the given fields (null drops one). */
    private void seed(String user, Object... fields) throws Exception {
        // The file is read fresh on each call, so edits made by an earlier seed() call in the same
        // test do not add up.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8));
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            // fields holds name/value pairs, so k moves in steps of two; seed(u, "Gender", -1,
            // "Birthday", "0000-00-00") makes two puts. The user-name check sits in the loop
            // condition, so other users are left as they are and every entry with that UserName is
            // edited. An odd-length fields array would index past its end.
            for (int k = 0; u.getString("UserName").equals(user) && k < fields.length; k += 2) {
                // A null value removes the key instead of storing JSON null; passing "password",
                // null leaves the account with no password at all.
                if (fields[k + 1] == null) u.remove((String) fields[k]);
                else u.put((String) fields[k], fields[k + 1]);
            }
        }
        // One temp file per call, removed when the JVM exits.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(UTF_8));
        // The property has to be set before reset() so that the server reloads from the edited
        // copy.
        System.setProperty("yimresearch.seed", file.getPath());
        server.reset();
    }

    /**
     * Fires the drawer item as if it were chosen, on whichever activity the driver currently
     * shows.
     */
    private void open(int drawerItem) {
        ((NavigationView) driver.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        driver.settle();
    }

    private void menu(int item) {
        // Robolectric's shadow delivers the options-menu click straight to the activity, with no
        // need to open the toolbar overflow.
        shadowOf(driver.current()).clickMenuItem(item);
        driver.settle();
    }

    private View screen(Class<? extends Fragment> type) {
        // Returns the first added fragment of the type; fragments the manager still holds but has
        // not added are skipped.
        for (Fragment f : ((FragmentActivity) driver.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return f.getView();
        }
        // The failure message lists the fragments that are on screen, to show what opened instead.
        throw new AssertionError(type.getSimpleName() + " not shown: " + driver.fragments());
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        driver.settle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String error(View root, int til) {
        // Answers null when the field shows no error, so a test can tell 'no error' apart from an
        // empty message.
        CharSequence e = ((TextInputLayout) root.findViewById(til)).getError();
        return e == null ? null : e.toString();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) driver.dialog();
    }

    private void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        driver.settle();
    }

    /** Chooses an item of the choice dialog that is showing. */
    private void choose(int index) {
        // A single-choice dialog: select the index first, then confirm with the positive button as
        // a user would.
        MaterialDialog choices = dialog();
        choices.setSelectedIndex(index);
        press(choices, DialogAction.POSITIVE);
    }

    /** Taps a row of a list whose touch listener picks the row under the finger. */
    private void tap(RecyclerView list, int position) {
        // Scrolling first makes sure the row is bound; findViewByPosition gives null for a
        // position that has no view.
        list.scrollToPosition(position);
        driver.settle();
        // Hands over to the tap overload that takes the row view itself.
        tap(list, list.getLayoutManager().findViewByPosition(position));
    }

    /** The birthday field of the n-th child in the children's birthday dialog. */
    private EditText child(int n) {
        // The dialog holds one TextInputLayout per child, in order; n counts from zero.
        ViewGroup fields = dialog().getCustomView().findViewById(R.id.layout_children_birthday);
        return ((TextInputLayout) fields.getChildAt(n)).getEditText();
    }

    /** The last intent with this action that the app started outside itself (other apps ask for permissions). */
    private Intent started(String action) {
        // Searches from the newest entry backward, so the latest matching intent wins over earlier
        // ones.
        for (int i = driver.outside.size() - 1; i >= 0; i--) {
            if (action.equals(driver.outside.get(i).getAction())) return driver.outside.get(i);
        }
        throw new AssertionError(action + " not started: " + driver.outside);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Asks the server itself whether the password is the user's. */
    private boolean logsIn(String user, String password) throws Exception {
        // Posts form-encoded credentials to the server's login endpoint directly, so the check
        // does not depend on the app's own session.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/public/api/user/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + user + "&password=" + password).getBytes(UTF_8));
        // optBoolean gives false when "error" is missing, so any reply without an error flag
        // counts as a successful login.
        return !new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).optBoolean("error");
    }

    /**
     * Checks that the profile shows the seeded fields and the unverified-email label, that a
     * failed request shows the error with no dialog, and that a retry sends the check mail.
     */
    @Test
    public void profileShowsTheUserAndSendsTheEmailCheck() throws Exception {
        seed("somsri", "isValidatedEmail", false);
        logIn("somsri", "somsri1234");
        open(R.id.drawer_account);
        View profile = screen(ProfileFragment.class);
        assertTrue(AppDriver.texts(profile).containsAll(Arrays.asList("สมศรี รักเรียน", "somsri", "somsri@example.com",
                "0898765432", "หญิง", "12/08/1995", text(R.string.lbl_email_not_verified))));
        // Nothing answers at this address, so the app's next request fails; the property is set
        // back to the real server below.
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        click(profile, R.id.profile_email_layout);
        // On failure there is no MaterialDialog, only the error text.
        assertFalse(driver.dialog() instanceof MaterialDialog);
        assertTrue(driver.texts().contains(text(R.string.error_unexpected)));
        System.setProperty("yimresearch.server", server.baseUrl());
        click(profile, R.id.profile_email_layout);
        assertTrue(driver.texts().contains(text(R.string.message_check_mail_box)));
        JSONArray outbox = server.outbox();
        // The newest outbox entry must be the check mail to the user, and the server must hold a
        // non-empty activation code for it.
        assertEquals("somsri@example.com", outbox.getJSONObject(outbox.length() - 1).getString("to"));
        assertFalse(server.user("somsri").getString("activeCode").isEmpty());
    }

    @Test
    public void initialUserIsSentToTheFirstSurvey() throws Exception {
        // With Gender -1 and a zero birthday, both fields show the same placeholder label; an
        // initial user is then kept out of basic info.
        seed("somsri", "isInitialUser", true, "Gender", -1, "Birthday", "0000-00-00");
        logIn("somsri", "somsri1234");
        open(R.id.drawer_account);
        View profile = screen(ProfileFragment.class);
        assertEquals("อัปเดต", ((TextView) profile.findViewById(R.id.info_gender)).getText().toString());
        assertEquals("อัปเดต", ((TextView) profile.findViewById(R.id.info_birthday)).getText().toString());
        // Opening basic info is refused: the fragment never appears and an alert is shown in its
        // place.
        menu(R.id.mn_change_information);
        assertFalse(driver.fragments().contains("BasicInfoFragment"));
        assertEquals(text(R.string.message_request_initial_alert), dialog().getContentView().getText().toString());
        // The click happens without settling, so that settle()'s return value is the activity that
        // the confirmation opens.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(driver.settle() instanceof FirstSurveyActivity);
    }

    /**
     * Checks that an interrupted permission answer causes no crash, and that a picked image is
     * uploaded, stored and shown. Also checks that after a logout and a new login the upload runs
     * as the new user.
     */
    @Test
    public void pickedAvatarIsUploadedAndShown() throws Exception {
        logIn("demo", "demo1234");
        open(R.id.drawer_account);
        View profile = screen(ProfileFragment.class);
        assertFalse(AppDriver.texts(profile).contains(text(R.string.lbl_email_not_verified)));
        // The permission request is interrupted: the answer comes with empty arrays.
        click(profile, R.id.info_avatar);
        Activity main = driver.current();
        // Replays the permission answer for the last request code, with empty permission and
        // result arrays.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        driver.settle();
        // Granting afterward makes the next avatar tap go straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView shown = profile.findViewById(R.id.info_avatar);
        Drawable before = shown.getDrawable();
        pickAvatar(profile);

        // The server names the first upload avatar-1.jpg; the app keeps its URL in preferences
        // with a "?v=" query after it.
        assertEquals("avatar-1.jpg", server.user("demo").getString("avatar"));
        String avatar = MyApplication.readFromPreferences(MyApplication.getAppContext(), "Avatar", "");
        assertTrue(avatar, avatar.startsWith(server.baseUrl() + "/files/avatar-1.jpg?v="));
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // The drawable must be a new bitmap, not the one shown before the pick.
        assertNotSame(before, shown.getDrawable());

        // After logging out and in as another member, the upload carries the new token.
        open(R.id.drawer_logout);
        // The second login has to use its own token; otherwise the second user's avatar would not
        // be set on the server.
        logIn("somsri", "somsri1234");
        open(R.id.drawer_account);
        pickAvatar(screen(ProfileFragment.class));
        // Only the prefix is checked, since the number depends on how many uploads the server has
        // stored.
        assertTrue(server.user("somsri").getString("avatar").startsWith("avatar-"));
    }

    private void pickAvatar(View profile) throws Exception {
        // With permissions granted, the avatar tap starts a chooser intent, which is answered
        // below.
        click(profile, R.id.info_avatar);
        Intent chooser = started(Intent.ACTION_CHOOSER);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A 64 by 48 RGB image in the app cache, written as JPEG, stands for the photo the user
        // picks.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // Answers the chooser as if a file was picked, with its file URI as the result data.
        shadowOf(driver.current()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        driver.settle();
    }

    /**
     * Rows are tapped by adapter position, and the saved profile fields below show what each tap
     * changed. choose(2) on row 6 asks for two children, so the birthday dialog has two fields:
     * the stored 10/3/2015 and one new date.
     */
    @Test
    public void basicInfoSavesTheChangedAnswers() throws Exception {
        logIn("demo", "demo1234");
        open(R.id.drawer_account);
        menu(R.id.mn_change_information);
        View info = screen(BasicInfoFragment.class);
        RecyclerView list = info.findViewById(R.id.recycler_change_basic_info);
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("สมรส", "พนักงานบริษัทเอกชน", "กรุงเทพมหานคร")));
        tap(list, 0);
        choose(0);
        tap(list, 4);
        dialog().getInputEditText().setText("1/2 ถนนพระราม 9 กรุงเทพฯ 10310");
        press(dialog(), DialogAction.POSITIVE);
        tap(list, 6);
        choose(2);
        // The birthday dialog opens for two children; the known one is kept, the new one picked.
        assertEquals("10/3/2015", child(0).getText().toString());
        // pickDate's month counts from 1 here: 2018, 6, 1 is saved below as "2018-06-01".
        pickDate(child(1), 2018, 6, 1);
        press(dialog(), DialogAction.POSITIVE);
        click(info, R.id.action_bar_save);

        JSONObject saved = server.user("demo").getJSONObject("profile");
        assertEquals(0, saved.getInt("married"));
        assertEquals("1/2 ถนนพระราม 9 กรุงเทพฯ 10310", saved.getString("detailAddress"));
        assertEquals(2, saved.getInt("isChild"));
        // Both dates are saved as year-month-day and in field order, the stored child first.
        assertEquals("[\"2015-03-10\",\"2018-06-01\"]", saved.getJSONArray("childBirthdays").toString());
        // duty is not tapped in this test; it must come through the save with its stored value.
        assertEquals(2, saved.getInt("duty"));
        // A successful save closes the basic-info screen.
        assertFalse(driver.fragments().contains("BasicInfoFragment"));
    }

    @Test
    public void basicInfoTellsUnreasonableAnswers() throws Exception {
        logIn("demo", "demo1234");
        open(R.id.drawer_account);
        menu(R.id.mn_change_information);
        View info = screen(BasicInfoFragment.class);
        RecyclerView list = info.findViewById(R.id.recycler_change_basic_info);
        tap(list, 10);
        choose(0);
        assertTrue(driver.texts().contains(text(R.string.error_not_reasonable)));
        // A child born when the user was five.
        tap(list, 7);
        // 1995, 1, 1 is the date for the child born when the user was five.
        pickDate(child(0), 1995, 1, 1);
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(driver.texts().contains(text(R.string.error_not_reasonable)));
        click(info, R.id.action_bar_save);
        assertTrue(driver.texts().contains(text(R.string.message_invalid_child_val)));
        // The stored list still holds only the one birthday seeded before the test.
        assertEquals("[\"2015-03-10\"]", server.user("demo").getJSONObject("profile").getJSONArray("childBirthdays").toString());
        assertTrue(driver.fragments().contains("BasicInfoFragment"));
    }

    /**
     * Loads basic info while the server is unreachable: the spinner must be hidden and the error
     * shown. After going back and reopening with the server restored, an address that is too short
     * once trimmed must be refused.
     */
    @Test
    public void basicInfoTellsAFailedLoadAndARefusedSave() throws Exception {
        logIn("demo", "demo1234");
        open(R.id.drawer_account);
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        menu(R.id.mn_change_information);
        View info = screen(BasicInfoFragment.class);
        assertEquals(View.GONE, info.findViewById(R.id.quick_spinner).getVisibility());
        assertTrue(driver.texts().contains(text(R.string.error_unexpected)));
        System.setProperty("yimresearch.server", server.baseUrl());
        // Going back and opening the menu again makes the screen load once more, now from the
        // working server.
        driver.current().onBackPressed();
        driver.settle();
        menu(R.id.mn_change_information);
        info = screen(BasicInfoFragment.class);
        // Five characters here, two once the server trims them: the server refuses the save.
        tap(info.findViewById(R.id.recycler_change_basic_info), 4);
        dialog().getInputEditText().setText("ab   ");
        press(dialog(), DialogAction.POSITIVE);
        // Kept before the save so the assertion below can show that the refused save changed
        // nothing.
        String address = server.user("demo").getJSONObject("profile").getString("detailAddress");
        click(info, R.id.action_bar_save);
        assertTrue(driver.texts().contains(text(R.string.error_cannot_update_profile)));
        // A refused save must show only the error, not the updated message as well.
        assertFalse(driver.texts().contains(text(R.string.message_updated)));
        assertTrue(driver.fragments().contains("BasicInfoFragment"));
        assertEquals(address, server.user("demo").getJSONObject("profile").getString("detailAddress"));
    }

    @Test
    public void updateGateSendsTheUserToBasicInfo() throws Exception {
        // An updateInfoInDays of -1 makes the gate dialog appear right after login.
        seed("demo", "updateInfoInDays", -1);
        logIn("demo", "demo1234");
        Dialog gate = driver.dialog();
        assertTrue(AppDriver.texts(gate.getWindow().getDecorView()).contains("กรุณาตรวจสอบและปรับปรุงข้อมูลส่วนตัวของคุณ"));
        ((AlertDialog) gate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads to basic info; saving there closes it and moves
        // DateReqUpdateInfo past today.
        driver.settle();
        click(screen(BasicInfoFragment.class), R.id.action_bar_save);
        assertFalse(driver.fragments().contains("BasicInfoFragment"));
        assertTrue(LocalDate.parse(server.user("demo").getString("DateReqUpdateInfo")).isAfter(LocalDate.now()));
    }

    /** The identity form, as a user without a phone is sent there: the exchange screen asks for one first. */
    private View reviewForm() {
        // The exchange button checks for a phone number first; the seeded empty CellPhoneNumber
        // makes it show the notice, whose positive button opens the form.
        open(R.id.drawer_exchange_point);
        click(screen(PointIndexFragment.class), R.id.point_exchange);
        MaterialDialog notice = dialog();
        assertEquals(text(R.string.message_exchange_no_phone_alert), notice.getContentView().getText().toString());
        press(notice, DialogAction.POSITIVE);
        return screen(ReviewChangeInformation.class);
    }

    /**
     * Checks that the ID-card notice opens the upload page in a browser intent, and that invalid
     * name or birthday input blocks the whole submit. A valid submit applies the new email at
     * once, resets its verification and mails it, while name, gender and birthday wait under
     * "review".
     */
    @Test
    public void reviewAppliesTheEmailAndQueuesTheIdentity() throws Exception {
        seed("somsri", "CellPhoneNumber", "", "phoneRequired", false);
        logIn("somsri", "somsri1234");
        View review = reviewForm();
        assertEquals(View.VISIBLE, review.findViewById(R.id.notice_id_card).getVisibility());
        assertTrue(AppDriver.texts(review).contains("กรุณาอัปโหลดรูปบัตรประชาชนเพื่อยืนยันตัวตน ก่อนแลกของรางวัลหรือทำแบบสอบถามบางรายการ"));
        click(review, R.id.notice_id_card_button);
        assertTrue(started(Intent.ACTION_VIEW).getDataString().endsWith("/public/user/upload-id-card"));

        type(review, R.id.info_email, "somsri.r@example.com");
        type(review, R.id.info_fullname, "สมศรี 2");
        click(review, R.id.submit);
        assertEquals("ชื่อ-นามสกุลไม่ถูกต้อง", error(review, R.id.til_info_fullname));
        // 2015, 1, 2 makes the user too young, so the birthday error below blocks the submit.
        pickDate(review.findViewById(R.id.info_birthday), 2015, 1, 2);
        click(review, R.id.submit);
        assertEquals(text(R.string.error_birthday_old_invalid), error(review, R.id.til_info_birthday));
        // Because the submit was blocked, the email typed earlier has not reached the server.
        assertEquals("somsri@example.com", server.user("somsri").getString("Email"));

        type(review, R.id.info_fullname, "สมศรี ใจงาม");
        ((RadioGroup) review.findViewById(R.id.info_gender)).check(R.id.gender_male);
        pickDate(review.findViewById(R.id.info_birthday), 1996, 1, 2);
        click(review, R.id.submit);
        assertFalse(driver.fragments().contains("ReviewChangeInformation"));
        JSONObject somsri = server.user("somsri");
        assertEquals("somsri.r@example.com", somsri.getString("Email"));
        assertFalse(somsri.getBoolean("isValidatedEmail"));
        assertEquals("somsri.r@example.com", server.outbox().getJSONObject(server.outbox().length() - 1).getString("to"));
        // The male button is sent as Gender "0"; pickDate(1996, 1, 2) becomes "1996-01-02", and
        // FullName stays as it was until the review is decided.
        assertEquals("{\"FullName\":\"สมศรี ใจงาม\",\"Gender\":\"0\",\"Birthday\":\"1996-01-02\"}", somsri.getJSONObject("review").toString());
        assertEquals("สมศรี รักเรียน", somsri.getString("FullName"));

        review = reviewForm();
        // When the form is opened again, each queued field shows its in-review message.
        for (int id : new int[]{R.id.message_fullname_inreview, R.id.message_gender_inreview, R.id.message_birthday_inreview}) {
            assertEquals(View.VISIBLE, review.findViewById(id).getVisibility());
        }
        assertEquals("สมศรี ใจงาม", ((EditText) review.findViewById(R.id.info_fullname)).getText().toString());
        // The queued birthday comes back as day/month/year, "02/01/1996", and the queued name can
        // no longer be edited.
        assertEquals("02/01/1996", ((EditText) review.findViewById(R.id.info_birthday)).getText().toString());
        assertFalse(review.findViewById(R.id.info_fullname).isEnabled());
    }

    /**
     * Checks that a number the server already has is refused with an error on the field. For a new
     * number, the code from the stub's log must be typed: a wrong code leaves the phone unsaved,
     * the right one saves it and closes the form.
     */
    @Test
    public void reviewConfirmsANewPhoneBySmsCode() throws Exception {
        seed("somsri", "CellPhoneNumber", "", "phoneRequired", false);
        logIn("somsri", "somsri1234");
        View review = reviewForm();
        type(review, R.id.info_cellphonenumber, "0812345678");
        click(review, R.id.submit);
        assertEquals("หมายเลขโทรศัพท์นี้ถูกใช้แล้ว", error(review, R.id.til_info_cellphonenumber));

        type(review, R.id.info_cellphonenumber, "0891112222");
        click(review, R.id.submit);
        String sent = ShadowLog.getLogsForTag("FirebaseAuthStub").get(0).msg;
        // The stub logs the number in +66 form, with the leading 0 dropped: 0891112222 becomes
        // +66891112222, and the code follows as the last six characters.
        assertTrue(sent, sent.startsWith("Verification code for +66891112222: "));
        sent = sent.substring(sent.length() - 6);
        // Any code other than the one sent counts as wrong; if the code sent was 000000, 111111 is
        // typed instead.
        dialog().getInputEditText().setText(sent.equals("000000") ? "111111" : "000000");
        press(dialog(), DialogAction.POSITIVE);
        assertEquals("The verification code is wrong; check the code or request a new one.", dialog().getContentView().getText().toString());
        // After the wrong code, the phone on the server is still empty.
        assertEquals("", server.user("somsri").getString("CellPhoneNumber"));
        dialog().getInputEditText().setText(sent);
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(driver.fragments().contains("ReviewChangeInformation"));
        assertEquals("0891112222", server.user("somsri").getString("CellPhoneNumber"));
    }

    /**
     * Checks that a form whose changes have all been taken back reports that nothing changed, and
     * that the server keeps the stored email.
     */
    @Test
    public void reviewSendsOnlyWhatIsStillChanged() throws Exception {
        seed("somsri", "CellPhoneNumber", "", "phoneRequired", false);
        logIn("somsri", "somsri1234");
        View review = reviewForm();
        type(review, R.id.info_email, "somsri.r@example.com");
        pickDate(review.findViewById(R.id.info_birthday), 2015, 1, 2);
        click(review, R.id.submit);
        assertEquals(text(R.string.error_birthday_old_invalid), error(review, R.id.til_info_birthday));
        // Both changes taken back: nothing is left to send.
        type(review, R.id.info_email, "somsri@example.com");
        // 1995, 8, 12 is the seeded birthday, shown as 12/08/1995 on the profile.
        pickDate(review.findViewById(R.id.info_birthday), 1995, 8, 12);
        click(review, R.id.submit);
        assertTrue(driver.texts().contains(text(R.string.error_not_change_update_profile)));
        assertEquals("somsri@example.com", server.user("somsri").getString("Email"));
    }

    /**
     * Checks that a sign-in failing for network reasons shows the general error and saves nothing.
     * Verification completed from the SMS with the same code then submits the form and saves the
     * phone.
     */
    @Test
    public void reviewToldOfAFailedSignInThenSubmitsOnAutomaticVerification() throws Exception {
        seed("somsri", "CellPhoneNumber", "", "phoneRequired", false);
        logIn("somsri", "somsri1234");
        View review = reviewForm();
        type(review, R.id.info_cellphonenumber, "0891112222");
        click(review, R.id.submit);
        String sent = ShadowLog.getLogsForTag("FirebaseAuthStub").get(0).msg;
        sent = sent.substring(sent.length() - 6);
        // The typed code cannot be checked for want of network.
        Field instance = FirebaseAuth.class.getDeclaredField("instance");
        // Swaps the static FirebaseAuth instance for one whose signInWithCredential always fails
        // with a network exception.
        instance.setAccessible(true);
        Object auth = instance.get(null);
        instance.set(null, new FirebaseAuth() {
            @Override public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
                return Tasks.forException(new FirebaseNetworkException("A network error has occurred."));
            }
        });
        try {
            dialog().getInputEditText().setText(sent);
            press(dialog(), DialogAction.POSITIVE);
        } finally {
            // The instance is put back even if the press throws, so the swap does not reach any
            // later step.
            instance.set(null, auth);
        }
        // After the failure there is no MaterialDialog left, only the error text.
        assertFalse(driver.dialog() instanceof MaterialDialog);
        assertTrue(driver.texts().contains(text(R.string.error_unexpected)));
        assertEquals("", server.user("somsri").getString("CellPhoneNumber"));
        // Then the device reads the code from the SMS itself.
        ReviewChangeInformation form = (ReviewChangeInformation) ((FragmentActivity) driver.current())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
        // The verification id the form kept from sending the code is read by reflection and paired
        // with the code to build the credential that automatic SMS reading would deliver.
        Field id = ReviewChangeInformation.class.getDeclaredField("verificationIdString");
        id.setAccessible(true);
        // Delivering it through the form's own callback submits with no code typed.
        form.otpCallBack().onVerificationCompleted(PhoneAuthProvider.getCredential((String) id.get(form), sent));
        driver.settle();
        assertFalse(driver.fragments().contains("ReviewChangeInformation"));
        assertEquals("0891112222", server.user("somsri").getString("CellPhoneNumber"));
    }

    /**
     * Checks that a repeat that does not match is caught on the form, that a wrong old password
     * comes back as the server's toast, and that the right one changes the password and closes the
     * form. The old password then fails and the new one works against the server.
     */
    @Test
    public void passwordIsChangedFromTheProfileMenu() throws Exception {
        logIn("demo", "demo1234");
        open(R.id.drawer_account);
        menu(R.id.mn_reset_pass);
        View form = screen(ChangePasswordFragment.class);
        type(form, R.id.txt_old_password, "demo1234");
        type(form, R.id.txt_new_password, "newpass99");
        type(form, R.id.txt_re_password, "newpass98");
        click(form, R.id.action_bar_save);
        assertEquals(text(R.string.message_wrong_rePassword), error(form, R.id.til_re_password));
        // The repeat is corrected below, so this save fails only on the old password.
        type(form, R.id.txt_old_password, "wrong");
        type(form, R.id.txt_re_password, "newpass99");
        click(form, R.id.action_bar_save);
        assertEquals("รหัสผ่านเดิมไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        type(form, R.id.txt_old_password, "demo1234");
        click(form, R.id.action_bar_save);
        assertEquals("เปลี่ยนรหัสผ่านเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        assertFalse(driver.fragments().contains("ChangePasswordFragment"));
        // Checked against the server itself, not through the app.
        assertTrue(logsIn("demo", "newpass99"));
        assertFalse(logsIn("demo", "demo1234"));
    }

    /**
     * Checks that an account with no password, logged in through LINE, is sent from the exchange
     * screen to set one. The old-password field is hidden, and the new password then works against
     * the server.
     */
    @Test
    public void passwordIsSetFromTheExchangeScreen() throws Exception {
        // With the password key removed, the account has no password to log in with.
        seed("demo", "password", null);
        Activity login = launch(LoginActivity.class);
        login.findViewById(R.id.btn_line_submit).performClick();
        driver.settle();
        // Answers the LINE login intent the button started, giving the subject of the ID token as
        // the only extra.
        shadowOf(login).receiveResult(started(LineLoginApi.ACTION_LOGIN), Activity.RESULT_OK,
                new Intent().putExtra(LineLoginApi.EXTRA_ID_TOKEN_SUBJECT, "line-demo"));
        driver.settle();
        open(R.id.drawer_exchange_point);
        click(screen(PointIndexFragment.class), R.id.point_exchange);
        // With no password on the account, the exchange button shows the password notice.
        assertEquals(text(R.string.message_exchange_no_pass_alert), dialog().getContentView().getText().toString());
        press(dialog(), DialogAction.POSITIVE);
        View form = screen(ChangePasswordFragment.class);
        // No old password is asked for when none is set yet.
        assertEquals(View.GONE, form.findViewById(R.id.til_old_password).getVisibility());
        type(form, R.id.txt_new_password, "first123");
        type(form, R.id.txt_re_password, "first123");
        click(form, R.id.action_bar_save);
        assertEquals("เปลี่ยนรหัสผ่านเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        assertTrue(logsIn("demo", "first123"));
    }
}
