// Stand-in for Firestore's Query (the Firebase SDK is not served here): equality, "in" and
// "greater than or equal" filters over one collection.
package com.google.firebase.firestore;

import com.google.firebase.StandIns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Predicate<Map<String, Object>>> filters;

    Query(FirebaseFirestore firestore, String collection, List<Predicate<Map<String, Object>>> filters) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
    }

    private Query where(Predicate<Map<String, Object>> filter) {
        List<Predicate<Map<String, Object>>> all = new ArrayList<>(filters);
        all.add(filter);
        return new Query(firestore, collection, all);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(doc -> Objects.equals(doc.get(field), value));
    }

    public Query whereIn(String field, List<?> values) {
        // An empty list matches no document here, whereas Firestore rejects an empty in filter.
        return where(doc -> values.contains(doc.get(field)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(doc -> {
            Object stored = doc.get(field);
            // Only values of the same class compare here, so a stored Integer never meets a Long
            // bound, unlike Firestore, which compares numbers by value.
            return stored != null && stored.getClass() == value.getClass() && ((Comparable) stored).compareTo(value) >= 0;
        });
    }

    Map<String, Map<String, Object>> matching() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        synchronized (firestore) {
            // Documents come back in insertion order here, not in the document-ID order Firestore
            // uses when there is no orderBy.
            for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(collection).entrySet()) {
                if (filters.stream().allMatch(f -> f.test(doc.getValue()))) {
                    result.put(doc.getKey(), new LinkedHashMap<>(doc.getValue()));
                }
            }
        }
        return result;
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(this, listener);
        synchronized (firestore) {
            firestore.registrations.add(registration);
        }
        registration.refresh();
        return () -> {
            synchronized (firestore) {
                firestore.registrations.remove(registration);
            }
        };
    }

    static final class Registration {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> last = new LinkedHashMap<>();

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        synchronized void refresh() {
            Map<String, Map<String, Object>> now = query.matching();
            List<DocumentChange> changes = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> doc : now.entrySet()) {
                if (!last.containsKey(doc.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(doc.getKey(), doc.getValue())));
                } else if (!last.get(doc.getKey()).equals(doc.getValue())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, new QueryDocumentSnapshot(doc.getKey(), doc.getValue())));
                }
            }
            for (Map.Entry<String, Map<String, Object>> doc : last.entrySet()) {
                if (!now.containsKey(doc.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(doc.getKey(), doc.getValue())));
                }
            }
            last = now;
            // If nothing matches at first, no event is sent here, unlike Firestore, which sends a
            // first snapshot even when it is empty.
            if (!changes.isEmpty()) {
                QuerySnapshot snapshot = new QuerySnapshot(changes);
                StandIns.onMain(() -> listener.onEvent(snapshot, null));
            }
        }
    }
}
