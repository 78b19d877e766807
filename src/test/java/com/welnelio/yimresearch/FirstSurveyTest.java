package com.welnelio.yimresearch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.database.Database;
import com.welnelio.yimresearch.fragments.FirstSurveyEditTextFragment;
import com.welnelio.yimresearch.fragments.FirstSurveySingleChoiceFragment;
import com.welnelio.yimresearch.extras.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The first profile survey of an initial user (seed user nong), opened from the home's prompt. */
public class FirstSurveyTest extends AppTestBase {
    /** The survey fragments keep their answer store in static fields, opened on the database of the
     *  first test of this JVM: point them at this test's database. */
    @Before
    public void reopenStaticSurveyStores() throws Exception {
        DBFirstSurvey fresh = new DBFirstSurvey();
        for (Class<?> type : new Class<?>[]{FirstSurveyEditTextFragment.class, FirstSurveySingleChoiceFragment.class}) {
            Field field = type.getDeclaredField("dbFirstSurveyData");
            field.setAccessible(true);
            Object store = field.get(null);
            for (String name : new String[]{"mHelper", "mDatabase"}) {
                Field connection = Database.class.getDeclaredField(name);
                connection.setAccessible(true);
                connection.set(store, connection.get(fresh));
            }
        }
    }

    @Test
    public void initialUserAnswersTheFirstSurveyFromTheHomePromptAndGoesHome() throws Exception {
        openFromHomePrompt(logIn("nong", "nong1234"));
        answer(11, "nong_fs");
        answer(12, "นงนุช ใจงาม");
        // nong has a phone number and a password, so questions 13 and 14 pass by
        choose(15, 1);
        assertQuestion(16);
        pickDate(field(), 1990, 5, 15);
        next();
        choose(0, 1);
        choose(1, 1);
        choose(2, 2);
        choose(3, 0);
        answer(4, "12/3 ถนนสุขุมวิท กรุงเทพฯ");
        choose(5, 0);
        // One child: the birthday dialog; a child born when the parent was five is refused
        choose(6, 1);
        pickDate(childField(), 1995, 1, 1);
        ((MaterialDialog) driver.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        assertEquals(text(R.string.error_not_reasonable), ShadowToast.getTextOfLatestToast());
        choose(6, 1);
        pickDate(childField(), 2015, 3, 10);
        ((MaterialDialog) driver.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        choose(8, 2);
        choose(9, 3);
        // A family income below one's own is refused
        choose(10, 1);
        assertInform(text(R.string.error_not_reasonable), Color.RED);
        choose(10, 4);

        assertTrue(driver.texts().contains("บันทึกข้อมูลเรียบร้อยแล้ว"));
        assertEquals("nong_fs", Utils.getUserName());
        JSONObject profile = assertNongsAnswersSaved("nong_fs");
        assertEquals("12/3 ถนนสุขุมวิท กรุงเทพฯ", profile.getString("detailAddress"));
        assertEquals("[\"2015-03-10\"]", profile.getJSONArray("childBirthdays").toString());

        driver.current().findViewById(R.id.goto_survey_page).performClick();
        Activity home = driver.settle();
        assertTrue(String.valueOf(home), home instanceof MainActivity);
        assertEquals(View.GONE, home.findViewById(R.id.alert_message_top).getVisibility());
    }

    @Test
    public void textAnswersAreCheckedKeptAndResumedAfterARestart() {
        openFromHomePrompt(logIn("nong", "nong1234"));
        // An empty answer is told at once; a taken user name is refused by the server
        answer(11, "");
        assertInform(text(R.string.error_username), Color.RED);
        answer(11, "demo");
        assertInform("ชื่อผู้ใช้นี้ถูกใช้แล้ว", Color.RED);
        answer(11, "nong_fs");
        // A warning shows and stays: the answer is not kept
        answer(12, "Nong 2");
        assertQuestion(12);
        assertInform("ชื่อ-นามสกุลมีตัวเลข กรุณาตรวจสอบอีกครั้ง", Color.parseColor("#FFA500"));

        // The app is opened again: the survey resumes at the first unanswered question
        driver.current().finish();
        driver.settle();
        openFromHomePrompt(launch(MainActivity.class));
        assertQuestion(12);
        assertEquals("", field().getText().toString());
        answer(12, "นงนุช ใจงาม");
        assertQuestion(15);

        // Back passes by the phone and password questions too and shows the kept answer; next goes on
        driver.current().findViewById(R.id.btnPrev).performClick();
        driver.settle();
        assertQuestion(12);
        assertEquals("นงนุช ใจงาม", field().getText().toString());
        driver.current().findViewById(R.id.btnPrev).performClick();
        driver.settle();
        assertQuestion(11);
        assertEquals("nong_fs", field().getText().toString());
        assertEquals(View.GONE, driver.current().findViewById(R.id.btnPrev).getVisibility());
        next();
        next();
        assertQuestion(15);
    }

    @Test
    public void aFailedPostIsToldAndBackFromTheFinishPageGoesToTheLastQuestion() {
        Activity home = logIn("nong", "nong1234");
        // Every answer is kept from an earlier run whose post never reached the server
        String[] kept = {"usernames", "nong_fs", "Fullname", "นงนุช ใจงาม", "cellPhoneNumber", "", "password", "nong5678",
                "gender", "1", "birthday", "15/05/1990", "married", "1", "duty", "1", "career", "2", "province", "0",
                "detailAddress", "12/3 ถนนสุขุมวิท กรุงเทพฯ", "cardProvider", "0", "isChild", "0", "memberOfFamily", "2",
                "ownIncome", "3", "incomeOfFamily", "4"};
        for (int i = 0; i < kept.length; i += 2) new DBFirstSurvey().insert(kept[i], kept[i + 1]);
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        openFromHomePrompt(home);
        assertEquals(text(R.string.error_no_connection), ((TextView) driver.current().findViewById(R.id.confirm_result)).getText().toString());
        System.setProperty("yimresearch.server", server.baseUrl());

        // Back from the finish page shows the last question; answering it posts again
        driver.current().onBackPressed();
        driver.settle();
        choose(10, 4);
        assertTrue(driver.texts().contains("บันทึกข้อมูลเรียบร้อยแล้ว"));
        // Turning the device makes the page again, with the sent answers gone
        driver.current().recreate();
        assertTrue(driver.settle() instanceof FirstSurveyActivity);
    }

    @Test
    public void theProgressDialogGoesWhenTheCodeIsWrongOrSentAgain() throws Exception {
        // nong without a phone number, so the phone question is asked
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.replace("\"CellPhoneNumber\": \"0823456789\"", "\"CellPhoneNumber\": \"\", \"phoneRequired\": false").getBytes(UTF_8));
        System.setProperty("yimresearch.seed", file.getPath());
        server.reset();
        System.clearProperty("yimresearch.seed");

        openFromHomePrompt(logIn("nong", "nong1234"));
        answer(11, "nong_fs");
        answer(12, "นงนุช ใจงาม");
        answer(13, "0823456789");
        // A wrong code and a new code each leave only the code dialog; the right code goes on
        String sent = ShadowLog.getLogsForTag("FirebaseAuthStub").get(0).msg.replaceAll(".*: ", "");
        MaterialDialog code = (MaterialDialog) driver.dialog();
        code.getInputEditText().setText(sent.equals("000000") ? "111111" : "000000");
        code.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        assertFalse(progressShowing());
        ((MaterialDialog) driver.dialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        driver.settle();
        assertFalse(progressShowing());
        sent = ShadowLog.getLogsForTag("FirebaseAuthStub").get(1).msg.replaceAll(".*: ", "");
        code = (MaterialDialog) driver.dialog();
        code.getInputEditText().setText(sent);
        code.getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        assertQuestion(15);
        assertFalse(progressShowing());
    }

    private boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof MaterialDialog && ((MaterialDialog) d).getProgressBar() != null) return true;
        }
        return false;
    }

    /** Checks that nong's answers (the same in the first survey and the finish-register form)
     *  were saved under the new user name; answers the saved profile. */
    static JSONObject assertNongsAnswersSaved(String userName) throws Exception {
        JSONObject nong = server.user(userName), profile = nong.getJSONObject("profile");
        assertEquals("นงนุช ใจงาม 1990-05-15 1", nong.getString("FullName") + " " + nong.getString("Birthday") + " " + nong.getInt("Gender"));
        assertFalse(nong.getBoolean("isInitialUser"));
        StringBuilder ids = new StringBuilder();
        for (String key : new String[]{"married", "duty", "career", "province", "cardProvider", "isChild", "memberOfFamily", "ownIncome", "incomeOfFamily"}) {
            ids.append(profile.getInt(key)).append(' ');
        }
        assertEquals("1 2 3 1 1 1 3 4 5 ", ids.toString());
        return profile;
    }

    private void openFromHomePrompt(Activity home) {
        TextView prompt = home.findViewById(R.id.alert_message_top);
        assertEquals(text(R.string.message_survey_initial_limited), prompt.getText().toString());
        prompt.performClick();
        assertTrue(driver.settle() instanceof FirstSurveyActivity);
    }

    private static String text(int id) {
        return MyApplication.getAppContext().getString(id);
    }

    private void assertQuestion(int id) {
        Activity survey = driver.current();
        TextView shown = survey.findViewById(R.id.first_survey_text_question);
        if (shown == null) shown = survey.findViewById(R.id.first_survey_question);
        assertEquals(survey.getResources().getStringArray(R.array.changeinfo_long_question)[id], shown.getText().toString());
    }

    private void assertInform(String message, int color) {
        TextView inform = driver.current().findViewById(R.id.validateResult);
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.inform_validate).getVisibility());
        assertEquals(message, inform.getText().toString());
        assertEquals(color, inform.getCurrentTextColor());
    }

    private EditText field() {
        return driver.current().findViewById(R.id.first_survey_text_answer);
    }

    private EditText childField() {
        LinearLayout fields = ((MaterialDialog) driver.dialog()).getCustomView().findViewById(R.id.layout_children_birthday);
        return ((TextInputLayout) fields.getChildAt(0)).getEditText();
    }

    /** Types the answer to the question shown and presses the keyboard's done. */
    private void answer(int question, String text) {
        assertQuestion(question);
        field().setText(text);
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.settle();
    }

    private void choose(int question, int row) {
        assertQuestion(question);
        ListView list = driver.current().findViewById(R.id.list_answer);
        list.getChildAt(row - list.getFirstVisiblePosition()).performClick();
        driver.settle();
    }

    private void next() {
        driver.current().findViewById(R.id.btnNext).performClick();
        driver.settle();
    }
}
