// Stand-in for the Realtime Database's DatabaseError (the Firebase SDK is not served here).
package com.google.firebase.database;

public class DatabaseError {
}
