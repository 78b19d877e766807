package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import stub.start.AppDriver;

public class PointHistoryTest extends AppTestBase {
    /** Home's "point history" opens the list: balance and name on top, then every survey and other
     *  entry exactly once, in the server's order, through the next page and after a pull to refresh. */
    @Test
    public void historyListsEachEntryOnceThroughPagingAndRefresh() throws Exception {
        Activity home = logIn("demo", "demo1234");
        home.findViewById(R.id.point_visualize_current_month_point_button).performClick();
        driver.settle();
        RecyclerView list = home.findViewById(R.id.recycler_point_index);
        List<String> top = AppDriver.texts(list);
        assertTrue(top.toString(), top.contains("สมชาย ใจดี") && top.contains("5000"));

        List<String> expected = new ArrayList<>();
        List<JSONObject> ledger = new ArrayList<>();
        JSONArray all = server.user("demo").getJSONArray("ledger");
        for (int i = 0; i < all.length(); i++) ledger.add(all.getJSONObject(i));
        ledger.sort(Comparator.comparing((JSONObject t) -> !t.optString("source").equals("survey"))
                .thenComparing(t -> t.optString("date"), Comparator.reverseOrder()));
        for (JSONObject t : ledger) expected.add(t.optString("title"));
        assertEquals(16, expected.size());

        // Scrolling to the end loads the second page (12 surveys in pages of 10).
        assertEquals(expected, scrollThrough(list));

        // Back at the top, a pull reloads from the first page.
        SwipeRefreshLayout pull = home.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 900; y += 40) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, x, 900, 0));
        assertTrue(pull.isRefreshing());
        pullToRefresh(pull);
        assertFalse(pull.isRefreshing());
        assertEquals(expected, scrollThrough(list));
    }

    /** A page that fails to load is asked for again on the next scroll to the end. */
    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        Activity home = logIn("demo", "demo1234");
        home.findViewById(R.id.point_visualize_current_month_point_button).performClick();
        driver.settle();
        RecyclerView list = home.findViewById(R.id.recycler_point_index);
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 300);
            driver.settle();
        }
        System.setProperty("yimresearch.server", server.baseUrl());
        list.scrollBy(0, -300);
        driver.settle();
        assertEquals(16, scrollThrough(list).size());
    }

    /** Scrolls to the end of the list (loading the next pages) and back to the top, as a person
     *  does; answers the entry titles seen on the way up, in row order. */
    private List<String> scrollThrough(RecyclerView list) {
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 300);
            driver.settle();
        }
        TreeMap<Integer, String> rows = new TreeMap<>();
        while (true) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                TextView title = row.findViewById(R.id.history_title);
                if (title != null) rows.put(list.getChildAdapterPosition(row), title.getText().toString());
            }
            if (!list.canScrollVertically(-1)) return new ArrayList<>(rows.values());
            list.scrollBy(0, -300);
            driver.settle();
        }
    }
}
