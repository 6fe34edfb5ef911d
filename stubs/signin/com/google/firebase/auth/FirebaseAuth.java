/*
 * Singleton whose signOut does nothing here; the real FirebaseAuth signOut clears the signed-in
 * user.
 */
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, which is not served here: the app only signs out of it on
 * logout, and nothing signs in, so there is nothing to do.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signOut() {
    }
}
