/*
 * Robolectric tests of the news home opened from the drawer: rows are gathered by scrolling the
 * list, the banner slider turns on a timer, and the news, categories and banners kept in SQLite
 * are shown when the server set by the yimresearch.server property cannot be reached. Another test
 * writes the sync_time preference to decide whether news are fetched again or read from the kept
 * copy. The last tests open a category's news and the web page of a news item or banner, then
 * return with the screen's own back button. The helpers in() and page() read which fragment fills
 * a container and which URL its web view loaded.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.welnelio.yimresearch.database.DBBanner;
import com.welnelio.yimresearch.database.DBCategoryData;
import com.welnelio.yimresearch.database.DBHomeData;
import com.welnelio.yimresearch.fragments.NewsFragment;
import com.welnelio.yimresearch.fragments.NewsMoreFragment;
import com.welnelio.yimresearch.fragments.WebViewFragment;
import com.welnelio.yimresearch.pojo.Banner;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.pojo.NewsCategory;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.start.AppDriver;

/** News: the drawer's news home (banners, categories, the SQLite copy), a category's news, pages. */
public class NewsTest extends AppTestBase {
    /**
     * A news id is appended to this prefix; the item with id 74 expects PAGE + "74".
     */
    private static final String PAGE = "https://survey-portal.example/public/news/index/view/id/";

