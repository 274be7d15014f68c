// Stand-in for the Realtime Database's DataSnapshot (the Firebase SDK is not served here): values come
// back as Long, Double, Boolean, String, Map or List, and beans are mapped through StandIns.
package com.google.firebase.database;

import com.google.firebase.StandIns;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return StandIns.fromTree(plain(value), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        ParameterizedType type = (ParameterizedType) typeIndicator.getClass().getGenericSuperclass();
        return StandIns.fromTree(plain(value), type.getActualTypeArguments()[0]);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : FirebaseDatabase.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        String[] parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts[parts.length - 1], node);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    /** Maps whose keys are mostly the indexes 0..n come back as lists, as Firebase gives them. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = FirebaseDatabase.castMap(node);
        int max = -1;
        boolean indexes = true;
        for (String k : map.keySet()) {
            if (!k.matches("0|[1-9][0-9]{0,8}")) {
                indexes = false;
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (indexes && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) out.put(entry.getKey(), plain(entry.getValue()));
        return out;
    }
}
