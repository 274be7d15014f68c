// Stand-in for Firestore's CollectionReference (the Firebase SDK is not served here).
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new ArrayList<>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collection, id);
    }
}
