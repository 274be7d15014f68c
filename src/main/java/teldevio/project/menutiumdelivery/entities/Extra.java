/*
 * Serializable Firestore bean for one extra of an order item; is_sub_extra maps onto subExtra
 * through the annotated isSubExtra and setSubExtra pair.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;

/**
 * An extra added to an order item; a sub extra belongs to a chosen option element.
 */
public class Extra implements Serializable {

    private String name;
    private double price;
    /**
     * Primitive int, so a missing quantity reads as 0.
     */
    private int quantity;
    /**
     * Boxed Boolean that stays null when is_sub_extra is absent; Boolean.TRUE.equals(isSubExtra())
     * reads that case as false without unboxing.
     */
    private Boolean subExtra;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @PropertyName("is_sub_extra")
    public Boolean isSubExtra() {
        return subExtra;
    }

    @PropertyName("is_sub_extra")
    public void setSubExtra(Boolean subExtra) {
        this.subExtra = subExtra;
    }
}
