package com.welnelio.yimresearch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: holds the app context, the one preferences file and the server calls that
 * several screens share. Every member is static.
 */
public class MyApplication extends Application {
    private static final String PREFERENCES_NAME = "yimresearch";
    /**
     * The user/me flags that getMeApiInfo keeps in preferences for the screens to read.
     */
    private static final String[] ME_FLAGS = {Keys.KEY_IS_HAVE_PHONENUMBER, Keys.KEY_IS_HAVE_PASSWORD,
            Keys.KEY_IS_INITIAL_USER, Keys.KEY_IS_LIGHT_USER, Keys.KEY_IS_REQUEST_IDCARD_OCR};

    private static MyApplication sInstance;
    private static FirebaseAnalytics sFirebaseAnalytics;
    // The last user/me answer and when it came, for getMeApiInfoWithTTL.
    private static JSONObject sLastMeInfo;
    private static long sLastMeInfoAt;

    public static boolean grantedCameraPermission = false;
    public static boolean grantedReadStoragePermission = false;
    public static boolean grantedWriteStoragePermission = false;
    public static boolean grantedPushNotificationPermission = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Crashlytics and Messaging need the default FirebaseApp before their getInstance works.
        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static FirebaseAnalytics getDefaultFirebaseAnalytics() {
        if (sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(getAppContext());
        }
        return sFirebaseAnalytics;
    }

    /**
     * All preferences live in one file of the application, whichever context the caller has (a
     * fragment's may already be null when a late answer is stored).
     */
    private static SharedPreferences preferences() {
        return getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToPreferences(Context context, String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void saveToPreferences(Context context, String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void saveToPreferences(Context context, String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static String readFromPreferences(Context context, String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static boolean readFromPreferences(Context context, String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static int readFromPreferences(Context context, String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    /**
     * A JSONObject is stored as its text; a missing or unreadable value gives the default.
     */
    public static JSONObject readFromPreferences(Context context, String key, JSONObject defaultValue) {
        String value = preferences().getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Clears every preference except the keys in Keys.ARRAY_KEEP_CACHED (cookie consent and the
     * policy date), and forgets the last user/me answer.
     */
    public static void clearFromPreferences(Context context) {
        Map<String, ?> all = preferences().getAll();
        SharedPreferences.Editor editor = preferences().edit().clear();
        for (String key : Keys.ARRAY_KEEP_CACHED) {
            Object value = all.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            }
        }
        editor.apply();
        sLastMeInfo = null;
    }

    /**
     * GET user/me. A good answer stores the account flags and idCardStatus in preferences before
     * the callback runs.
     */
    public static void getMeApiInfo(Context context, final JsonRequestCallback callback) {
        Requestor.get(Url.URL_ME, null, context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!response.optBoolean(Keys.KEY_ERROR)) {
                    for (String flag : ME_FLAGS) {
                        if (response.has(flag)) {
                            saveToPreferences(context, flag, response.optBoolean(flag));
                        }
                    }
                    JSONObject idCardStatus = response.optJSONObject(Keys.KEY_ID_CARD_STATUS);
                    if (idCardStatus != null) {
                        saveToPreferences(context, Keys.KEY_ID_CARD_STATUS, idCardStatus.toString());
                    }
                    sLastMeInfo = response;
                    sLastMeInfoAt = System.currentTimeMillis();
                }
                callback.onSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Answers with the last user/me answer while it is younger than ttl milliseconds, otherwise
     * asks the server again (a negative ttl always asks).
     */
    public static void getMeApiInfoWithTTL(Context context, long ttl, JsonRequestCallback callback) {
        if (sLastMeInfo != null && System.currentTimeMillis() - sLastMeInfoAt < ttl) {
            callback.onSuccess(sLastMeInfo);
        } else {
            getMeApiInfo(context, callback);
        }
    }

    /**
     * The membership fields (isMembership, discountPercent) come with the user/me answer.
     */
    public static void checkUserIsMembership(Context context, JsonRequestCallback callback) {
        getMeApiInfo(context, callback);
    }

    public static void checkGetUserPoint(Context context, JsonRequestCallback callback) {
        Requestor.get(Url.URL_POINT, null, context, callback);
    }

    public static void checkAvailableVideoStatic(Context context, JsonRequestCallback callback) {
        Requestor.get(Url.URL_CHECK_ADS_VIDEO_AVAILABLE, null, context, callback);
    }

    public static void checkGetRequest(Context context, String url, JsonRequestCallback callback) {
        Requestor.get(url, null, context, callback);
    }

    public static void checkDateRequireUpdateInfoStatic(Context context, JsonRequestCallback callback) {
        Requestor.get(Url.URL_CHECK_IS_REQUIRE_UPDATE_INFO, null, context, callback);
    }

    /**
     * GET user/finish-register, run after each login: requestInfo true means the user still owes
     * the first survey. It is stored for the deep-link and daily-bonus checks.
     */
    public static void finishRegisterStatic(Context context, final JsonRequestCallback callback) {
        Requestor.get(Url.URL_FINISH_REGISTER, null, context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has(Keys.KEY_REQUEST_INFO)) {
                    saveToPreferences(context, Keys.KEY_REQUEST_INFO, response.optBoolean(Keys.KEY_REQUEST_INFO));
                }
                callback.onSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Registers the FCM token (POST gcm). The device id the server gives back is stored as "id",
     * which logout sends to gcm/delete. A refusal reaches the callback as an error, so the caller
     * does not mark the registration complete.
     */
    public static void sendRegistrationToServer(Context context, String token, final JsonRequestCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put(Keys.CHANNEL, Keys.CHANNEL_ANDROID);
        Requestor.post(Url.URL_SUBSCRIBE, params, context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean(Keys.KEY_ERROR) || !response.has(Keys.TOKEN_ID_ON_SERVER)) {
                    callback.onError(new VolleyError(response.optString(Keys.KEY_ERROR_MESSAGE)));
                    return;
                }
                saveToPreferences(context, Keys.TOKEN_ID_ON_SERVER, response.optString(Keys.TOKEN_ID_ON_SERVER));
                callback.onSuccess(response);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Tells the server that a notification was opened; nobody waits for the answer.
     */
    public static void updateCountingNotifed(Context context, HashMap<String, Object> params) {
        HashMap<String, String> postParams = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            postParams.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Requestor.post(Url.URL_CONFIRM_SHOWING_NOTIFICATION, postParams, context, new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Opens the page in the browser with the user's Token header.
     */
    public static void goToPageWithAuth(Context context, String url) {
        Utils.openByBrowser(context, url);
    }
}
