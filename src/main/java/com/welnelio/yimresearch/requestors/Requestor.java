package com.welnelio.yimresearch.requestors;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.MainActivity;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.network.JSONObjectRequest;
import com.welnelio.yimresearch.network.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * These will give good practices for developer.
 * -> error disconnection
 * -> expired token or invalid token
 * *Make sure that your program is never stuck before an activity launches
 * */

public class Requestor {
    /**
     * The token last sent by StringRequest and MultipartRequest; like JsonRequest, they read it from
     * preferences on every call.
     */
    protected static String mToken;

    static VolleySingleton volleySingleton = VolleySingleton.getInstance();
    static RequestQueue requestQueue = volleySingleton.getRequestQueue();

    public static void post(String url, HashMap<String, String> params, Context context, JsonRequestCallback callback){
        JsonRequest(Request.Method.POST, url, params, context, callback);
    }
    public static void get(String url, HashMap<String, String> params, Context context, JsonRequestCallback callback){
        JsonRequest(Request.Method.GET, url, params, context, callback);
    }
    public static void put(String url, HashMap<String, String> params, Context context, JsonRequestCallback callback){
        JsonRequest(Request.Method.PUT, url, params, context, callback);
    }
    public static void delete(String url, HashMap<String, String> params, Context context, JsonRequestCallback callback){
        JsonRequest(Request.Method.DELETE, url, params, context, callback);
    }
    /**
     * Always sends POST, whatever the name suggests.
     */
    public static void getString(String url, HashMap<String, String> params, Context context, StringRequestCallback callback){
        StringRequest(Request.Method.POST, url, params, context, callback);
    }
    /**
     * use JSON for every API excepted (getString method)
     * @param method POST, GET, PUT or DELETE
     * @param url URL API
     * @param params params for post
     * @param context context to check for handle logout when token expired, invalid token or failure connection
     * @param jsonCallback callback JSONObject
     */
    private static void JsonRequest(int method, String url, HashMap<String, String> params, Context context, JsonRequestCallback jsonCallback) {
        // When the body has error:true plus expired or invalidToken, the app logs out and the
        // callback is never called, so callers must not wait on it in that case.
        JSONObjectRequest request = new JSONObjectRequest(method, url, params, (response) -> {
            //TODO should implement json response common here.
            if ((response.optBoolean("error"))) {
                if (response.optBoolean("expired") || response.optBoolean("invalidToken")) {
                    //these statuses show it token expired and invalid token, it will logout
                    MainActivity.logout(context);
                }else {
                    // Any other error:true body still arrives in onSuccess, so callers have to
                    // check "error" themselves.
                    jsonCallback.onSuccess(response);
                }
            } else {
                jsonCallback.onSuccess(response);
            }
        },(error) -> {
            FirebaseCrashlytics.getInstance().recordException(error);
            // onError runs before the 403 logout and the 500 toast, so the caller sees the error
            // first.
            jsonCallback.onError(error);
            try {
                if (error.networkResponse != null) {
                    // The status code is compared as text. 403 logs out; 500 shows a toast only
                    // when context is non-null.
                    if(String.valueOf(error.networkResponse.statusCode).equals("403")) {
                        MainActivity.logout(context);
                    }
                    if(String.valueOf(error.networkResponse.statusCode).equals("500") && context != null) {
                        L.t(context, context.getString(R.string.error_no_connection));
                    }
                }
            }catch (Exception e){
                // Any exception from logout or the toast falls back to the no-connection toast and
                // a Crashlytics report.
                if (context != null) {
                    L.t(context, context.getString(R.string.error_no_connection));
                }
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The token is read on every request, so a freshly saved one applies at once. A
                // missing token sends "".
                headers.put("Token", MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", ""));
                return headers;
            }
        };

        // Same 30 s timeout with 1 retry as login, up to about 90 s in total.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * because some api don't return JSON.
     * @param method POST, GET, PUT or DELETE
     * @param url URL API
     * @param params params for post
     * @param context context to check for handle failure connection
     * @param callback callback String
     */

    private static void StringRequest(int method, String url, HashMap<String, String> params, Context context, StringRequestCallback callback) {
        StringRequest request = new StringRequest(method, url, response -> {
            callback.onSuccess(response);

        }, error -> {
            // Every string-request error shows the toast. A 403 here never logs out.
            if (context != null) {
                L.t(context, context.getString(R.string.error_no_connection));
            }
            callback.onError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                mToken = MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", "");
                headers.put("Token", mToken);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as the body only for POST and PUT.
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        requestQueue.add(request);
    }
}
