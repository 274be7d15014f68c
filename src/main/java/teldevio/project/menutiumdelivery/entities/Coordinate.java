/*
 * Mutable latitude and longitude held as primitive doubles, so an instance that was never set
 * reads as the point 0.0, 0.0.
 */
package teldevio.project.menutiumdelivery.entities;

/**
 * The agent's last known position, shared through Constants.coordinate.
 */
public class Coordinate {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
