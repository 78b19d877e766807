// Stand-in for com.linecorp.linesdk.auth.LineLoginResult (the LINE SDK is not served): the outcome
// of a LINE login read back by LineLoginApi.getLoginResultFromIntent.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;

public class LineLoginResult {

    /**
     * There are only two codes here, unlike the LINE SDK, which also has error codes such as
     * NETWORK_ERROR and SERVER_ERROR.
     */
    public enum ResponseCode { SUCCESS, CANCEL }

    private final ResponseCode responseCode;
    private final LineCredential lineCredential;
    private final LineIdToken lineIdToken;
    private final String errorData;

    LineLoginResult(ResponseCode responseCode, LineCredential lineCredential, LineIdToken lineIdToken, String errorData) {
        this.responseCode = responseCode;
        this.lineCredential = lineCredential;
        this.lineIdToken = lineIdToken;
        this.errorData = errorData;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public LineCredential getLineCredential() {
        return lineCredential;
    }

    public LineIdToken getLineIdToken() {
        return lineIdToken;
    }

    public String getErrorData() {
        return errorData;
    }
}