    /** Opens the drawer's news item; returns the news list. */
    RecyclerView openNews(Activity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_news_list, 0);
        // Settling lets the fetch answer and the list fill before it is returned.
        driver.settle();
        return home.findViewById(R.id.recycler_news);
    }

    /** The texts of every row, scrolling through the list. */
    List<String> rows(RecyclerView list) {
        // A row's texts can only be read while it is laid out, so the list is scrolled to each
        // position in turn.
        List<String> texts = new ArrayList<>();
        // The item count is read on every pass, so rows added while scrolling are also visited.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Idling the main looper for 50 ms lets the scroll lay out the target row before
            // findViewByPosition looks for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            texts.addAll(AppDriver.texts(list.getLayoutManager().findViewByPosition(i)));
        }
        // The list is scrolled back to the top so later taps and checks start from position 0.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return texts;
    }

    Fragment in(int container) {
        // findFragmentById gives null when nothing fills the container, which the back tests
        // assert.
        return ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(container);
    }

    /** The page a web view screen loaded; its bar shows the title. */
    String page(Fragment web, String title) {
        // The fragment's own string is the failure message, so a wrong screen is named.
        assertTrue(String.valueOf(web), web instanceof WebViewFragment);
        assertTrue(AppDriver.texts(web.getView()).contains(title));
        // The URL comes from Robolectric's shadow of the WebView, which records the last page it
        // loaded.
        return shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    void back(Fragment screen) {
        // The back button in the screen's own action bar is pressed, not the system back.
        screen.getView().findViewById(R.id.action_bar_back).performClick();
        driver.settle();
    }

    @Test
    public void newsHomeShowsBannersAndCategoriesAndKeepsThemInSqlite() {
        Activity home = logIn("demo", "demo1234");
        RecyclerView list = openNews(home);
        List<String> expected = List.of("ข่าวประชาสัมพันธ์", "เพิ่มช่องทางแลกคะแนนผ่าน TrueMoney Wallet", "12/02/2025",
                "ชวนเพื่อนสมัครสมาชิก รับคะแนนพิเศษ", "ปิดปรับปรุงระบบชั่วคราว 15 ก.พ.", "สถิติน่ารู้",
                "คนไทยใช้เวลาออนไลน์วันละ 9 ชั่วโมง", "ผลสำรวจการดื่มกาแฟของคนทำงาน", "จุดหมายท่องเที่ยวยอดนิยมปี 2024");
        List<String> shown = rows(list);
        // containsAll checks that these texts appear, but not their order; the date is shown in
        // dd/MM/yyyy form.
        assertTrue(shown.toString(), shown.containsAll(expected));
        assertFalse(shown.contains("ประกาศรายชื่อผู้โชคดีประจำเดือนมกราคม")); // only the newest three of a category

        ViewPager slider = home.findViewById(R.id.home_image_slider);
        // The server offers two banners, and the first one's image has loaded as a bitmap.
        assertEquals(2, slider.getAdapter().getCount());
        assertTrue(((ImageView) slider.getChildAt(0).findViewById(R.id.banner)).getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the slider turns every 5 s
        // After five seconds the slider has moved from item 0 to item 1.
        assertEquals(1, slider.getCurrentItem());

        // Opened again with the server out of reach, the news come from SQLite.
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        // Port 1 on the loopback address refuses connections, so this second open can only show
        // what the first one kept in SQLite.
        list = openNews(home);
        assertTrue(rows(list).containsAll(expected));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_image_slider)).getAdapter().getCount());
        // The slider of the news home left behind turns no more.
        int at = slider.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(at, slider.getCurrentItem());
    }

    @Test
    public void newsAnsweredWhileScrolledDownStayUnderTheirCategories() throws Exception {
        RecyclerView list = openNews(logIn("demo", "demo1234"));
        List<String> shown = rows(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The fresh news arrive while the list is scrolled down (here those of a refresh).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(in(R.id.container).getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
        driver.settle();
        // The rows after the refresh must match those before it, in the same order.
        assertEquals(shown, rows(list));
    }

    @Test
    public void newsAreFetchedAgainOnlyOnceTheSyncTimeHasPassed() {
        Activity home = logIn("demo", "demo1234");
        // What an earlier visit kept.
        News old = new News();
        old.setTitle("ข่าวเก่าจากเมื่อวาน");
        Banner banner = new Banner();
        banner.setName("แบนเนอร์เก่า");
        // These SQLite tables are seeded with one news item, one category and one banner, as an
        // earlier visit would have left them.
        new DBHomeData().insert(new ArrayList<>(List.of(old)), 2);
        new DBCategoryData().insert(new ArrayList<>(List.of(new NewsCategory(1, 1, "ข่าวประชาสัมพันธ์"))));
        new DBBanner().insert(new ArrayList<>(List.of(banner)));
        // This pattern is used to write sync_time, an hour either side of now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long hour = 3600000;

        // With sync_time an hour ahead the sync time has not passed, so the kept copy is shown and
        // the server's news are absent.
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "sync_time", format.format(new Date(System.currentTimeMillis() + hour)));
        List<String> shown = rows(openNews(home));
        assertTrue(shown.toString(), shown.contains("ข่าวเก่าจากเมื่อวาน"));
        assertFalse(shown.contains("เพิ่มช่องทางแลกคะแนนผ่าน TrueMoney Wallet"));

        // With sync_time an hour behind, the news are fetched again and replace the kept item.
        MyApplication.saveToPreferences(MyApplication.getAppContext(), "sync_time", format.format(new Date(System.currentTimeMillis() - hour)));
        shown = rows(openNews(home));
        assertTrue(shown.toString(), shown.contains("เพิ่มช่องทางแลกคะแนนผ่าน TrueMoney Wallet"));
        assertFalse(shown.contains("ข่าวเก่าจากเมื่อวาน"));
    }

    @Test
    public void newsHomeWithNoCopyAndNoNetworkStopsSpinningAndSaysSo() {
        Activity home = logIn("demo", "demo1234");
        // The server is cut off only after logging in, so the login still reaches it.
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        // Frames wait for the clock, so a spinner left turning cannot hold the test up.
        ShadowChoreographer.setPaused(true);
        RecyclerView list = openNews(home);
        // With no copy and no network, the spinner is gone, the list stays visible and a
        // no-connection toast is shown.
        assertEquals(View.GONE, in(R.id.container).getView().findViewById(R.id.quick_spinner).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("ไม่มีการเชื่อมต่ออินเทอร์เน็ต", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryNewsListsAllItsNewsAndOpensOne() {
        RecyclerView list = openNews(logIn("demo", "demo1234"));
        tapRow(list, "สถิติน่ารู้");
        // Tapping a category header opens the category's screen in fragment_outer, listing news
        // beyond the three shown on the home.
        Fragment more = in(R.id.fragment_outer);
        assertTrue(String.valueOf(more), more instanceof NewsMoreFragment);
        List<String> shown = AppDriver.texts(more.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("สถิติน่ารู้", "คนไทยใช้เวลาออนไลน์วันละ 9 ชั่วโมง",
                "ผลสำรวจการดื่มกาแฟของคนทำงาน", "จุดหมายท่องเที่ยวยอดนิยมปี 2024", "พฤติกรรมการออมเงินของคนรุ่นใหม่", "05/01/2025")));
        assertFalse(shown.contains("เพิ่มช่องทางแลกคะแนนผ่าน TrueMoney Wallet"));

        tapRow(more.getView().findViewById(R.id.recycler_news), "พฤติกรรมการออมเงินของคนรุ่นใหม่");
        // A news item inside the category opens its page in the nested fragment_new_more
        // container; back clears it and leaves the category screen.
        Fragment web = in(R.id.fragment_new_more);
        assertEquals(PAGE + "74", page(web, "พฤติกรรมการออมเงินของคนรุ่นใหม่"));
        back(web);
        assertNull(in(R.id.fragment_new_more));
        assertTrue(AppDriver.texts(more.getView()).contains("พฤติกรรมการออมเงินของคนรุ่นใหม่"));
    }

    @Test
    public void newsItemAndBannerOpenTheirPagesAndBackReturnsToTheNews() {
        Activity home = logIn("demo", "demo1234");
        RecyclerView list = openNews(home);
        tapRow(list, "ชวนเพื่อนสมัครสมาชิก รับคะแนนพิเศษ");
        // A news row on the home opens its page in fragment_outer; back empties that container and
        // leaves NewsFragment in the main container.
        Fragment web = in(R.id.fragment_outer);
        assertEquals(PAGE + "12", page(web, "ชวนเพื่อนสมัครสมาชิก รับคะแนนพิเศษ"));
        back(web);
        assertNull(in(R.id.fragment_outer));
        assertTrue(in(R.id.container) instanceof NewsFragment);

        ViewPager slider = home.findViewById(R.id.home_image_slider);
        // Clicking the first banner opens the same page with "?fromApp" appended, and its bar
        // shows the banner's title.
        slider.getChildAt(0).performClick();
        driver.settle();
        web = in(R.id.fragment_outer);
        assertEquals(PAGE + "12?fromApp", page(web, "ชวนเพื่อนรับคะแนน"));
        back(web);
        assertNull(in(R.id.fragment_outer));
    }
}
