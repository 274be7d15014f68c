// Stand-in for Firebase Authentication's phone provider (a sign-in service: plain stand-in). Its "text
// message" is a log line: verifyPhoneNumber logs the code under the tag PhoneAuthStandIn, keeps it and
// reports onCodeSent; a number that is not one fails through onVerificationFailed.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;
import com.google.firebase.StandIns;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * In this stub, timeout, unit and activity are ignored, and onVerificationCompleted and
 * onCodeAutoRetrievalTimeOut are never called. Sent codes never expire. Firebase, by contrast, can
 * complete verification on its own and reports when auto-retrieval times out.
 */
public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    /** verification id -> {phone, code} */
    private static final Map<String, String[]> SENT = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    static synchronized String phoneFor(String verificationId, String code) {
        String[] sent = SENT.get(verificationId);
        return sent != null && sent[1].equals(code) ? sent[0] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.replaceAll(" ", "").matches("\\+[0-9]{8,15}")) {
            StandIns.onMain(() -> callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("Invalid phone number: " + phoneNumber)));
            return;
        }
        String id = UUID.randomUUID().toString();
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            SENT.put(id, new String[]{phoneNumber.replaceAll(" ", ""), code});
        }
        Log.i("PhoneAuthStandIn", "SMS to " + phoneNumber + ": " + code);
        StandIns.onMain(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
