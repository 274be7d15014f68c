// Stand-in for Firebase Authentication's phone credential (a sign-in service: plain stand-in): valid
// when its code is the one that PhoneAuthProvider sent for its verification id.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    private final String verificationId;
    private final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }

    @Override
    FirebaseUser signIn() {
        String phone = PhoneAuthProvider.phoneFor(verificationId, code);
        return phone == null ? null : new FirebaseUser("phone_" + phone.replaceAll("[^0-9]", ""), phone, null);
    }
}
