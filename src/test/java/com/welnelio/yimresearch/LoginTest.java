package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.extras.Utils;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void logInWithUserNameOpensHome() {
        Activity home = logIn("demo", "demo1234");
        assertTrue(String.valueOf(home), home instanceof MainActivity);
        assertTrue(Utils.isAuthenticated());
        assertEquals("demo", MyApplication.readFromPreferences(MyApplication.getAppContext(), "UserName", ""));
        System.out.println("Fragments: " + driver.fragments() + "\nTexts: " + driver.texts());
    }
}
