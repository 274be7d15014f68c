/*
 * Serializable bean mapped from Firestore, like every type nested in Order. extrasTitle is read
 * from extras_title through the annotated accessor pair, and the other three fields keep their own
 * names.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;

/**
 * A chosen element of an option; a null quantity counts as one.
 */
public class Element implements Serializable {

    private String name;
    private double price;
    /**
     * Boxed, so a document without a quantity leaves null here instead of 0.
     */
    private Integer quantity;
    private String extrasTitle;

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

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    @PropertyName("extras_title")
    public String getExtrasTitle() {
        return extrasTitle;
    }

    @PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) {
        this.extrasTitle = extrasTitle;
    }
}
