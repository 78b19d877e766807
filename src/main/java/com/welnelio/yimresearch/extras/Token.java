package com.welnelio.yimresearch.extras;

import com.welnelio.yimresearch.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The request headers that the app's own web pages get: the user's Token and isApp.
 */
public class Token {
    /**
     * A new map on each call, so the caller may add headers of its own.
     */
    public static Map<String, String> getToken() {
        Map<String, String> headers = new HashMap<>();
        headers.put(Keys.KEY_TOKEN, MyApplication.readFromPreferences(MyApplication.getAppContext(), Keys.KEY_TOKEN, ""));
        headers.put(Keys.KEY_IS_APP, "1");
        return headers;
    }
}
