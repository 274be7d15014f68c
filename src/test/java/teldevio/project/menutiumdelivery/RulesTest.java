/*
 * Checks the rules the screens rely on, one at a time. They cover the money figures, commission
 * and order age of an expanded row, the rate the order dialog derives, and price formatting from
 * the country data. They also cover adapter filtering, the click debounce, location intervals, how
 * the shared order lists move and remove an order by id, and the start of the orders query window.
 * map builds test maps from key and value pairs, shown reads a view's text, and expand clicks a
 * client's row open.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.iobird.menutium.delivery.R;
import teldevio.project.menutiumdelivery.adapters.CountriesAdapter;
import teldevio.project.menutiumdelivery.adapters.GeoZoneAdapter;
import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.entities.GeoZone;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.fragments.NewOrderFragment;
import teldevio.project.menutiumdelivery.listeners.DebouncedClickListener;
import teldevio.project.menutiumdelivery.services.LocationUpdatesService;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.Utils;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * Pairs go key then value, and keys must be strings; an odd count fails on the last key's
     * missing value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Layout runs before the search, because rows become children only after it, and again after
     * the click so the expanded row's views exist. The row at the same child index is returned.
     */
    private static View expand(MainActivity activity, String client) {
        RecyclerView list = activity.findViewById(R.id.list);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(client)) {
                list.getChildAt(i).performClick();
                layout(list);
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(client);
    }

    @Test
    public void ordersAdapter_cartTotal_commissionBranches_andOrderAge() {
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        // One burger ordered twice at 10, with 2 cheese at 1 each and fries at 3 as an option; the
        // order total is 36, with 4 paid by loyalty.
        Map<String, Object> item = map("name", "Burger", "category_name", "Burgers", "quantity", 2, "discount_price", 10.0,
                "extras", map("e", map("name", "Cheese", "price", 1.0, "quantity", 2)),
                "options", map("o", map("name", "Side", "element", map("name", "Fries", "price", 3.0))));
        putOrder("cart", "in_progress", "accepted", "store_lamarsa", map("items", map("i", item), "total_price", 36.0,
                "paid_with_loyalty", 4.0));
        putOrder("value", "in_progress", "accepted", "store_lamarsa", map("app_name", "web", "delivery_partner_id", "partner_express",
                "commission_value", 3.0, "total_price", 35.0, "delivery_fee", 5.0, "created_at", new Date(System.currentTimeMillis() - 5400000)));
        putOrder("rate", "in_progress", "accepted", "store_lamarsa", map("app_name", "web", "delivery_partner_id", "partner_express",
                "commission_rate", 0.1, "total_price", 35.0, "delivery_fee", 5.0, "created_at", new Date(System.currentTimeMillis() - 90000000L)));
        putOrder("none", "in_progress", "accepted", "store_lamarsa", map("app_name", "web", "total_price", 35.0, "delivery_fee", 5.0,
                "created_at", new Date(System.currentTimeMillis() + 60000)));

        // The expected figures fit this arithmetic: the cart is 2 × (10 + 2 × 1 + 3) = 30, the fee
        // is 36 − 30 = 6, the store price is 30 − 4 = 26, and the payment is 36 − 4 = 32.
        View row = expand(activity, "Client cart");
        assertEquals(Utils.getCurrencyFormat(30, true), shown(row, R.id.new_order_value_total_price));
        assertEquals(Utils.getCurrencyFormat(6, true), shown(row, R.id.new_order_value_delivery_fee));
        assertEquals(Utils.getCurrencyFormat(26, true), shown(row, R.id.new_order_value_store_price));
        assertEquals(Utils.getCurrencyFormat(32, true), shown(row, R.id.new_order_value_payment));

        // Created 90 minutes ago, the order reads as 1 hour. A commission value of 3 on 35 less
        // the fee of 5 gives the rate 3 / 30 = 0.1, shown as −3, and the payment is 35 − 3 = 32.
        row = expand(activity, "Client value");
        assertEquals("1 hour", shown(row, R.id.order_text_total_price));
        assertEquals("Commission (rate 0.1)", shown(row, R.id.new_order_commission_title));
        assertEquals(Utils.getCurrencyFormat(-3, true), shown(row, R.id.new_order_commission_value));
        assertEquals(Utils.getCurrencyFormat(32, true), shown(row, R.id.new_order_value_payment));

        // Created 25 hours ago, the order reads as 1 day. The rate 0.1 on the same 30 takes the
        // same 3 off the payment.
        row = expand(activity, "Client rate");
        assertEquals("1 day", shown(row, R.id.order_text_total_price));
        assertEquals(Utils.getCurrencyFormat(-3, true), shown(row, R.id.new_order_commission_value));
        assertEquals(Utils.getCurrencyFormat(32, true), shown(row, R.id.new_order_value_payment));

        // A creation time in the future counts as just arrived. Without a delivery partner there
        // is no commission, so the payment is the full 35.
        row = expand(activity, "Client none");
        assertEquals(activity.getString(R.string.just_arrived), shown(row, R.id.order_text_total_price));
        assertEquals(View.GONE, row.findViewById(R.id.new_order_layout_commission).getVisibility());
        assertEquals(Utils.getCurrencyFormat(35, true), shown(row, R.id.new_order_value_payment));
    }

    @Test
    public void newOrderFragment_derivesRate_andDeductsCommissionFromPayment() {
        MainActivity activity = openMainScreen(AGENT_PHONE, true);
        // A commission of 2 on a total of 22 less the fee of 2 gives the rate 2 / 20 = 0.1. The
        // payment is 22 − 2 = 20, and the discount shows as −1.
        putOrder("n", "picked", "accepted", "store_lamarsa", map("app_name", "web", "delivery_partner_id", "partner_express",
                "commission_value", 2.0, "total_price", 22.0, "delivery_fee", 2.0, "paid_with_loyalty", 1.0, "total_discount", 1.0));
        NewOrderFragment dialog = NewOrderFragment.newInstance(Constants.getOrder("n"));
        dialog.show(activity.getSupportFragmentManager(), "ASSIGNED_ORDER");
        idle();
        View view = dialog.getView();
        assertEquals("Commission (rate 0.1)", shown(view, R.id.new_order_commission_title));
        assertEquals(Utils.getCurrencyFormat(20, true), shown(view, R.id.new_order_value_payment));
        assertEquals(Utils.getCurrencyFormat(22, true), shown(view, R.id.new_order_value_total_price));
        assertEquals(Utils.getCurrencyFormat(20, true), shown(view, R.id.new_order_value_store_price));
        assertEquals(Utils.getCurrencyFormat(-1, true), shown(view, R.id.new_order_value_discount));
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_order_button_delivered).getVisibility());
    }

    @Test
    public void currencyFormat_followsTheCountry_andItsOwnSeparatorsInTheFallback() {
        Country tunisia = new Country();
        tunisia.setId("tn");
        tunisia.setCurrency("TND");
        tunisia.setDecimalPointDigits(3);
        tunisia.setDecimalSeparator(",");
        tunisia.setThousandsSeparator(" ");
        // The country is set as a static and the custom formatter is cleared, so formatting falls
        // back to these country fields.
        DBC.country = tunisia;
        Utils.customPricesFormatter = null;
        // getCurrencyFormat keeps the standard grouping and point but uses the country's code and
        // three digits. formatPriceUsingCountryData uses the country's space and comma, rounding
        // 1234.5678 to 1 234,568 and 0.1245 to 0,125.
        assertEquals("TND1,234.500", Utils.getCurrencyFormat(1234.5, true));
        assertEquals("1 234,568 TND", Utils.formatPriceUsingCountryData(1234.5678, true));
        assertEquals("0,125", Utils.formatPriceUsingCountryData(0.1245, false));
        // Rounding to two places takes 2.345 up to 2.35.
        assertEquals(2.35, Utils.roundPriceToChosenScale(2.345, 2), 0);
    }

    @Test
    public void zoneFilter_noMatchShowsNone_andEmptyShowsAll() {
        List<GeoZone> zones = new ArrayList<>();
        for (String name : Arrays.asList("North Bay", "South Bay", "Harbour")) {
            GeoZone zone = new GeoZone();
            zone.setName(java.util.Collections.singletonMap("default", name));
            zones.add(zone);
        }
        // Filtering runs on a worker thread, so the counts are polled: no name matches zzz, and an
        // empty query brings all three back.
        GeoZoneAdapter adapter = new GeoZoneAdapter(zones, "LEVEL_ONE_ZONE", app(), () -> null);
        adapter.getFilter().filter("zzz");
        waitFor(() -> adapter.getItemCount() == 0);
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getItemCount() == 3);
    }

    @Test
    public void countries_emptyInputKeepsRows_callerListUntouched() {
        // A new adapter starts with one row. An empty list set later keeps the three countries
        // already there, and the caller's list keeps its order.
        CountriesAdapter adapter = new CountriesAdapter(app());
        assertEquals(1, adapter.getItemCount());
        List<Country> input = new ArrayList<>();
        for (String[] c : new String[][]{{"fr", "France"}, {"tn", "Tunisia"}, {"be", "Belgium"}}) {
            input.add(new Country(c[0], null, true, java.util.Collections.singletonMap("default", c[1]), null, null, "", 2, ",", " ", ""));
        }
        adapter.setCountries(input);
        adapter.setCountries(new ArrayList<>());
        assertEquals(3, adapter.getItemCount());
        assertEquals("fr", input.get(0).getId());
    }

    @Test
    public void debouncedClick_dropsTapsWithinASecondOfTheLastAcceptedOne() {
        int[] clicks = new int[1];
        // Counts only the taps the listener accepts.
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            protected void onSingleClick() {
                clicks[0]++;
            }
        };
        View view = new View(app());
        view.setOnClickListener(listener);
        // The first tap comes a second after start and is accepted, the next, 600 ms later, is
        // dropped, and the third, 1200 ms after the first accepted one, is accepted, giving 2.
        idleFor(1000);
        view.performClick();
        idleFor(600);
        view.performClick();
        idleFor(600);
        view.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void locationIntervals_areTwiceAndOnceTheRemoteInterval() throws Exception {
        // The intervals are private static fields, so they are read by reflection. The update
        // interval is twice the remote value, and the fastest interval equals it.
        Field update = LocationUpdatesService.class.getDeclaredField("UPDATE_INTERVAL");
        Field fastest = LocationUpdatesService.class.getDeclaredField("FASTEST_INTERVAL");
        update.setAccessible(true);
        fastest.setAccessible(true);
        assertEquals(Constants.LOCATION_INTERVAL_TIME_REMOTE * 2, update.getLong(null));
        assertEquals(Constants.LOCATION_INTERVAL_TIME_REMOTE, fastest.getLong(null));
    }

    @Test
    public void constants_ordersMoveBetweenListsById_andAreRemovedById() {
        Order order = new Order();
        order.setOrderId("x");
        order.setStatus("picked");
        // Adding an order with a known id and a delivered status moves it out of the current list,
        // which stays the same list object, and getOrder then returns the new instance. Removal
        // matches by id, so removing the earlier instance drops the order too.
        Constants.addOrder(order);
        List<Order> current = Constants.getOrders();
        Order delivered = new Order();
        delivered.setOrderId("x");
        delivered.setStatus("delivered");
        Constants.addOrder(delivered);
        assertSame(current, Constants.getOrders());
        assertTrue(current.isEmpty());
        assertSame(delivered, Constants.getOrder("x"));
        Constants.removeOrder(order);
        assertNull(Constants.getOrder("x"));
    }

    @Test
    public void ordersQuery_startsThirtySixHoursBefore8OfTheDay() {
        openMainScreen(AGENT_PHONE, true);
        // The window starts at 8:00 today minus 36 hours, which is 20:00 two days back. An order
        // created a minute after that is kept, and one created a minute before is left out.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.add(Calendar.HOUR_OF_DAY, -36);
        putOrder("inside", "validated", "accepted", "store_lamarsa", map("created_at", new Date(start.getTimeInMillis() + 60000)));
        putOrder("outside", "validated", "accepted", "store_lamarsa", map("created_at", new Date(start.getTimeInMillis() - 60000)));
        assertEquals(1, Constants.getOrders().size());
        assertEquals("inside", Constants.getOrders().get(0).getOrderId());
    }
}
