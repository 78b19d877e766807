package com.welnelio.yimresearch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welnelio.yimresearch.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;
import stub.start.AppDriver;

/**
 * Base of the tests: the stand-in server on loopback (one per run, back to its seed before each
 * test), the app pointed at it, and the driver that runs the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer server;
    protected AppDriver driver;
    private final List<HttpServer> answering = new ArrayList<>();

    @Before
    public void startServer() {
        if (server == null) {
            server = BackendServer.start(0);
        } else {
            server.reset();
        }
        System.setProperty("yimresearch.server", server.baseUrl());
        // The snackbar queue outlives a test in this JVM, and its last snackbar (on a window now
        // gone) would hold back the next one.
        try {
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        driver = new AppDriver();
    }

    @After
    public void stopAnswering() {
        for (HttpServer s : answering) s.stop(0);
    }

    /** A loopback server, until the test ends, that answers every request with the given JSON (a
     *  reply the stand-in server never gives); answers its address. */
    protected String answering(String json) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        answering.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    protected Activity launch(Class<? extends Activity> type) {
        return driver.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Logs in through the login screen, as a person does; answers the screen the app settles on. */
    protected Activity logIn(String user, String password) {
        Activity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txt_email)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        return driver.settle();
    }

    /** Refreshes as a pull does: the layout tells its listener when the spinner's animation ends,
     *  which needs a drawn frame; Robolectric draws none, so this tells the listener as that frame
     *  would. */
    protected void pullToRefresh(SwipeRefreshLayout pull) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        assertNotNull(listener.get(pull));
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        driver.settle();
    }

    /** The row of the list showing the text, scrolling the list to each position in turn. */
    protected View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row != null && AppDriver.texts(row).contains(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Scrolls to the row showing the text and taps it as a finger does. */
    protected void tapRow(RecyclerView list, String text) {
        tap(list, row(list, text));
    }

    /** Taps the row as a finger does (the lists' touch listeners pick the row under the finger). */
    protected void tap(RecyclerView list, View row) {
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        driver.settle();
    }

    /** Clicks the field and picks the date in the date picker it opens. */
    protected void pickDate(View field, int year, int month, int day) {
        field.performClick();
        pickDate(year, month, day);
    }

    /** Picks the date in the date picker showing. */
    protected void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) driver.dialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }
}
