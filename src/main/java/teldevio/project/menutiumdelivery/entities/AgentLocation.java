/*
 * Carries an agent's position for Firebase. The constructor packs a Coordinate into one
 * "latitude,longitude" string, so 12.5 and -3.25 become "12.5,-3.25". It sets updated_at to
 * ServerValue.TIMESTAMP, a placeholder the database replaces with its own time on write. The
 * no-argument constructor lets Firebase rebuild instances when reading.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

public class AgentLocation {

    private String coordinates;
    private Object lastUpdatedAt;

    public AgentLocation() {

    }

    public AgentLocation(Coordinate coordinate) {
        coordinates = coordinate.getLatitude() + "," + coordinate.getLongitude();
        lastUpdatedAt = ServerValue.TIMESTAMP;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    @PropertyName("updated_at")
    public Object getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    @PropertyName("updated_at")
    public void setLastUpdatedAt(Object lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }
}
