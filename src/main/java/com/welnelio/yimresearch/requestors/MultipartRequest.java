/*
 * Uploads form fields and files in one multipart POST and reports the JSON reply through a
 * JsonRequestCallback. The Multipart request is built as an anonymous subclass whose overrides
 * return the caller's params and files and a Token header read from preferences. The request is
 * added to the shared Volley queue without a custom retry policy.
 */
package com.welnelio.yimresearch.requestors;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.network.DataPart;
import com.welnelio.yimresearch.network.Multipart;
import com.welnelio.yimresearch.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Extends Requestor only to share its static mToken field.
 */
public class MultipartRequest extends Requestor{
    static VolleySingleton volleySingleton = VolleySingleton.getInstance();
    static RequestQueue requestQueue = volleySingleton.getRequestQueue();

    public static void uploadImage(String url, final HashMap<String, String> params,
                                   final HashMap<String, DataPart> files,
                                   JsonRequestCallback callback) {
        // The params and files maps are captured by reference, so changes made before Volley
        // builds the body are still sent.
        Multipart multipartRequest = new Multipart(Request.Method.POST, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, error -> callback.onError(error)){

            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The token is read from preferences for each request, so a newly saved "Token"
                // applies at once.
                mToken = MyApplication.readFromPreferences(MyApplication.getAppContext(),"Token", "");
                // An empty string is sent when no token has been saved.
                headers.put("Token", mToken);
                return headers;
            }

            @Override
            protected HashMap<String, DataPart> getByteData() {
                return files;
            }

            @Override
            protected HashMap<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        //adding the request to volley
        requestQueue.add(multipartRequest);
    }
}
