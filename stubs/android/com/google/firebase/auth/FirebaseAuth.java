// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served). Written from
// the app's callers: phone sign-in checks the 6-digit code that PhoneAuthProvider logged, provider
// sign-in takes its identity from JVM system properties. Everything stays in this process.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** verification id -> {phone number, code}, filled by PhoneAuthProvider.verifyPhoneNumber. */
    final Map<String, String[]> verifications = new HashMap<>();
    private FirebaseUser currentUser;
    private String languageCode;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Takes the language of the default locale. */
    public void useAppLanguage() {
        languageCode = Locale.getDefault().getLanguage();
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /** Signs in when the credential's code is the one sent for its verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] sent = verifications.get(credential.verificationId);
        if (sent == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "Unknown verification id; request a new code."));
        }
        if (!sent[1].equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is wrong; check the code or request a new one."));
        }
        currentUser = new FirebaseUser(sent[0], null, sent[0]);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** No provider flow is ever left pending here: each one completes at once. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /**
     * Signs in with the identity set in the system properties stub.&lt;name&gt;.subject and
     * stub.&lt;name&gt;.email, &lt;name&gt; being the provider id up to its first dot ("apple" for
     * apple.com). They default to &lt;name&gt;-demo and demo@example.com; an empty e-mail means none.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        String id = provider.getProviderId();
        String name = id.contains(".") ? id.substring(0, id.indexOf('.')) : id;
        String subject = System.getProperty("stub." + name + ".subject", name + "-demo");
        String email = System.getProperty("stub." + name + ".email", "demo@example.com");
        currentUser = new FirebaseUser(subject, email.isEmpty() ? null : email, null);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
