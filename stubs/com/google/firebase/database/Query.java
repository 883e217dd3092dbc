// Stand-in for the Firebase Realtime Database Query: a node, optionally narrowed to the children
// whose child orderKey equals a value.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderKey;
    private final Object equalValue;

    Query(FirebaseDatabase db, String path, String orderKey, Object equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        // A second orderByChild just replaces the key in this stub, where Firebase throws because
        // orderBy calls can't be combined.
        return new Query(db, path, key, equalValue);
    }

    /**
     * Only a String value can be matched in this stub, while Firebase also offers equalTo for
     * numbers and booleans.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    String key() {
        String[] parts = FirebaseDatabase.split(path);
        return parts.length == 0 ? null : parts[parts.length - 1];
    }

    // What this query sees in the given tree.
    @SuppressWarnings("unchecked")
    Object read(Object root) {
        Object node = FirebaseDatabase.get(root, FirebaseDatabase.split(path));
        if (orderKey == null || equalValue == null || !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> matches = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (equalValue.equals(FirebaseDatabase.get(e.getValue(), FirebaseDatabase.split(orderKey)))) {
                matches.put(e.getKey(), e.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
