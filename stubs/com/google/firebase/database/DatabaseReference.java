// Stand-in for the Firebase Realtime Database DatabaseReference: a path in the in-memory tree.
// Writes apply at once; listeners hear of them on the main thread.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class DatabaseReference extends Query {
    private static long lastPushId;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + "/" + path);
    }

    // Keys are the creation time in microseconds, kept increasing, so they sort in the order made.
    public DatabaseReference push() {
        long id;
        synchronized (DatabaseReference.class) {
            id = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
            lastPushId = id;
        }
        return child(String.format(Locale.ROOT, "-%017d", id));
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        db.write(path, Collections.singletonMap("", value));
    }

    public void updateChildren(Map<String, Object> values) {
        db.write(path, values);
    }
}
