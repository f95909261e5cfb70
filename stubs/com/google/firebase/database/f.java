// Stand-in for the Firebase Realtime Database (not served), under the name the code uses: one
// in-process tree of values.
package com.google.firebase.database;

public final class f {

    private static f instance;

    private final d root = new d();

    public static synchronized f a() {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    public d b() {
        return root;
    }
}
