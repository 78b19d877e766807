/*
 * Robolectric tests drive the invite screen, reached from the navigation drawer after logging in,
 * and pick its rows by position: row 0 opens the friend list, row 1 the mail form, row 2 copies
 * the referral link and row 3 shares it through a chooser. invite() logs in and returns the invite
 * screen's view, and screen() finds the added fragment of a given class in the current activity.
 * The mail test checks the messages the test server recorded in its outbox, and the friend list
 * test rebinds the adapter by hand to check avatars.
 */
package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welnelio.yimresearch.adapters.FriendListAdapter;
import com.welnelio.yimresearch.fragments.FriendListFragment;
import com.welnelio.yimresearch.fragments.InviteIndexFragment;
import com.welnelio.yimresearch.fragments.InviteSendMailFragment;
import com.welnelio.yimresearch.pojo.FriendList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;
import stub.start.AppDriver;

/**
 * Each test logs in through the base class; several log in twice, one account after another in the
 * same process.
 */
public class InviteTest extends AppTestBase {
    /**
     * The user name is appended to this prefix, so "demo" expects LINK + "demo".
     */
    private static final String LINK = "https://survey-portal.example/public/register/register/refUserName/";

    /** Logs in and opens the drawer's invite item. */
    private View invite(String user, String password) {
        logIn(user, password);
        ((NavigationView) driver.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_intro_friend, 0);
        driver.settle();
        return screen(InviteIndexFragment.class);
    }

    private View screen(Class<? extends Fragment> type) {
        // Only the current activity's support fragments are searched; an instance that is no
        // longer added is skipped, so a leftover of the same class cannot be returned.
        for (Fragment f : ((FragmentActivity) driver.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return f.getView();
        }
        // The message lists the fragments that were shown, so a failure names the screen actually
        // reached.
        throw new AssertionError(type.getSimpleName() + " not shown: " + driver.fragments());
    }

    /** Taps a row of the invite list (its touch listener picks the row under the finger). */
    private void tap(View invite, int position) {
        RecyclerView list = invite.findViewById(R.id.recycler_invite);
        // findViewByPosition gives null for a row that is not laid out, so only rows already on
        // screen can be tapped this way.
        tap(list, list.getLayoutManager().findViewByPosition(position));
    }

    private String copiedLink(View invite) {
        // Row 2 copies the link; the toast is checked before the clipboard's first item is read as
        // text.
        tap(invite, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_link_copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void inviteLinkIsCopiedAndShared() {
        View invite = invite("demo", "demo1234");
        assertEquals(LINK + "demo", copiedLink(invite));
        tap(invite, 3);
        // Every intent sent outside the app is scanned and the last chooser is kept.
        Intent chooser = null;
        for (Intent started : driver.outside) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) chooser = started;
        }
        // The chooser wraps the real send intent in EXTRA_INTENT, so the shared text is read from
        // that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(LINK + "demo", share.getStringExtra(Intent.EXTRA_TEXT));

        // Another account in the same process shares its own link.
        assertEquals(LINK + "somsri", copiedLink(invite("somsri", "somsri1234")));
    }

    @Test
    public void invitationsAreSentByMail() throws Exception {
        tap(invite("demo", "demo1234"), 1);
        View form = screen(InviteSendMailFragment.class);
        ((EditText) form.findViewById(R.id.txt_subject)).setText("มาทำแบบสอบถามกัน");
        ((EditText) form.findViewById(R.id.txt_content)).setText("สมัครผ่านลิงก์นี้ได้เลย");
        // Saving before any address is added must show the at-least-one-email error and leave the
        // outbox empty.
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        TextView error = form.findViewById(R.id.error);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_email_at_least), error.getText().toString());
        assertEquals(0, server.outbox().length());

