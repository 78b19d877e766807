/*
 * Covers the finish-register form, its notice popup and the phone-confirmed sign-up, driving each
 * through its real screens and checking the server and Utils afterwards. open puts a fragment into
 * the given container and settles. type, submitSignup and enterCode fill in fields and press
 * buttons, with a settle after each press. smsCode reads the sign-up code back from the last
 * message logged under the FirebaseAuthStub tag, so enterCode must follow a submit that logged
 * one.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.activities.LoginActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.FinishRegisterFragment;
import com.welnelio.yimresearch.fragments.FinishRegisterNoticesPopupFragment;
import com.welnelio.yimresearch.fragments.SignupFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import fr.ganfra.materialspinner.MaterialSpinner;
import stub.start.AppDriver;

/**
 * The finish-register form and its notice (opened in MainActivity) and the sign-up form (opened in
 * LoginActivity's frame_signup): nothing in the app opens them, so the tests put them where they live.
 */
public class RegisterTest extends AppTestBase {
    @Test
    public void finishRegisterFormSavesTheProfileAndShowsFieldErrors() throws Exception {
        // The form is opened over home once nong is logged in.
        Activity form = open(logIn("nong", "nong1234"), R.id.fragment_outer, new FinishRegisterFragment());
        // Saving the empty form puts an error on every required field.
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        // Each error is compared with the app's own string resource, not with literal text.
        assertEquals(text(R.string.error_username_4_characters), error(form, R.id.til_info_username));
        assertEquals(text(R.string.error_fullname), error(form, R.id.til_info_fullname));
        assertEquals(text(R.string.error_birthday), error(form, R.id.til_info_birthday));
        assertEquals(text(R.string.error_address), error(form, R.id.til_info_address));
        assertEquals(text(R.string.error_select_gender), ((TextView) form.findViewById(R.id.error_gender)).getText().toString());
        assertEquals(text(R.string.error_married_status), ((TextView) form.findViewById(R.id.error_married_status)).getText().toString());

        type(form, R.id.info_username, "somsri");
        type(form, R.id.info_fullname, "นงนุช ใจงาม");
        form.findViewById(R.id.gender_female).performClick();
        pickDate(form.findViewById(R.id.info_birthday), 1990, 5, 15);
        ((RadioGroup) form.findViewById(R.id.info_married_status)).getChildAt(1).performClick();
        type(form, R.id.info_address, "12/3 ถนนสุขุมวิท กรุงเทพฯ");
        // Spinner rows count from 1 (0 is the hint): one child, 3 members, employee, own business ...
        int[] spinners = {R.id.info_child, R.id.info_family_members, R.id.position, R.id.occupation, R.id.info_individualIncome,
                R.id.info_family_income, R.id.province, R.id.phone_card};
        // The row for each spinner at the same index in spinners.
        int[] rows = {2, 3, 2, 3, 4, 5, 1, 1};
        // Selections are set directly and then settled, so the child-count spinner's listener can
        // add the birthday fields.
        for (int i = 0; i < spinners.length; i++) ((MaterialSpinner) form.findViewById(spinners[i])).setSelection(rows[i]);
        driver.settle();
        LinearLayout children = form.findViewById(R.id.layout_children_birthday_signup);
        // Row 2 of the child spinner yields one birthday field.
        assertEquals(1, children.getChildCount());
        pickDate(((TextInputLayout) children.getChildAt(0)).getEditText(), 2015, 3, 10);
        // The server's field errors are shown on the form
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        // somsri is already taken on the server, whose message shows in the form's error view.
        assertEquals("ชื่อผู้ใช้นี้ถูกใช้แล้ว", ((TextView) form.findViewById(R.id.error)).getText().toString());

        // A free username lets the save go through.
        type(form, R.id.info_username, "nong_fr");
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        // The form is closed and the success message is on screen.
        assertFalse(driver.fragments().contains("FinishRegisterFragment"));
        assertTrue(driver.texts().contains(text(R.string.success_finish_register)));
        assertEquals("nong_fr", Utils.getUserName());
        // FirstSurveyTest's shared check verifies the rest of nong's saved answers and returns the
        // saved profile.
        JSONObject profile = FirstSurveyTest.assertNongsAnswersSaved("nong_fr");
        // The child's date, picked with month 3, is stored as 2015-03-10.
        assertEquals("[\"2015-03-10\"]", profile.getJSONArray("childBirthdays").toString());
    }

