/*
 * Drives the quick-survey screens through the app's UI and checks them against the server's
 * records. Each test logs in as demo and opens a category tab or the home list, then taps a row.
 * The helpers tab, question and answer then find the stacked DoQuickSurveyFragment in
 * fragment_outer, pick a choice by its label and submit it. After that, votes reads the server's
 * quickVotes for demo. Every UI step is followed by driver.settle so queued work finishes before
 * the next check, and the pie chart and pull-to-refresh are driven by hand because no frames are
 * drawn.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.tabs.TabLayout;
import com.welnelio.yimresearch.activities.PubPriSurveyActivity;
import com.welnelio.yimresearch.activities.QuickSurveyActivity;
import com.welnelio.yimresearch.fragments.CreateQuickSurveyFragment;
import com.welnelio.yimresearch.fragments.DoQuickSurveyFragment;
import com.welnelio.yimresearch.fragments.QuickSurveyListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stub.start.AppDriver;

/** Quick surveys: the category tabs, answering, the results and creating one. */
@Config(qualifiers = "h1200dp") // tall enough for home's survey list below its points panel
public class QuickSurveyTest extends AppTestBase {

    /** Drags the list down from its top and lets go, as a pull to refresh. */
    void pull(View page) {
        SwipeRefreshLayout refresh = page.findViewById(R.id.swipeRefreshLayout);
        // The drag runs down the middle of the layout, so the layout must already have its width.
        float x = refresh.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // All events share the same downTime; the pointer goes down 10 px from the top.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves of 30 px each, 10 ms apart, carry the pointer from y=40 to y=610. This
            // 600 px drag is what the isRefreshing assertion below relies on to have started a
            // refresh.
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 30, 0));
        }
        // The release at y=610, 220 ms after the press, is what sets the spinner going.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 610, 0));
        // The spinner asks for the refresh at the end of its animation, which runs only as frames
        // are drawn, and the driver draws none: end it here.
        assertTrue(refresh.isRefreshing());
        try {
            // getDeclaredField and get throw if the layout's private listener field is absent or
            // unreadable, which the catch below turns into a test failure.
            Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            end.setAccessible(true);
            ((Animation.AnimationListener) end.get(refresh)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            // Failing here stops the test from going on with a refresh that was never fired.
            throw new AssertionError(e);
        }
        // Settling lets the reload started by the listener finish before the spinner state is
        // checked.
        driver.settle();
        // Once the reload settles the layout must no longer be refreshing, so a later pull on the
        // same page can start a new one.
        assertFalse(refresh.isRefreshing());
    }

    /** Selects the category tab; returns its page. */
    View tab(Activity quick, int position) {
        ((TabLayout) quick.findViewById(R.id.tabs)).getTabAt(position).select();
        // Selecting a tab only queues the page switch; settling lets the pager create the page's
        // fragment so it can be found below.
        driver.settle();
        for (Fragment f : ((FragmentActivity) quick).getSupportFragmentManager().getFragments()) {
            // Pages are matched by their cateId argument, so a tab's position must equal its
            // category id; position 1 finds the fragment made with cateId 1.
            if (f instanceof QuickSurveyListFragment && f.requireArguments().getInt("cateId") == position) return f.getView();
        }
        // Reached when no fragment for that position has been created.
        throw new AssertionError("no page " + position);
    }

    /** The screen stacked over the current one. */
    Fragment outer() {
        // Null when nothing is stacked in fragment_outer, which the create test checks after
        // saving.
        return ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
    }

    View question() {
        Fragment f = outer();
        // The message names whatever fragment is stacked instead, if any.
        assertTrue(String.valueOf(f), f instanceof DoQuickSurveyFragment);
        return f.getView();
    }

    /**
     * Clicks every radio button whose label equals choice, so a choice that matches no label
     * clicks nothing and the submit goes out with no answer picked.
     */
    void answer(String choice) {
        View survey = question();
        RadioGroup answers = survey.findViewById(R.id.answers);
        for (int i = 0; i < answers.getChildCount(); i++) {
            TextView b = (TextView) answers.getChildAt(i);
            if (b.getText().toString().equals(choice)) b.performClick();
        }
        survey.findViewById(R.id.txtSubmit).performClick();
        // Settling lets the vote reach the server before the caller reads votes.
        driver.settle();
    }

    JSONObject votes() throws Exception {
        // demo's quickVotes object on the server, keyed by survey id; a key appears only once a
        // vote for that survey is recorded.
        return server.user("demo").getJSONObject("quickVotes");
    }

    @Test
    public void categoryTabListsItsQuickSurveysAndPullRefreshes() {
        logIn("demo", "demo1234");
        Activity quick = launch(QuickSurveyActivity.class);
        View page = tab(quick, 1); // ข่าว, category 1
        List<String> shown = AppDriver.texts(page);
        // Both surveys of category 1 are listed, and 590 is the count shown in the exercise
        // survey's row.
        assertTrue(shown.toString(), shown.containsAll(List.of("คุณดื่มกาแฟวันละกี่แก้ว", "คุณออกกำลังกายสัปดาห์ละกี่ครั้ง", "590")));
        // A survey from another category stays off this page.
        assertFalse(shown.contains("คุณใช้โซเชียลมีเดียใดมากที่สุด"));

        RecyclerView list = page.findViewById(R.id.recycler_quick_survey);
        tapRow(list, "คุณออกกำลังกายสัปดาห์ละกี่ครั้ง");
        answer("1-2 ครั้ง");
        // Back closes the stacked survey and returns to the list.
        quick.onBackPressed();
        driver.settle();
        // The row still shows 590 after the vote: the list does not reload by itself.
        assertTrue(AppDriver.texts(row(list, "คุณออกกำลังกายสัปดาห์ละกี่ครั้ง")).contains("590"));
        pull(page);
        // The pull reloads the list, so the count goes from 590 to 591 with the new vote.
        assertTrue(AppDriver.texts(row(list, "คุณออกกำลังกายสัปดาห์ละกี่ครั้ง")).contains("591"));
        // The reload replaces the rows rather than appending to them, so there are still two.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void answeringFromHomeTellsAMissingChoiceAndRecordsTheVote() throws Exception {
        Activity home = logIn("demo", "demo1234");
        // The coffee survey is opened from home's own list, not from the quick-survey screen.
        tapRow(home.findViewById(R.id.recycler_survey_list), "คุณดื่มกาแฟวันละกี่แก้ว");
        View survey = question();
        assertTrue(AppDriver.texts(survey).containsAll(List.of("คุณดื่มกาแฟวันละกี่แก้ว", "เปิดให้ตอบถึงสิ้นเดือนนี้", "ไม่ดื่ม", "1 แก้ว", "2 แก้ว", "มากกว่า 2 แก้ว")));

        // Submitting before any choice is picked.
        survey.findViewById(R.id.txtSubmit).performClick();
        driver.settle();
        assertEquals("กรุณาเลือกคำตอบ", ShadowToast.getTextOfLatestToast());
        // The app warns and sends nothing, so survey 1 has no vote yet.
        assertFalse(votes().has("1"));

        answer("1 แก้ว");
        // The vote is stored under survey id 1.
        assertEquals(12, votes().getInt("1"));
        // The result tab comes up, counting the new vote, and answering is closed.
        assertEquals(1, ((ViewPager) survey.findViewById(R.id.quick_viewpager)).getCurrentItem());
        String shown = AppDriver.texts(survey).toString();
        assertTrue(shown, shown.contains("761") && shown.contains("คุณได้ตอบคำถามนี้แล้ว"));
    }

    @Test
    public void resultsShowTotalWhyNotAndAPieOfTheVotes() {
        Activity home = logIn("demo", "demo1234");
        // The quick group's "see more" lists every quick survey, the answered ones too.
        row(home.findViewById(R.id.recycler_survey_list), "คำถามด่วน (4)").findViewById(R.id.header_see_more).performClick();
        // settle returns the activity now on top, which must be the public and private survey
        // list.
        Activity all = driver.settle();
        assertTrue(String.valueOf(all), all instanceof PubPriSurveyActivity);
        tapRow(all.findViewById(R.id.recycler_pub_pri_survey), "คุณใช้โซเชียลมีเดียใดมากที่สุด");

        View survey = question();
        String shown = AppDriver.texts(survey).toString();
        assertTrue(shown, shown.contains("1205") && shown.contains("คุณได้ตอบคำถามนี้แล้ว"));
        RadioGroup answers = survey.findViewById(R.id.answers);
        // The survey was already answered, so its choices are disabled.
        assertFalse(answers.getChildAt(0).isEnabled());

        PieChart chart = survey.findViewById(R.id.piechart);
        // The chart is laid out and drawn onto a 400 by 400 bitmap by hand because the driver
        // draws no frames; the shadow canvas then records each arc and text drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        chart.layout(0, 0, 400, 400);
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The four answers' votes, which add up to the total 1205 shown above.
        int[] voted = {410, 385, 290, 120};
        assertEquals(voted.length, drawn.getArcPaintHistoryCount());
        for (int i = 0; i < voted.length; i++) {
            // Each slice sweeps its share of the circle: 410 votes give 410 × 360 / 1205 ≈ 122.49
            // degrees.
            assertEquals(voted[i] * 360f / 1205, drawn.getDrawnArc(i).sweepAngle, 0.01f);
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        // Slice labels carry percentages with one decimal: 410 / 1205 is 34.02 %, shown as 34.0 %,
        // and 120 / 1205 is 9.96 %, shown as 10.0 %.
        assertTrue(texts.toString(), texts.containsAll(List.of("Facebook", "34.0 %", "LINE", "TikTok", "Instagram", "10.0 %")));
    }

    @Test
    public void closedQuestionShowsWhyAndTakesNoAnswer() throws Exception {
        logIn("demo", "demo1234");
        Activity quick = launch(QuickSurveyActivity.class);
        View page = tab(quick, 5); // อาหาร, category 5
        tapRow(page.findViewById(R.id.recycler_quick_survey), "คุณจะไปเที่ยวช่วงปีใหม่ 2025 หรือไม่");

        View survey = question();
        assertTrue(AppDriver.texts(survey).toString().contains("คำถามนี้ปิดรับคำตอบแล้ว"));
        RadioGroup answers = survey.findViewById(R.id.answers);
        // The closed question has two choices, and neither can be picked.
        assertEquals(2, answers.getChildCount());
        assertFalse(answers.getChildAt(0).isEnabled() || answers.getChildAt(1).isEnabled());
        // The disabled panel is shown over the choices.
        assertEquals(View.VISIBLE, survey.findViewById(R.id.disabled).getVisibility());
        survey.findViewById(R.id.txtSubmit).performClick();
        driver.settle();
        // Submitting a closed question shows no toast and records nothing under survey id 6.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(votes().has("6"));
    }

    @Test
    public void creatingQuickSurveyChecksItsFieldsAndAddsIt() {
        logIn("demo", "demo1234");
        Activity quick = launch(QuickSurveyActivity.class);
        // The floating button opens the create form in fragment_outer.
        quick.findViewById(R.id.quick_fab_create).performClick();
        driver.settle();
        assertTrue(String.valueOf(outer()), outer() instanceof CreateQuickSurveyFragment);
        View form = outer().getView();
        // Saving the empty form.
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        // Both errors are shown at once and the form stays open.
        assertTrue(AppDriver.texts(form).containsAll(List.of("กรุณากรอกคำถาม", "กรุณากรอกคำตอบอย่างน้อย 2 ข้อ")));

        ((EditText) form.findViewById(R.id.txt_question)).setText("คุณชอบสีอะไรมากที่สุด");
        ((EditText) form.findViewById(R.id.txt_answer1)).setText("แดง");
        ((EditText) form.findViewById(R.id.txt_answer2)).setText("เขียว");
        ((EditText) form.findViewById(R.id.txt_answer3)).setText("น้ำเงิน");
        // Saving again with a question and three answers.
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        assertEquals("สร้างคำถามเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        // After a successful save the form is removed, leaving nothing stacked.
        assertNull(outer());

        View page = tab(quick, 0); // ทั้งหมด
        // The new survey appears only after the list is pulled to reload.
        pull(page);
        tapRow(page.findViewById(R.id.recycler_quick_survey), "คุณชอบสีอะไรมากที่สุด");
        // The three answers typed in come back as the new survey's choices.
        assertTrue(AppDriver.texts(question()).containsAll(List.of("แดง", "เขียว", "น้ำเงิน")));
    }
}
