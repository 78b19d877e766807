// Stand-in for com.google.firebase.auth.OAuthProvider (firebase-auth is not served): names the
// provider that FirebaseAuth.startActivityForSignInWithProvider signs in with.
package com.google.firebase.auth;

import java.util.List;

public class OAuthProvider {

    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    String getProviderId() {
        return providerId;
    }

    public static class Builder {
        private final String providerId;

        Builder(String providerId) {
            this.providerId = providerId;
        }

        /** Unused: the stand-in's identity always carries its subject and e-mail. */
        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
