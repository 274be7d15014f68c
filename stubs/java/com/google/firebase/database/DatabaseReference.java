// Stand-in for the Realtime Database's DatabaseReference (the Firebase SDK is not served here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Unlike Firebase, child skips the checks for forbidden characters such as '.' or '#', and writes
 * return tasks that have already completed.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String childPath) {
        String[] sub = FirebaseDatabase.split(childPath);
        String[] full = new String[path.length + sub.length];
        System.arraycopy(path, 0, full, 0, path.length);
        System.arraycopy(sub, 0, full, path.length, sub.length);
        return new DatabaseReference(database, full);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> values) {
        database.update(path, values);
        return Tasks.forResult(null);
    }
}
