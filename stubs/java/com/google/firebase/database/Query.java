// Stand-in for the Realtime Database's Query (the Firebase SDK is not served here): a location,
// optionally filtered by orderByChild(..).equalTo(..), that value and child listeners watch.
package com.google.firebase.database;

import com.google.firebase.StandIns;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * orderByChild filters but does not sort: matching children come in string order of their keys,
 * where Firebase orders them by the child's value. Child listeners always get null as
 * previousChildName and never receive onChildMoved. Their onChildRemoved snapshot has a null
 * value, whereas Firebase passes the preceding key and the removed child's data. No listener is
 * ever sent onCancelled, and only value listeners can be removed.
 */
public class Query {

    final FirebaseDatabase database;
    final String[] path;
    final String orderBy;
    final Object equalTo;

    Query(FirebaseDatabase database, String[] path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderBy, value);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** What this query sees now: the node, or the node's children that pass the filter. */
    Object view() {
        Object node = database.read(path);
        if (orderBy == null) return FirebaseDatabase.normalize(node);
        if (!(node instanceof Map)) return null;
        Map<String, Object> matching = new TreeMap<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.castMap(node).entrySet()) {
            Object value = child.getValue() instanceof Map ? FirebaseDatabase.castMap(child.getValue()).get(orderBy) : null;
            if (equalTo == null || matches(value, equalTo)) matching.put(child.getKey(), child.getValue());
        }
        return FirebaseDatabase.normalize(matching);
    }

    private static boolean matches(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        return Objects.equals(stored, wanted);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(new Registration(this, listener, null));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(key(), view());
        StandIns.onMain(() -> listener.onDataChange(snapshot));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(new Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.registrations.removeIf(r -> r.valueListener == listener && java.util.Arrays.equals(r.query.path, path));
        }
    }

    private void register(Registration registration) {
        synchronized (database) {
            database.registrations.add(registration);
        }
        registration.refresh();
    }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        private String lastJson;
        private Map<String, String> lastChildren = new LinkedHashMap<>();

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        synchronized void refresh() {
            Object view = query.view();
            if (valueListener != null) {
                String json = json(view);
                // lastJson is null only before the first event; an empty node is the string "null".
                if (json.equals(lastJson)) return;
                lastJson = json;
                DataSnapshot snapshot = new DataSnapshot(query.key(), view);
                StandIns.onMain(() -> {
                    if (isRegistered()) valueListener.onDataChange(snapshot);
                });
                return;
            }
            Map<String, String> children = new LinkedHashMap<>();
            Map<String, Object> values = view instanceof Map ? FirebaseDatabase.castMap(view) : new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : values.entrySet()) children.put(child.getKey(), json(child.getValue()));
            Map<String, String> before = lastChildren;
            lastChildren = children;
            for (Map.Entry<String, String> child : children.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), values.get(child.getKey()));
                if (!before.containsKey(child.getKey())) {
                    StandIns.onMain(() -> {
                        if (isRegistered()) childListener.onChildAdded(snapshot, null);
                    });
                } else if (!before.get(child.getKey()).equals(child.getValue())) {
                    StandIns.onMain(() -> {
                        if (isRegistered()) childListener.onChildChanged(snapshot, null);
                    });
                }
            }
            for (String key : before.keySet()) {
                if (!children.containsKey(key)) {
                    DataSnapshot snapshot = new DataSnapshot(key, null);
                    StandIns.onMain(() -> {
                        if (isRegistered()) childListener.onChildRemoved(snapshot);
                    });
                }
            }
        }

        private boolean isRegistered() {
            synchronized (query.database) {
                return query.database.registrations.contains(this);
            }
        }

        private static String json(Object value) {
            try {
                return StandIns.mapper().writeValueAsString(value);
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
