// Stand-in for the Realtime Database's GenericTypeIndicator (the Firebase SDK is not served here).
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
