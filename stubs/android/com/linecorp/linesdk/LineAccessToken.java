// Stand-in for com.linecorp.linesdk.LineAccessToken (the LINE SDK is not served): the access token
// text of a LINE login.
package com.linecorp.linesdk;

public class LineAccessToken {

    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