    @Test
    public void finishRegisterNoticeLeadsToTheFirstSurveyOrLogsOut() {
        FragmentActivity home = (FragmentActivity) logIn("nong", "nong1234");
        // The notice is shown straight on home's fragment manager as a dialog.
        FinishRegisterNoticesPopupFragment.newInstance().show(home.getSupportFragmentManager(), null);
        driver.settle();
        driver.dialog().findViewById(R.id.btn_finish_register).performClick();
        // Finishing the registration opens the first survey and destroys home.
        assertTrue(String.valueOf(driver.settle()), driver.current() instanceof FirstSurveyActivity);
        assertTrue(home.isDestroyed());

        // A fresh home is needed for the logout branch, since the first one was destroyed.
        home = (FragmentActivity) launch(MainActivity.class);
        FinishRegisterNoticesPopupFragment.newInstance().show(home.getSupportFragmentManager(), null);
        driver.settle();
        driver.dialog().findViewById(R.id.btn_logout).performClick();
        assertTrue(String.valueOf(driver.settle()), driver.current() instanceof LoginActivity);
        // Logging out returns to the login screen and ends the session.
        assertFalse(Utils.isAuthenticated());
    }

    @Test
    public void signupConfirmsThePhoneBySmsCodeAndRegisters() throws Exception {
        Activity login = open(launch(LoginActivity.class), R.id.frame_signup, new SignupFragment());
        submitSignup(login, "new@example.com", "0891112222", "secret12");
        // The number typed with a leading 0 is shown in international form, 0891112222 becoming
        // +66891112222.
        assertTrue(dialogTexts().contains("กรอกรหัส 6 หลักที่ส่งไปยัง +66891112222\nไม่ได้รับ SMS? แจ้งปัญหา"));
        // Entering the right code completes the sign-up.
        enterCode(smsCode());

        JSONObject user = server.user("new@example.com");
        assertEquals("0891112222", user.getString("CellPhoneNumber"));
        assertTrue(user.getBoolean("isInitialUser") && user.getBoolean("hasPassword"));
        // The first mail in the server's outbox goes to the new address.
        assertEquals("new@example.com", server.outbox().getJSONObject(0).getString("to"));
        assertTrue(Utils.isAuthenticated());
    }

    @Test
    public void signupRefusesAWrongCodeAndShowsTheServersMessageForATakenEmailOrPhone() {
        Activity login = open(launch(LoginActivity.class), R.id.frame_signup, new SignupFragment());
        submitSignup(login, "demo@example.com", "0891112222", "secret12");
        String code = smsCode();
        // Keeps the first five digits and changes the last (a 9 becomes 0, anything else becomes
        // 9), so the code entered is always wrong.
        enterCode(code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : '9'));
        assertTrue(dialogTexts().contains("The verification code is wrong; check the code or request a new one."));
        // The right code passes the phone check, but the server refuses the email and its message
        // is shown on the form.
        enterCode(code);
        assertEquals("อีเมลนี้ถูกใช้แล้ว", ((TextView) login.findViewById(R.id.signup_error)).getText().toString());

        // The second try uses a new email but a phone the server already holds, and it needs a new
        // code from this submit.
        submitSignup(login, "new@example.com", "0812345678", "secret12");
        enterCode(smsCode());
        assertEquals("หมายเลขโทรศัพท์นี้ถูกใช้แล้ว", ((TextView) login.findViewById(R.id.signup_error)).getText().toString());
        // Neither refusal creates the account or logs anyone in.
        assertNull(server.user("new@example.com"));
        assertFalse(Utils.isAuthenticated());
    }

    /** Puts the fragment into the activity's container through its FragmentManager, as a screen is opened. */
    private Activity open(Activity activity, int container, Fragment fragment) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(container, fragment).addToBackStack(null).commit();
        // The replace goes on the back stack, so Back closes the screen; settling runs the commit
        // and returns the activity on top.
        return driver.settle();
    }

    private static String text(int id) {
        return MyApplication.getAppContext().getString(id);
    }

    private static String error(Activity form, int layout) {
        // String.valueOf turns a missing error into "null", so a field without an error never
        // equals an error string.
        return String.valueOf(((TextInputLayout) form.findViewById(layout)).getError());
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private void submitSignup(Activity login, String email, String phone, String password) {
        type(login, R.id.txt_signup_email, email);
        type(login, R.id.txt_signup_tel, phone);
        type(login, R.id.txt_signup_password, password);
        login.findViewById(R.id.submit_signup).performClick();
        // Settling lets the verification run and its code dialog appear.
        driver.settle();
    }

    /** The code the Firebase Auth stand-in logged for the latest verification. */
    private static String smsCode() {
        // Only the latest entry counts, so each call gets the code of the most recent
        // verification; with no entries logged, get(-1) throws.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAuthStub");
        String message = logged.get(logged.size() - 1).msg;
        // The code is the message's last six characters.
        return message.substring(message.length() - 6);
    }

    private void enterCode(String code) {
        // The dialog showing now must be the code prompt.
        MaterialDialog dialog = (MaterialDialog) driver.dialog();
        dialog.getInputEditText().setText(code);
        // The positive button submits the code typed in.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
    }

    private List<String> dialogTexts() {
        // Gathers the texts of the dialog's whole window, its title and content included.
        return AppDriver.texts(driver.dialog().getWindow().getDecorView());
    }
}
