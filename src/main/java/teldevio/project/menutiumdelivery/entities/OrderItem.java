/*
 * Firestore bean for one line of an order, nested under Order.items. Options, extras and left-out
 * ingredients arrive as maps keyed by their entry keys, so their iteration order depends on the
 * map the mapper builds; Option is Comparable by name for callers that need a fixed order. The two
 * title strings are read from extras_title and ingredients_title.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Map;

/**
 * An item of an order with its options, extras and left-out ingredients.
 */
public class OrderItem implements Serializable {

    private String name;
    private String categoryName;
    /**
     * Primitive int, so an item without a quantity reads as 0.
     */
    private int quantity;
    /**
     * Read from discount_price; a missing value reads as 0.0.
     */
    private double discountPrice;
    /**
     * These three maps are null when the document lacks the key, so check for null before
     * iterating over them.
     */
    private Map<String, Option> options;
    private Map<String, Extra> extras;
    private String extrasTitle;
    private Map<String, Ingredient> ingredients;
    /**
     * Null when ingredients_title is absent, in the same way as extrasTitle.
     */
    private String ingredientsTitle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("category_name")
    public String getCategoryName() {
        return categoryName;
    }

    @PropertyName("category_name")
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @PropertyName("discount_price")
    public double getDiscountPrice() {
        return discountPrice;
    }

    @PropertyName("discount_price")
    public void setDiscountPrice(double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public Map<String, Option> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Option> options) {
        this.options = options;
    }

    public Map<String, Extra> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Extra> extras) {
        this.extras = extras;
    }

    @PropertyName("extras_title")
    public String getExtrasTitle() {
        return extrasTitle;
    }

    @PropertyName("extras_title")
    public void setExtrasTitle(String extrasTitle) {
        this.extrasTitle = extrasTitle;
    }

    public Map<String, Ingredient> getIngredients() {
        return ingredients;
    }

    public void setIngredients(Map<String, Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    @PropertyName("ingredients_title")
    public String getIngredientsTitle() {
        return ingredientsTitle;
    }

    @PropertyName("ingredients_title")
    public void setIngredientsTitle(String ingredientsTitle) {
        this.ingredientsTitle = ingredientsTitle;
    }
}
