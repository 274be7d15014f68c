// Stand-in for Firebase Authentication (a sign-in service: plain stand-in, the Firebase SDK is not
// served here). It keeps the signed-in user of this process, tells auth state listeners on the main
// thread when they register and when the user changes, and signs in the phone and Google credentials
// of PhoneAuthProvider and GoogleAuthProvider.
package com.google.firebase.auth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIns;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Signs out and forgets every listener (stand-in only). */
    public static synchronized void reset() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        StandIns.onMain(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setUser(null);
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = credential.signIn();
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The credential is not valid"));
        }
        setUser(user);
        return Tasks.forResult(user);
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            StandIns.onMain(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
        }
    }
}
