// Stand-in for com.linecorp.linesdk.Scope (the LINE SDK is not served): the permissions a LINE
// login asks for.
package com.linecorp.linesdk;

public class Scope {

    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");
    public static final Scope OC_EMAIL = new Scope("email");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
