// Stand-in for com.linecorp.linesdk.LineCredential (the LINE SDK is not served): holds the access
// token of a LINE login.
package com.linecorp.linesdk;

public class LineCredential {

    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
