/*
 * Volley calls getParams and getBody when it sends the request, and parseNetworkResponse on a
 * worker thread when the bytes arrive. It then calls deliverResponse with the parsed object for
 * the listener. A body that is not a JSON object goes to the error listener as a ParseError.
 */
package com.welnelio.yimresearch.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose answer is a JSON object. POST parameters go form-encoded (no parameters send an
 * empty body); the answer's HTTP headers are handed on inside the JSON as "headers" (name to
 * value), where Utils.saveToken finds the Token.
 */
public class JSONObjectRequest extends Request<JSONObject> {
    private final HashMap<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public JSONObjectRequest(int method, String url, HashMap<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = super.getBody();
        return body == null ? new byte[0] : body;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return parseJson(response);
    }

    /**
     * A "headers" key already in the reply body is overwritten by the HTTP headers. The cache
     * entry comes from the reply's own cache headers. For example, a reply of "{}" with a Token
     * header becomes an object whose only key is "headers", holding Token.
     */
    static Response<JSONObject> parseJson(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            // A response without headers still gets an empty "headers" object, so readers can look
            // it up without a null check.
            json.put("headers", new JSONObject(response.headers == null ? new HashMap<String, String>() : response.headers));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
