package com.welnelio.yimresearch;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welnelio.yimresearch.activities.LoginActivity;
import com.welnelio.yimresearch.requestors.Requestor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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

    @Before
    public void startServer() {
        if (server == null) {
            server = BackendServer.start(0);
        } else {
            server.reset();
        }
        System.setProperty("yimresearch.server", server.baseUrl());
        // The token cache of uploads outlives a test in this JVM, while the server forgets its
        // tokens on reset; so does the snackbar queue, whose last snackbar (on a window now gone)
        // would hold back the next one.
        try {
            Field token = Requestor.class.getDeclaredField("mToken");
            token.setAccessible(true);
            token.set(null, null);
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        driver = new AppDriver();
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
}
