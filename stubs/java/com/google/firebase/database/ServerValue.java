// Stand-in for the Realtime Database's ServerValue (the Firebase SDK is not served here): the
// placeholder that the database stand-in replaces with its clock when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
