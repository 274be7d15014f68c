package teldevio.project.menutiumdelivery.entities;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;

/**
 * A store of the agent's employer. Its id is the database key and its location comes from
 * stores_locations, so neither is a stored field.
 */
public class Store {

    private String id;
    private String name;
    private LatLng location;

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Exclude
    public LatLng getLocation() {
        return location;
    }

    @Exclude
    public void setLocation(LatLng location) {
        this.location = location;
    }
}