        TagGroup emails = form.findViewById(R.id.tag_emails);
        for (String address : new String[]{"lek@example.com", "noi@example.com"}) {
            ((TextView) emails.getChildAt(emails.getChildCount() - 1)).setText(address);
            emails.submitTag();
        }
        form.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        JSONArray sent = server.outbox();
        // One outbox entry per address, in the order added, each with the same subject and the
        // account's mail as sender.
        assertEquals(2, sent.length());
        assertEquals("lek@example.com", sent.getJSONObject(0).getString("to"));
        assertEquals("noi@example.com", sent.getJSONObject(1).getString("to"));
        assertEquals("demo@example.com", sent.getJSONObject(0).getString("from"));
        assertEquals("มาทำแบบสอบถามกัน", sent.getJSONObject(1).getString("subject"));
        assertTrue(driver.texts().contains("ส่งคำเชิญถึงเพื่อน 2 คนแล้ว"));
        // After a successful send the mail form is closed.
        assertFalse(driver.fragments().contains("InviteSendMailFragment"));

        // Closed while the mail is on its way: the invite screen stays.
        tap(screen(InviteIndexFragment.class), 1);
        form = screen(InviteSendMailFragment.class);
        ((EditText) form.findViewById(R.id.txt_subject)).setText("อีกครั้ง");
        ((EditText) form.findViewById(R.id.txt_content)).setText("สมัครได้เลย");
        emails = form.findViewById(R.id.tag_emails);
        ((TextView) emails.getChildAt(emails.getChildCount() - 1)).setText("lek@example.com");
        emails.submitTag();
        // The click, the back press and a one-second idle all run inside the block, so the screen
        // is gone before the server's answer is delivered.
        synchronized (server) { // the server answers once the screen is gone
            form.findViewById(R.id.action_bar_save).performClick();
            driver.current().onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        driver.settle();
        // The third mail is still recorded, and the invite screen stays after the late answer.
        assertEquals(3, server.outbox().length());
        assertTrue(driver.fragments().contains("InviteIndexFragment"));
    }

    @Test
    public void friendListShowsTheReferredUsers() {
        // The demo account lists one referred friend (title, name, mail); somsri has none and
        // shows only the empty-list text.
        tap(invite("demo", "demo1234"), 0);
        assertEquals("[รายชื่อเพื่อน, สมศรี รักเรียน, somsri@example.com]", AppDriver.texts(screen(FriendListFragment.class)).toString());
        tap(invite("somsri", "somsri1234"), 0);
        assertEquals("[รายชื่อเพื่อน, ไม่มีข้อมูล]", AppDriver.texts(screen(FriendListFragment.class)).toString());
    }

    /**
     * Only the name and the avatar URL are set; the adapter needs nothing else to bind a row.
     */
    private static FriendList friend(String name, String avatar) {
        FriendList f = new FriendList();
        f.setFullname(name);
        f.setUrlAvatar(avatar);
        return f;
    }

    @Test
    public void friendWithoutAvatarShowsTheDefaultPicture() {
        tap(invite("demo", "demo1234"), 0);
        RecyclerView list = screen(FriendListFragment.class).findViewById(R.id.recycler_friendlist);
        FriendListAdapter adapter = (FriendListAdapter) list.getAdapter();
        // The first row's avatar view is captured before the data changes, so the same row is
        // checked after each rebind.
        ImageView avatar = list.getChildAt(0).findViewById(R.id.friend_avatar);
        // The avatar points at an image served by the test server; settling lets it load into a
        // BitmapDrawable.
        adapter.setData(new ArrayList<>(List.of(friend("มีรูป", server.baseUrl() + "/files/news-11.png"))));
        driver.settle();
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
        // The same row now shows a friend with no picture.
        adapter.setData(new ArrayList<>(List.of(friend("ไม่มีรูป", ""))));
        driver.settle();
        assertEquals("[ไม่มีรูป]", AppDriver.texts(list).toString());
        // The view is looked up again because the rebind may place a new view in row 0; an empty
        // URL must fall back to the ic_vinaresearch resource.
        avatar = list.getChildAt(0).findViewById(R.id.friend_avatar);
        assertEquals(R.drawable.ic_vinaresearch, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
