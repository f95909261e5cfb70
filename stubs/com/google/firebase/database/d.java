// Stand-in for a Firebase DatabaseReference (not served), under the name the code uses: a node of
// the in-process tree of f.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class d {

    private final Map<String, d> children = new LinkedHashMap<>();
    private Object value;

    public synchronized d a(String path) {
        d child = children.get(path);
        if (child == null) {
            child = new d();
            children.put(path, child);
        }
        return child;
    }

    public d a() {
        return a(Long.toString(System.nanoTime(), 36) + children.size());
    }

    public synchronized void a(Object value) {
        this.value = value;
    }
}
