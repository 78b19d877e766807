/*
 * Sends social or username-and-password login requests as POSTs to fixed endpoints on the survey
 * server. loginSocial maps a login type to an endpoint and the params it needs, normalLogin builds
 * a username and password body, and both hand off to requestPost. On success, requestPost stores
 * the response's isHavePhoneNumber flag in preferences before calling the callback. On error, it
 * records the error with Crashlytics and then calls the callback.
 */
package com.welnelio.yimresearch.requestors;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.network.JSONObjectRequest;
import com.welnelio.yimresearch.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class LoginRequest {
    public static final String LOGIN_WITH_APPLE = "apple";
    public static final String LOGIN_WITH_FB = "facebook";
    public static final String LOGIN_WITH_GG = "Google";
    public static final String LOGIN_WITH_LINE = "Line";

    static VolleySingleton volleySingleton = VolleySingleton.getInstance();
    static RequestQueue requestQueue = volleySingleton.getRequestQueue();

    public static void loginSocial(HashMap<String, String> params, String loginType, final JsonRequestCallback callback){
        String url = null;
        HashMap<String, String> postParams = new HashMap<>();
        // The match is exact and case-sensitive, so "Google" and "Line" must be capitalised and
        // "apple" and "facebook" must not. Any other value leaves url null and postParams empty.
        switch (loginType) {
            case LOGIN_WITH_FB:
                url = "https://survey-app.example/public/api/user/auth-fb";
                postParams.put("accessToken", params.get("accessToken"));
                break;
            case LOGIN_WITH_GG:
                url = "https://survey-app.example/public/api/user/auth-gg";
                postParams.put("accessToken", params.get("accessToken"));
                postParams.put("userOS", params.get("userOS"));
                break;
            case LOGIN_WITH_LINE:
                url = "https://survey-app.example/public/api/user/auth-line";
                postParams.put("accessToken", params.get("accessToken"));
                postParams.put("idToken", params.get("idToken"));
                postParams.put("userOS", params.get("userOS"));
                break;
            case LOGIN_WITH_APPLE:
                url = "https://survey-app.example/public/api/user/auth-apple";
                // Apple sends the caller's whole map unchanged, while the other types copy only
                // the keys they need.
                postParams = params;
                break;
        }
        requestPost(url, postParams, callback);
    }

    public static void normalLogin(String username, String password, final JsonRequestCallback callback){
        String url = "https://survey-app.example/public/api/user/login";
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        requestPost(url, params, callback);
    }
    /**
     * use for login only
     * @param url
     * @param params
     * @param callbacks
     */
    private static void requestPost(String url, HashMap<String, String> params, final JsonRequestCallback callbacks) {
        JSONObjectRequest objectRequest = new JSONObjectRequest(Request.Method.POST, url, params, (response) -> {
            try {
                // If the response has no boolean isHavePhoneNumber, the JSONException is caught
                // and onSuccess is still called, so a missing flag never blocks login.
                boolean isHavePhoneNumber = response.getBoolean("isHavePhoneNumber");
                MyApplication.saveToPreferences(MyApplication.getAppContext(),"isHavePhoneNumber", isHavePhoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbacks.onSuccess(response);
        }, error -> {
            FirebaseCrashlytics.getInstance().recordException(error);
            callbacks.onError(error);
        });

        // 30000 ms timeout with one retry. Volley adds timeout × 1.0 on each retry, so the retry
        // waits up to 60000 ms.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

        requestQueue.add(objectRequest);
    }
}
