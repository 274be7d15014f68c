// Stand-in for Firestore's DocumentReference (the Firebase SDK is not served here): set replaces the
// document, update changes the named fields of an existing one.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIns;

import java.util.LinkedHashMap;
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

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        synchronized (firestore) {
            firestore.documents(collection).put(id, new LinkedHashMap<>((Map<String, Object>) StandIns.toTree(data)));
        }
        firestore.changed();
        return Tasks.forResult(null);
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
