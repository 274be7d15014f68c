// Stand-in for Cloud Firestore (the Firebase SDK is not served here): a small working in-memory server
// of collections of documents, seeded from <stubs.data>/firestore.json ({collection: {id: fields}}).
// Snapshot listeners get ADDED, MODIFIED and REMOVED changes as documents enter, change in and leave
// their query, on the main thread.
package com.google.firebase.firestore;

import com.google.firebase.StandIns;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private FirebaseFirestore() {
        File seed = new File(StandIns.dataDir(), "firestore.json");
        if (seed.isFile()) {
            try {
                Map<String, Map<String, Map<String, Object>>> data = StandIns.mapper().readValue(seed, Map.class);
                collections.putAll(data);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Unreadable seed " + seed, e);
            }
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Forgets every document, so that the next use reads the seed file again (stand-in only). */
    public static synchronized void reset() {
        instance = null;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    synchronized Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
    }

    void changed() {
        List<Query.Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(registrations);
        }
        for (Query.Registration registration : copy) registration.refresh();
    }
}
