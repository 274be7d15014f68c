// Stand-in for Firebase Authentication's credential (a sign-in service: plain stand-in): each kind
// knows the user it signs in, or null when it is not valid.
package com.google.firebase.auth;

public abstract class AuthCredential {
    abstract FirebaseUser signIn();
}
