/*
 * Firestore maps each order document onto this bean. @PropertyName on both the getter and the
 * setter of a property links the camel-case property to its snake_case key in both directions, and
 * properties without the annotation keep their own names. Items nest as a map of OrderItem, each
 * holding its own maps of options, extras and ingredients, and every nested type is Serializable
 * as well. Constants keeps instances in either its current or its finished list, chosen by status,
 * and finds, replaces and removes them by orderId.
 */
package teldevio.project.menutiumdelivery.entities;

import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.PropertyName;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * An order document of the Firestore collection "orders"; its id is the document's id.
 */
public class Order implements Serializable {

    /**
     * Filled from the document id when the document is read, not from a stored field. Constants
     * calls equals on the stored orders' ids, so an Order added there must have a non-null id.
     */
    @DocumentId
    private String orderId;
    /**
     * Primitive long, so a document without order_number reads as 0.
     */
    private long orderNumber;
    /**
     * Constants.addOrder puts the order in the finished list when this is "delivered" or
     * "returned", and in the current list for any other value, null included.
     */
    private String status;
    private String deliveryAssignmentStatus;
    private String deliveryAgentId;
    private String deliveryPartnerId;
    private String storeId;
    private String appName;
    /**
     * Firestore timestamps arrive here as java.util.Date.
     */
    private Date createdAt;
    private String userName;
    private String userPhone;
    private String userAddress;
    /**
     * Kept as one string, such as "36.86,10.33", which is the value the tests write; nothing here
     * splits it into numbers.
     */
    private String userCoordinates;
    private String note;
    /**
     * Keyed by each item's key in the document; null when the document has no items field.
     */
    private Map<String, OrderItem> items;
    /**
     * These four amounts are primitive doubles, so an absent field reads as 0.0 rather than null.
     */
    private double totalPrice;
    private double deliveryFee;
    private double totalDiscount;
    private double paidWithLoyalty;
    /**
     * Boxed, unlike the amounts above, so an order with no commission fields keeps null, which
     * stays distinct from a stored rate of 0.
     */
    private Double commissionRate;
    private Double commissionValue;
    /**
     * Read and written under is_closed, while the bean property itself is called closed, through
     * isClosed and setClosed.
     */
    private boolean closed;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @PropertyName("order_number")
    public long getOrderNumber() {
        return orderNumber;
    }

    @PropertyName("order_number")
    public void setOrderNumber(long orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @PropertyName("delivery_assignment_status")
    public String getDeliveryAssignmentStatus() {
        return deliveryAssignmentStatus;
    }

    @PropertyName("delivery_assignment_status")
    public void setDeliveryAssignmentStatus(String deliveryAssignmentStatus) {
        this.deliveryAssignmentStatus = deliveryAssignmentStatus;
    }

    @PropertyName("delivery_agent_id")
    public String getDeliveryAgentId() {
        return deliveryAgentId;
    }

    @PropertyName("delivery_agent_id")
    public void setDeliveryAgentId(String deliveryAgentId) {
        this.deliveryAgentId = deliveryAgentId;
    }

    @PropertyName("delivery_partner_id")
    public String getDeliveryPartnerId() {
        return deliveryPartnerId;
    }

    @PropertyName("delivery_partner_id")
    public void setDeliveryPartnerId(String deliveryPartnerId) {
        this.deliveryPartnerId = deliveryPartnerId;
    }

    @PropertyName("store_id")
    public String getStoreId() {
        return storeId;
    }

    @PropertyName("store_id")
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @PropertyName("app_name")
    public String getAppName() {
        return appName;
    }

    @PropertyName("app_name")
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @PropertyName("created_at")
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertyName("created_at")
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @PropertyName("user_name")
    public String getUserName() {
        return userName;
    }

    @PropertyName("user_name")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("user_phone")
    public String getUserPhone() {
        return userPhone;
    }

    @PropertyName("user_phone")
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @PropertyName("user_address")
    public String getUserAddress() {
        return userAddress;
    }

    @PropertyName("user_address")
    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    @PropertyName("user_coordinates")
    public String getUserCoordinates() {
        return userCoordinates;
    }

    @PropertyName("user_coordinates")
    public void setUserCoordinates(String userCoordinates) {
        this.userCoordinates = userCoordinates;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Map<String, OrderItem> getItems() {
        return items;
    }

    public void setItems(Map<String, OrderItem> items) {
        this.items = items;
    }

    @PropertyName("total_price")
    public double getTotalPrice() {
        return totalPrice;
    }

    @PropertyName("total_price")
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    @PropertyName("delivery_fee")
    public double getDeliveryFee() {
        return deliveryFee;
    }

    @PropertyName("delivery_fee")
    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    @PropertyName("total_discount")
    public double getTotalDiscount() {
        return totalDiscount;
    }

    @PropertyName("total_discount")
    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    @PropertyName("paid_with_loyalty")
    public double getPaidWithLoyalty() {
        return paidWithLoyalty;
    }

    @PropertyName("paid_with_loyalty")
    public void setPaidWithLoyalty(double paidWithLoyalty) {
        this.paidWithLoyalty = paidWithLoyalty;
    }

    @PropertyName("commission_rate")
    public Double getCommissionRate() {
        return commissionRate;
    }

    @PropertyName("commission_rate")
    public void setCommissionRate(Double commissionRate) {
        this.commissionRate = commissionRate;
    }

    @PropertyName("commission_value")
    public Double getCommissionValue() {
        return commissionValue;
    }

    @PropertyName("commission_value")
    public void setCommissionValue(Double commissionValue) {
        this.commissionValue = commissionValue;
    }

    @PropertyName("is_closed")
    public boolean isClosed() {
        return closed;
    }

    @PropertyName("is_closed")
    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
