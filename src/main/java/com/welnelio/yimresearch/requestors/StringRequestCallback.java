package com.welnelio.yimresearch.requestors;

import com.android.volley.VolleyError;

/**
 * Callback for APIs that return plain text, used by Requestor.getString.
 */
public interface StringRequestCallback {

    /**
     * volley returns success server
     *
     * @param response String
     */
    void onSuccess(String response);

    /**
     * Volley returns error when can't connect to server
     *
     * @param error VolleyError
     */
    void onError(VolleyError error);
}
