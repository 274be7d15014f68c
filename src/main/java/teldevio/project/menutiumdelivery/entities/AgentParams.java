/*
 * Holds an agent's settings as stored in Firebase, with @PropertyName fixing the keys is_active,
 * is_ready and employer_id on each getter and setter pair.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.database.PropertyName;

public class AgentParams {

    private int vehicle;
    private boolean isActive;
    /**
     * A new instance starts ready unless Firebase or a caller sets otherwise, while isActive
     * starts false.
     */
    private boolean isReady = true;
    private String employerId;

    public int getVehicle() {
        return vehicle;
    }

    public void setVehicle(int vehicle) {
        this.vehicle = vehicle;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    @PropertyName("is_ready")
    public boolean isReady() {
        return isReady;
    }

    @PropertyName("is_ready")
    public void setReady(boolean ready) {
        isReady = ready;
    }

    @PropertyName("employer_id")
    public String getEmployerId() {
        return employerId;
    }

    @PropertyName("employer_id")
    public void setEmployerId(String employerId) {
        this.employerId = employerId;
    }
}
