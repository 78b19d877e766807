package com.welnelio.yimresearch.requestors;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * *Don't forget to handle token
 * These will give good practices for developer.
 * -> error disconnection
 * -> expired token or invalid token
 * *Make sure that your program is never stuck before an activity launches
 */

public interface JsonRequestCallback {

    /**
     * volley returns success server
     *
     * @param response JSONObject
     */
    void onSuccess(JSONObject response);

    /**
     * Volley returns error when can't connect to server
     *
     * @param error VolleyError
     */
    void onError(VolleyError error);
}
