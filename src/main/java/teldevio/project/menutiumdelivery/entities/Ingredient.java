package teldevio.project.menutiumdelivery.entities;

import java.io.Serializable;

/**
 * An ingredient the client left out of an order item.
 */
public class Ingredient implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
