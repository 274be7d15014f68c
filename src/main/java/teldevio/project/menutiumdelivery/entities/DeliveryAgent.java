/*
 * Plain bean that the Realtime Database maps through its getters and setters, so each property is
 * stored under its own name, except employer, which is read and written as employer_id.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.database.PropertyName;

/**
 * The agent's profile under delivery_agents_profiles/<uid>.
 */
public class DeliveryAgent {

    private String name;
    private String phone;
    private String employer;
    private Image image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The same annotation sits on the setter as well, so reading and writing both use the
     * employer_id key.
     */
    @PropertyName("employer_id")
    public String getEmployer() {
        return employer;
    }

    @PropertyName("employer_id")
    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
