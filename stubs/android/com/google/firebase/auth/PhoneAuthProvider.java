// Stand-in for com.google.firebase.auth.PhoneAuthProvider (firebase-auth is not served). No SMS
// is sent: the 6-digit code is written to the log (tag FirebaseAuthStub) for the person at this
// machine, and onCodeSent is posted to the main looper as on a device.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public class PhoneAuthProvider {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler main = new Handler(Looper.getMainLooper());
        final String phone = options.phoneNumber;
        // Only the form of the number, a plus sign and 6 to 15 digits, is checked here, where
        // Firebase checks the number on its server.
        if (phone == null || !phone.matches("\\+[0-9]{6,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The phone number " + phone + " is not in the form +<country code><number>.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        options.auth.verifications.put(verificationId, new String[]{phone, code});
        Log.i("FirebaseAuthStub", "Verification code for " + phone + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * This stub never calls onVerificationCompleted, which Firebase calls when it verifies the
     * number by itself.
     */
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
