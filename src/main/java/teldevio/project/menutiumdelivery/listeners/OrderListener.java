/*
 * Callbacks that report an order being accepted, rejected or completed, each receiving the
 * affected order.
 */
package teldevio.project.menutiumdelivery.listeners;

import teldevio.project.menutiumdelivery.entities.Order;

public interface OrderListener {
    void onOrderAccepted(Order order);
    void onOrderRejected(Order order);
    void onOrderCompleted(Order order);
}
