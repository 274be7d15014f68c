package com.google.firebase.database;

/** The listeners that the database stand-in holds, for tests. */
public final class Listeners {

    public static int at(String url, String path) {
        FirebaseDatabase database = FirebaseDatabase.getInstance(url);
        synchronized (database) {
            return (int) database.registrations.stream().filter(r -> String.join("/", r.query.path).equals(path)).count();
        }
    }
}
