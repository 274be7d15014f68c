// Stand-in for Firestore's DocumentReference (the Firebase SDK is not served here): update changes the
// named fields of an existing document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collection).get(id);
            if (document == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + collection + "/" + id));
            }
            document.putAll(data);
        }
        firestore.changed();
        return Tasks.forResult(null);
    }
}
