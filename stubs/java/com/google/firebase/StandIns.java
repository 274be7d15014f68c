// Shared plumbing of the Firebase stand-ins in stubs/: where their seed data and files live, the main
// thread their callbacks run on, and the bean mapping (through jackson-databind) that honours
// @PropertyName, @Exclude and @DocumentId as Firebase's own mapper does.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * toTree walks maps and iterables itself, hands any other object to the shared mapper and walks
 * that result again, and fromTree maps such a tree back to the requested type.
 */
public final class StandIns {

    private StandIns() {
    }

    /** Folder of the seed files; the system property stubs.data points elsewhere. */
    public static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    /** Folder that the storage stand-in writes uploads into (system property stubs.storage). */
    public static File storageDir() {
        return new File(System.getProperty("stubs.storage", "target/storage"));
    }

    public static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Unlike Firebase's own mapper, which throws on a class with no properties to serialize, a
     * bean with none becomes an empty map here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                private PropertyName firebaseName(Annotated a) {
                    com.google.firebase.database.PropertyName d = a.getAnnotation(com.google.firebase.database.PropertyName.class);
                    if (d != null) return PropertyName.construct(d.value());
                    com.google.firebase.firestore.PropertyName f = a.getAnnotation(com.google.firebase.firestore.PropertyName.class);
                    return f != null ? PropertyName.construct(f.value()) : null;
                }

                @Override
                public PropertyName findNameForSerialization(Annotated a) {
                    PropertyName name = firebaseName(a);
                    return name != null ? name : super.findNameForSerialization(a);
                }

                @Override
                public PropertyName findNameForDeserialization(Annotated a) {
                    PropertyName name = firebaseName(a);
                    return name != null ? name : super.findNameForDeserialization(a);
                }

                @Override
                public boolean hasIgnoreMarker(AnnotatedMember m) {
                    // @DocumentId fields are skipped both ways, so this mapper never fills them
                    // from a document id as Firestore's toObject does.
                    return m.hasAnnotation(com.google.firebase.database.Exclude.class)
                            || m.hasAnnotation(com.google.firebase.firestore.Exclude.class)
                            || m.hasAnnotation(com.google.firebase.firestore.DocumentId.class)
                            || super.hasIgnoreMarker(m);
                }
            });

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** A bean, map or plain value as the tree of maps, lists and plain values that Firebase stores. */
    public static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number
                || value instanceof java.util.Date) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new java.util.LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Iterable) {
            java.util.List<Object> copy = new java.util.ArrayList<>();
            for (Object o : (Iterable<?>) value) copy.add(toTree(o));
            return copy;
        }
        return toTree(MAPPER.convertValue(value, Map.class));
    }

    public static <T> T fromTree(Object tree, Type type) {
        if (tree == null) return null;
        JavaType javaType = MAPPER.getTypeFactory().constructType(type);
        return MAPPER.convertValue(tree, javaType);
    }
}
