// Stand-in for com.linecorp.linesdk.auth.LineLoginApi (the LINE SDK is not served). The login
// intent carries ACTION_LOGIN; whoever answers it (a test, or any activity registered for the
// action) puts the identity in the EXTRA_* extras of the result intent.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {

    public static final String ACTION_LOGIN = "com.linecorp.linesdk.stub.action.LOGIN";
    /** Request extras: the channel id and the scope codes asked for. */
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.stub.CHANNEL_ID";
    public static final String EXTRA_SCOPES = "com.linecorp.linesdk.stub.SCOPES";
    /** Answer extras: the id token's subject (required) and e-mail (optional), the access token. */
    public static final String EXTRA_ID_TOKEN_SUBJECT = "com.linecorp.linesdk.stub.ID_TOKEN_SUBJECT";
    public static final String EXTRA_ID_TOKEN_EMAIL = "com.linecorp.linesdk.stub.ID_TOKEN_EMAIL";
    public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.stub.ACCESS_TOKEN";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) {
            scopes.add(scope.toString());
        }
        return new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    /**
     * SUCCESS when the answer names a subject; the access token defaults to the raw id token
     * text. CANCEL for no answer or no subject.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String subject = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN_SUBJECT);
        if (subject == null || subject.isEmpty()) {
            return new LineLoginResult(LineLoginResult.ResponseCode.CANCEL, null, null, "No LINE identity in the answer");
        }
        LineIdToken idToken = new LineIdToken(subject, data.getStringExtra(EXTRA_ID_TOKEN_EMAIL));
        String accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        LineCredential credential = new LineCredential(new LineAccessToken(
                accessToken == null ? idToken.getRawString() : accessToken));
        return new LineLoginResult(LineLoginResult.ResponseCode.SUCCESS, credential, idToken, "");
    }
}
