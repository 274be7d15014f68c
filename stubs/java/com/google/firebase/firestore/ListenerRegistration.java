// Stand-in for Firestore's ListenerRegistration (the Firebase SDK is not served here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
