package com.google.firebase.firestore;

import com.google.firebase.StandIns;

import java.util.LinkedHashMap;
import java.util.Map;

/** The backend's side of the Firestore stand-in, for tests: it writes whole documents, as the server does, and counts listeners. */
public final class Backend {

    @SuppressWarnings("unchecked")
    public static void write(String collection, String id, Map<String, Object> fields) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        synchronized (firestore) {
            firestore.documents(collection).put(id, new LinkedHashMap<>((Map<String, Object>) StandIns.toTree(fields)));
        }
        firestore.changed();
    }

    /** How many snapshot listeners are registered. */
    public static int listeners() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        synchronized (firestore) {
            return firestore.registrations.size();
        }
    }
}
