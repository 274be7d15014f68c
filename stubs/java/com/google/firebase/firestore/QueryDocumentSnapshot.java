// Stand-in for Firestore's QueryDocumentSnapshot (the Firebase SDK is not served here): toObject maps
// the fields through StandIns and puts the document's id into the member marked @DocumentId.
package com.google.firebase.firestore;

import com.google.firebase.StandIns;

import java.lang.reflect.Field;
import java.util.Map;

public class QueryDocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public <T> T toObject(Class<T> valueType) {
        T object = StandIns.fromTree(data, valueType);
        for (Class<?> c = valueType; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(DocumentId.class)) {
                    try {
                        field.setAccessible(true);
                        field.set(object, id);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return object;
    }
}
