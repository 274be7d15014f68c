// Stand-in for Firebase Authentication's Google provider (a sign-in service: plain stand-in): the uid
// is derived from the account's id token.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            FirebaseUser signIn() {
                if (idToken == null || idToken.isEmpty()) return null;
                return new FirebaseUser("google_" + idToken.replaceAll("[^A-Za-z0-9]", "_"), null, null);
            }
        };
    }
}
