// Stand-in for a Firebase DatabaseReference (not served): a node of the in-process tree of
// FirebaseDatabase.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatabaseReference {

    private final Map<String, DatabaseReference> children = new LinkedHashMap<>();
    private Object value;

    /**
     * Takes the path as one key, unlike Firebase, which splits it at slashes.
     */
    public synchronized DatabaseReference child(String path) {
        DatabaseReference child = children.get(path);
        if (child == null) {
            child = new DatabaseReference();
            children.put(path, child);
        }
        return child;
    }

    public DatabaseReference push() {
        return child(Long.toString(System.nanoTime(), 36) + children.size());
    }

    public synchronized void setValue(Object value) {
        this.value = value;
    }
}
