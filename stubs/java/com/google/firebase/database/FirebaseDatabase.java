// Stand-in for the Firebase Realtime Database (the Firebase SDK is not served here): a small working
// in-memory server, one JSON tree per database URL, seeded from <stubs.data>/<first label of the URL's
// host>.json. Writes resolve ServerValue.TIMESTAMP, drop nulls and empty nodes, and notify every
// listener whose view of the tree changed, on the main thread.
package com.google.firebase.database;

import android.net.Uri;

import com.google.firebase.StandIns;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes take effect at once in memory, without Firebase's checks. Keys with forbidden characters
 * such as '.', '#' or '$' are stored, where Firebase rejects them. updateChildren applies
 * overlapping paths one after another, where Firebase rejects an update in which one path lies
 * inside another. Writing anything other than a map at the root empties the whole tree, whereas
 * Firebase can hold a plain value there.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private Map<String, Object> root = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();

    private FirebaseDatabase(String url) {
        String host = Uri.parse(url).getHost();
        File seed = new File(StandIns.dataDir(), (host == null ? url : host.split("\\.")[0]) + ".json");
        if (seed.isFile()) {
            try {
                Object tree = normalize(StandIns.mapper().readValue(seed, Object.class));
                if (tree instanceof Map) root = castMap(tree);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Unreadable seed " + seed, e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Specify the database URL");
        }
        FirebaseDatabase database = INSTANCES.get(url);
        if (database == null) {
            database = new FirebaseDatabase(url);
            INSTANCES.put(url, database);
        }
        return database;
    }

    /** Forgets every database, so that the next use reads the seed files again (stand-in only). */
    public static synchronized void reset() {
        INSTANCES.clear();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    synchronized Object read(String[] path) {
        Object node = root;
        for (String part : path) {
            if (!(node instanceof Map)) return null;
            node = castMap(node).get(part);
        }
        return node;
    }

    void write(String[] path, Object value) {
        synchronized (this) {
            writeNode(path, normalize(resolveServerValues(StandIns.toTree(value))));
        }
        notifyListeners();
    }

    void update(String[] path, Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String[] sub = split(entry.getKey());
                String[] full = new String[path.length + sub.length];
                System.arraycopy(path, 0, full, 0, path.length);
                System.arraycopy(sub, 0, full, path.length, sub.length);
                writeNode(full, normalize(resolveServerValues(StandIns.toTree(entry.getValue()))));
            }
        }
        notifyListeners();
    }

    private void writeNode(String[] path, Object value) {
        if (path.length == 0) {
            root = value instanceof Map ? castMap(value) : new LinkedHashMap<>();
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.length - 1; i++) {
            parents.add(node);
            Object next = node.get(path[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(path[i], next);
            }
            node = castMap(next);
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
            // Empty nodes do not exist in the database.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path[i]);
                node = parents.get(i);
            }
        } else {
            node.put(path[path.length - 1], value);
        }
    }

    private void notifyListeners() {
        List<Query.Registration> copy;
        synchronized (this) {
            copy = new ArrayList<>(registrations);
        }
        for (Query.Registration registration : copy) {
            registration.refresh();
        }
    }

    private static Object resolveServerValues(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> map = castMap(tree);
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                entry.setValue(resolveServerValues(entry.getValue()));
            }
        }
        return tree;
    }

    /** Lists become maps keyed "0", "1"…; whole numbers are Long, others Double; nulls and empty maps go. */
    static Object normalize(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            value = map;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) out.put(String.valueOf(entry.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        if (value instanceof java.util.Date) return ((java.util.Date) value).getTime();
        return value;
    }
}
