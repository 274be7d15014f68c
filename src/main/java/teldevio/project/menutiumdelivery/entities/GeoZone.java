/*
 * Holds one geographic zone, mapped from Firebase through annotated getter and setter pairs, with
 * parentId stored under level_one_zone_id. setName derives displayedName from the localized name
 * map, and @Exclude keeps displayedName out of Firebase. Gson, which the adapter uses to store a
 * chosen zone, serializes fields directly. It therefore saves and restores displayedName without
 * calling setName.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import teldevio.project.menutiumdelivery.utils.Utils;

import java.io.Serializable;
import java.util.Map;

public class GeoZone implements Serializable, Comparable<GeoZone> {

    private String id;
    private String parentId;
    private String countryId;
    private boolean isActive;
    private Map<String, String> name;
    private String displayedName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("level_one_zone_id")
    public String getParentId() {
        return parentId;
    }

    @PropertyName("level_one_zone_id")
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @PropertyName("country_id")
    public String getCountryId() {
        return countryId;
    }

    @PropertyName("country_id")
    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    public Map<String, String> getName() {
        return name;
    }

    /**
     * Firebase calls this when it reads name, so each loaded zone gets its displayedName filled.
     */
    public void setName(Map<String, String> name) {
        this.name = name;
        this.displayedName = Utils.getPreferredLanguageText(name);
    }

    @Exclude
    public String getDisplayedName() {
        return displayedName;
    }

    @Exclude
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    /**
     * Sorts case-sensitively by displayedName, so "East" precedes "West". Both zones need a
     * non-null displayedName, for example one set by setName.
     */
    @Override
    public int compareTo(GeoZone o) {
        return displayedName.compareTo(o.displayedName);
    }

    /**
     * Two zones are equal when their ids match, as for Country. id must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GeoZone zone = (GeoZone) o;
        return id.equals(zone.id);
    }

    /**
     * Hashes id alone to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
