// Stand-in for the Firebase Realtime Database (not served): one in-process tree of values.
package com.google.firebase.database;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final DatabaseReference root = new DatabaseReference();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return root;
    }
}
