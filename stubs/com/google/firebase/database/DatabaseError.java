// Stand-in for the Firebase Realtime Database DatabaseError; the in-memory tree never cancels.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
