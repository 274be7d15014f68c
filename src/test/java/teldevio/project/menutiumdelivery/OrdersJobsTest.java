/*
 * Drives a signed-in agent's main screen through the orders list, the details panel, the status
 * dialog and the map tab. Orders are fed in with putOrder, and the tests read back both what the
 * screen shows and what was written to each order's document. ordersList lays the RecyclerView out
 * before any child is read, and row builds on it, so each lookup sees rows for the latest data.
 * row finds a row by its client text, for the steps where updates move or reuse rows.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import project.iobird.menutium.delivery.R;
import teldevio.project.menutiumdelivery.fragments.NewOrderFragment;
import teldevio.project.menutiumdelivery.utils.Utils;

/** The orders list, acting on an order, and the map. */
public class OrdersJobsTest extends AppTestBase {

    /**
     * Rows for data that arrived since the last layout pass are not children until a layout runs,
     * so callers fetch the list again after every click or update.
     */
    private static RecyclerView ordersList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        layout(list);
        return list;
    }

    /**
     * Only rows currently attached as children are searched; the first one whose texts include the
     * client string is returned, and the test fails when none does.
     */
    private static View row(MainActivity activity, String client) {
        RecyclerView list = ordersList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(client)) return list.getChildAt(i);
        }
        throw new AssertionError("no row of " + client);
    }

    /**
     * The cast fails the test if the header's background is anything other than a plain
     * ColorDrawable.
     */
    private static int headerColour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.order_header).getBackground()).getColor();
    }

    @Test
    public void ordersList_rowsDetailsFilterAndLiveUpdates() {
        // The empty-list text shows before any order arrives and hides once the list has rows.
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        View empty = activity.findViewById(R.id.text_empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Order a is a pending request from a partner app with a commission rate, b is picked with
        // one pizza and an extra, and c is delivered.
        putOrder("a", "in_progress", "pending", "store_lamarsa", Map.of("app_name", "menutium", "delivery_partner_id", "partner_1", "commission_rate", 0.1));
        Map<String, Object> harissa = Map.of("name", "Harissa", "quantity", 2, "price", 0.0);
        putOrder("b", "picked", "accepted", "store_lamarsa", Map.of("items", Map.of("i1", Map.of("name", "Pizza", "category_name", "Pizzas",
                "quantity", 2, "discount_price", 15.0, "extras", Map.of("e1", harissa)))));
        putOrder("c", "delivered", "accepted", "store_lamarsa", null);
        assertEquals(View.GONE, empty.getVisibility());
        RecyclerView list = ordersList(activity);
        // Only a and b become rows, because the delivered c is kept out of the current list.
        assertEquals(2, list.getChildCount());
        // The order number is 1000 plus the id's hash modulo 1000; for "a" the hash is 97, so the
        // header reads 1097.
        assertEquals(Arrays.asList(activity.getString(R.string.order_number, 1000 + Math.abs("a".hashCode() % 1000)), "5 minutes",
                "Client a", "12 Rue de Carthage", "Pizzeria La Marsa"), texts(list.getChildAt(0)));
        // A pending request and a picked order get different header colours.
        assertEquals(ContextCompat.getColor(activity, R.color.request), headerColour(list.getChildAt(0)));
        assertEquals(ContextCompat.getColor(activity, R.color.picked), headerColour(list.getChildAt(1)));

        // A click expands a row: a, which carries a delivery partner and a commission rate, shows
        // the commission block, while b, without them, hides it.
        list.getChildAt(0).performClick();
        list = ordersList(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.new_order_layout_commission).getVisibility());
        list.getChildAt(1).performClick();
        list = ordersList(activity);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.new_order_layout_commission).getVisibility());
        assertTrue(texts(list.getChildAt(1)).contains("With: 2 x Harissa"));
        TextView payment = list.getChildAt(1).findViewById(R.id.new_order_value_payment);
        // Payment is the cart total plus the delivery fee: 2 pizzas at the discount price 15 make
        // 30, and adding the fee of 5 gives 35. The Harissa extra is priced 0 and adds nothing.
        assertEquals(Utils.getCurrencyFormat(35, true), payment.getText().toString());
        assertEquals(Utils.getCurrencyFormat(30, true), ((TextView) list.getChildAt(1).findViewById(R.id.new_order_value_total_price)).getText().toString());
        assertEquals(Utils.getCurrencyFormat(5, true), ((TextView) list.getChildAt(1).findViewById(R.id.new_order_value_delivery_fee)).getText().toString());
        assertTrue(texts(list.getChildAt(1)).contains("Pizzas - Pizza"));

        MaterialSpinner filter = activity.findViewById(R.id.spinner_status_filter);
        // Picking the dropdown's first entry selects index 1, the finished list, which holds only
        // the delivered c.
        filter.expand();
        ListView choices = filter.getListView();
        choices.performItemClick(null, 0, 0);
        assertEquals(1, filter.getSelectedIndex());
        list = ordersList(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("Client c", texts(list.getChildAt(0)).get(2));

        // The same first entry leads back to the current list. Then a is renamed and b's
        // assignment turns rejected, so b drops out and one row remains.
        filter.expand();
        filter.getListView().performItemClick(null, 0, 0);
        putOrder("a", "in_progress", "pending", "store_lamarsa", Collections.singletonMap("user_name", "Client A renamed"));
        putOrder("b", "picked", "rejected", "store_lamarsa", null);
        list = ordersList(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("Client A renamed", texts(list.getChildAt(0)).get(2));
        // The request's row showed the delivered order in the finished list: its long press opens
        // no status dialog.
        list.getChildAt(0).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        // Nor does a row that showed a picked order, once its order has a status without a dialog.
        putOrder("c", "picked", "accepted", "store_lamarsa", null);
        ordersList(activity);
        putOrder("c", "cancelled", "accepted", "store_lamarsa", null);
        row(activity, "Client c").performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void actOnOrders_fromTheDetailsPanel_andTheStatusDialog() {
        // p and r wait for acceptance, k is picked, and z is picked but its order is closed.
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        putOrder("p", "validated", "pending", "store_lamarsa", null);
        putOrder("r", "validated", "pending", "store_lamarsa", null);
        putOrder("k", "picked", "accepted", "store_lamarsa", null);
        putOrder("z", "picked", "accepted", "store_lamarsa", Collections.singletonMap("is_closed", true));

        // p leaves the list while its panel is open: r takes its row, and the panel acts on r.
        row(activity, "Client p").performClick();
        ordersList(activity);
        putOrder("p", "validated", "reassigned", "store_lamarsa", null);
        assertTrue(texts(ordersList(activity).getChildAt(0)).contains("Client r"));
        activity.findViewById(R.id.new_order_button_reject).performClick();
        idle();
        assertEquals("rejected", orderDocument("r").get("delivery_assignment_status"));
        // p comes back as pending so it can be accepted; accepting also records the signed-in
        // agent's name on the order.
        putOrder("p", "validated", "pending", "store_lamarsa", null);
        row(activity, "Client p").performClick();
        ordersList(activity);
        activity.findViewById(R.id.new_order_button_accept).performClick();
        idle();
        assertEquals("accepted", orderDocument("p").get("delivery_assignment_status"));
        assertEquals("Sami Ben Ali", orderDocument("p").get("delivery_agent_name"));

        row(activity, "Client z").performClick();
        ordersList(activity);
        // On a closed order, delivered leaves the status at picked and shows the order-closed
        // message instead; the 500 ms wait lets that message appear.
        activity.findViewById(R.id.new_order_button_delivered).performClick();
        idleFor(500);
        assertEquals("picked", orderDocument("z").get("status"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.order_closed)));

        row(activity, "Client k").performClick();
        ordersList(activity);
        // Tapping the client address or the store name starts a navigation intent to that place's
        // coordinates, written with six decimals.
        activity.findViewById(R.id.new_order_text_client_address).performClick();
        Intent maps = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("google.navigation:q=36.860000,10.330000", maps.getDataString());
        activity.findViewById(R.id.new_order_text_store_name).performClick();
        assertEquals("google.navigation:q=36.878200,10.324700", nextStarted(activity).getDataString());
        // The phone opens a call dialog whose title carries the client's number. It is dismissed
        // so that the next dialog checked is the latest one.
        activity.findViewById(R.id.new_order_text_client_phone).performClick();
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.phone_call, "+216 98 765 432"), title.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.new_order_button_delivered).performClick();
        idle();
        assertEquals("delivered", orderDocument("k").get("status"));

        // In the finished list, a long press on the delivered k offers returned as its first
        // option. Choosing it sets the status and leaves other fields, such as user_name, in
        // place.
        MaterialSpinner filter = activity.findViewById(R.id.spinner_status_filter);
        filter.expand();
        filter.getListView().performItemClick(null, 0, 0);
        row(activity, "Client k").performLongClick();
        TextView returned = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_1);
        assertEquals(activity.getString(R.string.returned), returned.getText().toString());
        returned.performClick();
        idle();
        assertEquals("returned", orderDocument("k").get("status"));
        assertEquals("Client k", orderDocument("k").get("user_name"));
    }

    private static View pin(MapView map, String title) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (title.equals(String.valueOf(map.getChildAt(i).getContentDescription()))) return map.getChildAt(i);
        }
        return null;
    }

    @Test
    public void map_storeAndCustomerPins_taps_andLiveMoves() {
        // The store's name contains a percent sign, which the pin titles must show unchanged.
        dbSet(TN_DB, "stores_profiles/store_lamarsa/name", "Pizzeria 100% La Marsa");
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        // Two accepted orders of the store are not yet picked, and one accepted order is picked.
        putOrder("v1", "validated", "accepted", "store_lamarsa", Collections.singletonMap("user_name", "Amel"));
        putOrder("v2", "in_progress", "accepted", "store_lamarsa", Collections.singletonMap("user_name", "Bilel"));
        putOrder("k1", "picked", "accepted", "store_lamarsa", Collections.singletonMap("user_name", "Chiraz"));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_map);
        idle();
        // Pins are children of the map view and are found by their content description, which
        // holds the marker title.
        MapView map = activity.findViewById(R.id.mapView);
        // The store pin counts its two unpicked orders in its title, and the picked order gets its
        // own pin under the client's name; no other child is drawn.
        assertNotNull(pin(map, "Pizzeria 100% La Marsa (2)"));
        assertNotNull(pin(map, "Chiraz"));
        assertEquals(2, map.getChildCount());

        // Tapping the store pin reveals one pin per order of that store, and tapping the map
        // itself hides them again. A further tap on the store shows them without touching any
        // status.
        pin(map, "Pizzeria 100% La Marsa (2)").performClick();
        assertNotNull(pin(map, "Amel"));
        assertNotNull(pin(map, "Bilel"));
        map.performClick();
        assertNull(pin(map, "Amel"));
        pin(map, "Pizzeria 100% La Marsa (2)").performClick();
        assertEquals("validated", orderDocument("v1").get("status"));
        assertNotNull(pin(map, "Amel"));

        // The picked order's pin opens the order dialog under the ASSIGNED_ORDER tag, and marking
        // the order delivered there removes its pin.
        pin(map, "Chiraz").performClick();
        idle();
        NewOrderFragment dialog = (NewOrderFragment) activity.getSupportFragmentManager().findFragmentByTag("ASSIGNED_ORDER");
        assertTrue(texts(dialog.getView()).contains("Pizzeria 100% La Marsa"));
        dialog.getView().findViewById(R.id.new_order_button_delivered).performClick();
        idle();
        assertEquals("delivered", orderDocument("k1").get("status"));
        assertNull(pin(map, "Chiraz"));

        // Of two taps on the store pin, only the second, after idle, is followed by v1 being
        // picked. v2 stays in_progress, the store count falls to 1, and Amel keeps a pin as a
        // picked order.
        pin(map, "Pizzeria 100% La Marsa (2)").performClick();
        assertEquals("validated", orderDocument("v1").get("status"));
        pin(map, "Pizzeria 100% La Marsa (2)").performClick();
        idle();
        assertEquals("picked", orderDocument("v1").get("status"));
        assertEquals("in_progress", orderDocument("v2").get("status"));
        assertNotNull(pin(map, "Amel"));
        assertNotNull(pin(map, "Pizzeria 100% La Marsa (1)"));

        // The screen turns with an order open: the order shows again.
        pin(map, "Amel").performClick();
        idle();
        // recreate rebuilds the activity, so the dialog is looked up again from the new activity's
        // fragment manager.
        mainScreen.recreate();
        idle();
        dialog = (NewOrderFragment) mainScreen.get().getSupportFragmentManager().findFragmentByTag("ASSIGNED_ORDER");
        assertTrue(texts(dialog.getView()).contains("Amel"));
    }
}
