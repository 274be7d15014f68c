// Stand-in for Firebase Authentication's user (a sign-in service: plain stand-in).
package com.google.firebase.auth;

/**
 * isAnonymous always gives false in this stub, unlike Firebase, where anonymous users give true.
 */
public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;
    private final String displayName;

    FirebaseUser(String uid, String phoneNumber, String displayName) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return false;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }
}
