package teldevio.project.menutiumdelivery.utils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import teldevio.project.menutiumdelivery.entities.Country;

/**
 * The selected country and the URL of its database, which LoginActivity sets from the stored
 * country.
 */
public class DBC {

    public static Country country;
    public static String dbUrl;

    /**
     * The root of the selected country's database.
     */
    public static DatabaseReference dbRef() {
        return dbRef(dbUrl);
    }

    /**
     * The root of another database, such as the main one that lists countries and zones.
     */
    public static DatabaseReference dbRef(String url) {
        return FirebaseDatabase.getInstance(url).getReference();
    }
}
