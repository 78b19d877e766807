/*
 * Builds a multipart/form-data request body and hands the JSON reply to the listener. Subclasses
 * supply text parts through getParams and file parts through getByteData. getBody writes all text
 * parts first, then all file parts, then the closing boundary. The body and the Content-Type
 * header use the same boundary, and the reply is parsed by JSONObjectRequest.parseJson.
 */
package com.welnelio.yimresearch.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A multipart/form-data upload: the text parts come from getParams, the file parts from
 * getByteData; callers override both (and getHeaders). The answer is parsed like JSONObjectRequest's.
 */
public class Multipart extends Request<JSONObject> {
    /**
     * Fixed once per instance, so getBodyContentType and getBody always name the same boundary for
     * this request.
     */
    private final String boundary = "yimresearch-" + System.currentTimeMillis();
    private final Response.Listener<JSONObject> listener;

    public Multipart(int method, String url, Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Returning null adds no file parts, because getBody skips a null map.
     */
    protected HashMap<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Volley's Request.getParams returns null unless overridden; in that case no text parts
        // are written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // With boundary B and param a=1, this writes "--B\r\nContent-Disposition:
                // form-data; name="a"\r\n\r\n1\r\n".
                write(body, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                        + entry.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> files = getByteData();
        if (files != null) {
            for (Map.Entry<String, DataPart> entry : files.entrySet()) {
                DataPart part = entry.getValue();
                write(body, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                        + "Content-Type: " + part.getType() + "\r\n\r\n");
                // File bytes are copied as they are, with no text encoding, and the CRLF written
                // next ends the part before the next boundary.
                body.write(part.getContent(), 0, part.getContent().length);
                write(body, "\r\n");
            }
        }
        // The trailing "--" closes the body, and it is written even with no parts, which gives
        // just "--B--\r\n".
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    /**
     * Encodes as UTF-8; ByteArrayOutputStream.write(byte[], int, int) throws no IOException, so
     * callers need no try block.
     */
    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return JSONObjectRequest.parseJson(response);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this with the object that parseNetworkResponse produced, on its delivery
        // thread.
        listener.onResponse(response);
    }
}
