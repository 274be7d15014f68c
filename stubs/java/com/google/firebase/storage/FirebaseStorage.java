// Stand-in for Cloud Storage for Firebase (the Firebase SDK is not served here): a small working
// replacement that keeps the uploaded files in the folder that the system property stubs.storage names.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
