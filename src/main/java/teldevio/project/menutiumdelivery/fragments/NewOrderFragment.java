/*
 * Shows one delivery order in a dialog and lets the delivery agent act on it. newInstance stores
 * the order in the arguments and onCreate reads it back into the order field. onCreateView binds
 * the views, picks which action buttons to show from the order's agent id and status, then fills
 * in prices, customer details and items. Every tap is handled by onClick, which opens maps or a
 * call dialog or writes one field change to the order's document in the Firestore "orders"
 * collection. Unless an exception is caught, it then dismisses the dialog.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.OrderItem;
import teldevio.project.menutiumdelivery.entities.Store;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.Utils;
import project.iobird.menutium.delivery.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NewOrderFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    private TextView storeNameText, orderNumberText, clientNameText, clientAddressText;
    private TextView totalPriceText, paidWithLoyaltyText, storePriceText, deliveryFeeText, paymentText, clientPhoneText, noteText;
    private TextView discountText;
    private TextView commissionTitleText, commissionValueText;
    private LinearLayout itemsLayout, discountLayout, loyaltyLayout, storePriceLayout, commissionLayout;
    private Button acceptButton, rejectButton, deliveredButton, returnedButton, pickedButton;

    private Order order;

    public NewOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewOrderFragment.
     */
    public static NewOrderFragment newInstance(Order order) {
        NewOrderFragment fragment = new NewOrderFragment();
        Bundle args = new Bundle();
        // putSerializable takes a Serializable, so Order must implement it; the argument bundle is
        // kept when the fragment is recreated.
        args.putSerializable("KEY_ORDER", order);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // order is set only when KEY_ORDER is present, and view creation dereferences it
            // without a null check. The arguments are kept, so a recreated fragment reads it again.
            if (getArguments().containsKey("KEY_ORDER")) {
                order = (Order) getArguments().getSerializable("KEY_ORDER");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_order, container, false);
        storeNameText = view.findViewById(R.id.new_order_text_store_name);
        totalPriceText = view.findViewById(R.id.new_order_value_total_price);
        paidWithLoyaltyText = view.findViewById(R.id.new_order_value_paid_with_loyalty);
        storePriceText = view.findViewById(R.id.new_order_value_store_price);
        deliveryFeeText = view.findViewById(R.id.new_order_value_delivery_fee);
        discountText = view.findViewById(R.id.new_order_value_discount);
        paymentText = view.findViewById(R.id.new_order_value_payment);
        orderNumberText = view.findViewById(R.id.new_order_text_order_number);
        clientNameText = view.findViewById(R.id.new_order_text_client_name);
        clientAddressText = view.findViewById(R.id.new_order_text_client_address);
        clientPhoneText = view.findViewById(R.id.new_order_text_client_phone);
        noteText = view.findViewById(R.id.new_order_text_note);
        itemsLayout = view.findViewById(R.id.new_order_layout_information);
        discountLayout = view.findViewById(R.id.new_order_layout_discount);
        loyaltyLayout = view.findViewById(R.id.new_order_layout_loyalty);
        storePriceLayout = view.findViewById(R.id.new_order_layout_store_price);
        acceptButton = view.findViewById(R.id.new_order_button_accept);
        rejectButton = view.findViewById(R.id.new_order_button_reject);
        deliveredButton = view.findViewById(R.id.new_order_button_delivered);
        returnedButton = view.findViewById(R.id.new_order_button_returned);
        pickedButton = view.findViewById(R.id.new_order_button_picked);
        commissionLayout = view.findViewById(R.id.new_order_layout_commission);
        commissionTitleText = view.findViewById(R.id.new_order_commission_title);
        commissionValueText = view.findViewById(R.id.new_order_commission_value);
        // Buttons are configured before the details are filled in, but both read the order field,
        // so a missing order fails here with a NullPointerException before anything is shown.
        configureActionButtons();
        // The fragment itself is the click listener; onClick tells the views apart by id.
        clientPhoneText.setOnClickListener(this);
        clientAddressText.setOnClickListener(this);
        storeNameText.setOnClickListener(this);
        populateOrderDetails();
        return view;
    }

    /**
     * A null agent id means the order is not yet assigned, so only accept and reject are shown.
     * Once it is assigned, status "picked" offers delivered and returned, and any other status
     * offers picked. Listeners are attached only to the buttons made visible in that case.
     */
    private void configureActionButtons() {
        if (order.getDeliveryAgentId() == null) {
            acceptButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            deliveredButton.setVisibility(View.GONE);
            returnedButton.setVisibility(View.GONE);
            pickedButton.setVisibility(View.GONE);
        } else {
            // The status comparison is exact and case-sensitive, so any other value, such as
            // "Picked", falls to the picked button.
            if (order.getStatus().equals("picked")) {
                deliveredButton.setVisibility(View.VISIBLE);
                returnedButton.setVisibility(View.VISIBLE);
                pickedButton.setVisibility(View.GONE);
                deliveredButton.setOnClickListener(this);
                returnedButton.setOnClickListener(this);
            } else {
                deliveredButton.setVisibility(View.GONE);
                returnedButton.setVisibility(View.GONE);
                pickedButton.setVisibility(View.VISIBLE);
                pickedButton.setOnClickListener(this);
            }
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        }
    }

    private void populateOrderDetails() {
        // Everything below the phone number depends on finding the store. If getStore returns
        // null, only the phone text is set and every other view keeps its layout default.
        Store currentStore = Constants.getStore(order.getStoreId());
        // The number is wrapped in underline and bold tags so it reads as tappable. onClick later
        // reads it back as plain text.
        clientPhoneText.setText(Html.fromHtml("<u><b>" + order.getUserPhone() + "</b></u>"));
        if (currentStore != null) {
            double totalPrice = 0.00;
            if (!TextUtils.isEmpty(currentStore.getName())) {
                storeNameText.setText(currentStore.getName());
            }
            // The item total is the sum of discountPrice times quantity, e.g. 3.50 x 2 plus 1.00 x
            // 1 gives 8.00. Each item view is followed by a one-pixel divider in colorPrimaryDark.
            for (OrderItem item : order.getItems().values()) {
                totalPrice += item.getDiscountPrice() * item.getQuantity();
                itemsLayout.addView(Utils.inflateOrderItem(item, getContext()));
                View line = new View(getContext());
                line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                itemsLayout.addView(line);
            }
            // A loyalty amount of exactly zero hides the loyalty row, and likewise for the
            // discount row below.
            if (order.getPaidWithLoyalty() == 0) {
                loyaltyLayout.setVisibility(View.GONE);
            } else {
                loyaltyLayout.setVisibility(View.VISIBLE);
            }
            if (order.getTotalDiscount() == 0) {
                discountLayout.setVisibility(View.GONE);
            } else {
                discountLayout.setVisibility(View.VISIBLE);
            }
            if (order.getDeliveryPartnerId() != null) {
                storePriceLayout.setVisibility(View.VISIBLE);
            } else {
                storePriceLayout.setVisibility(View.GONE);
            }
            // With no app name, the item total comes from the items, and the delivery fee is
            // whatever the order total exceeds it by. For example, total 10.00 with items 8.00
            // gives a fee of 2.00. With loyalty 1.50, the store price is 6.50 and the payment is
            // 8.50. The discount text is not set in this branch.
            if (order.getAppName() == null) {
                double deliveryFee = order.getTotalPrice() - totalPrice;
                totalPriceText.setText(Utils.getCurrencyFormat(totalPrice, true));
                paidWithLoyaltyText.setText(Utils.getCurrencyFormat(order.getPaidWithLoyalty() * -1, true));
                deliveryFeeText.setText(Utils.getCurrencyFormat(deliveryFee, true));
                storePriceText.setText(Utils.getCurrencyFormat(totalPrice - order.getPaidWithLoyalty(), true));
                paymentText.setText(Utils.getCurrencyFormat(order.getTotalPrice() - order.getPaidWithLoyalty(), true));
            } else {
                // Here the item price is rebuilt from the stored figures instead of the items. For
                // example, total 20, fee 3, loyalty 2 and discount 1 give 20 - 3 + 2 + 1 = 20, and
                // the store price is 20 - 3 = 17.
                double orderItemsActualPrice = order.getTotalPrice() - order.getDeliveryFee() + order.getPaidWithLoyalty() + order.getTotalDiscount();
                totalPriceText.setText(Utils.getCurrencyFormat(orderItemsActualPrice, true));
                paidWithLoyaltyText.setText(Utils.getCurrencyFormat(order.getPaidWithLoyalty() * -1, true));
                deliveryFeeText.setText(Utils.getCurrencyFormat(order.getDeliveryFee(), true));
                storePriceText.setText(Utils.getCurrencyFormat(order.getTotalPrice() - order.getDeliveryFee(), true));
                discountText.setText(Utils.getCurrencyFormat(order.getTotalDiscount() * -1, true));
                // TextUtils.isEmpty treats both null and "" as no partner. In that case the full
                // total is the payment and no commission is shown.
                if (TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                    paymentText.setText(Utils.getCurrencyFormat(order.getTotalPrice(), true));
                    commissionLayout.setVisibility(View.GONE);
                } else {
                    // payment shown is the total price minus the commission, if any
                    double payment = order.getTotalPrice();
                    // The pattern "0" with up to 340 fraction digits and English symbols prints
                    // the rate in full, with a dot and no grouping. For example, 0.15 prints as
                    // "0.15" rather than being rounded.
                    DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    df.setMaximumFractionDigits(340);
                    String rateString = getString(R.string.commission_title);
                    // A stored commission value takes precedence over the rate. If no positive
                    // rate is stored, the rate is derived from the value. For example, value 2.55
                    // over a total of 20 less a fee of 3 gives 2.55 / 17 = 0.15.
                    if (order.getCommissionValue() != null && order.getCommissionValue() > 0) {
                        String commissionRateDisplay = order.getCommissionRate() != null && order.getCommissionRate() > 0 ? df.format(order.getCommissionRate()) :
                                df.format(order.getCommissionValue() / (order.getTotalPrice() - order.getDeliveryFee()));
                        // The commission_title string carries a "*" placeholder that is replaced
                        // with the formatted rate.
                        rateString = rateString.replace("*", commissionRateDisplay);
                        commissionTitleText.setText(rateString);
                        commissionValueText.setText(Utils.getCurrencyFormat(order.getCommissionValue(), true));
                        payment = payment - order.getCommissionValue();
                        commissionLayout.setVisibility(View.VISIBLE);
                    } else if (order.getCommissionRate() != null && order.getCommissionRate() > 0) {
                        //commission amount
                        double commission = (order.getTotalPrice() - order.getDeliveryFee()) * order.getCommissionRate();
                        //commission rate
                        String finalString = getString(R.string.commission_title)
                                .replace("*", df.format(order.getCommissionRate()));
                        commissionTitleText.setText(finalString);
                        commissionValueText.setText(Utils.getCurrencyFormat(commission, true));
                        // With only a rate, the commission is charged on the total less the
                        // delivery fee. For example, (20 - 3) x 0.1 = 1.70, so the payment is 20 -
                        // 1.70 = 18.30.
                        payment = payment - commission;
                        commissionLayout.setVisibility(View.VISIBLE);
                    } else {
                        commissionLayout.setVisibility(View.GONE);
                    }
                    paymentText.setText(Utils.getCurrencyFormat(payment, true));
                }
            }
            // After the loop, the last child is the divider added after the final item, so this
            // drops that trailing line. This holds when the order has at least one item.
            itemsLayout.removeViews(itemsLayout.getChildCount() - 1, 1);
            // Order number zero is shown as "-". Any other number is formatted through the
            // order_number string resource.
            orderNumberText.setText(order.getOrderNumber() == 0 ? "-" : getString(R.string.order_number, order.getOrderNumber()));
            clientNameText.setText(order.getUserName());

            // The address gets the same underline and bold as the phone number, marking it as a
            // tap target for maps.
            clientAddressText.setText(Html.fromHtml("<u><b>" + order.getUserAddress() + "</b></u>"));
            try {
                if (order.getNote() != null) {
                    noteText.setText(order.getNote());
                    noteText.setVisibility(View.VISIBLE);
                } else {
                    noteText.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onClick(View v) {
        // The result of getUid on the next line is discarded. If the activity is not a
        // MainActivity or there is no current user, it throws. The catch at the end then records
        // the exception, and the dialog stays open without acting.
        try {
            ((MainActivity) getActivity()).getCurrentUser().getUid();
            // On a closed order, every tap only shows the order_closed snackbar, including
            // address, store and phone taps, and the dialog is then dismissed.
            if (order.isClosed()) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.order_closed), Snackbar.LENGTH_LONG).show();
            } else {
                int id = v.getId();
                switch (id) {
                    case R.id.new_order_text_client_address:
                        // A failure to open maps is swallowed here, so the dialog is still
                        // dismissed.
                        try {
                            Utils.launchMapsIntent(order.getUserCoordinates(), getContext());
                        } catch (Exception e) {

                        }
                        break;
                    case R.id.new_order_text_store_name:
                        try {
                            // A store missing from Constants makes getLocation throw. That
                            // exception is swallowed the same way.
                            Utils.launchMapsIntent(Constants.getStore(order.getStoreId()).getLocation(), getContext());
                        } catch (Exception e) {

                        }
                        break;
                    case R.id.new_order_text_client_phone:
                        // The number comes from the displayed text. toString on the HTML-formatted
                        // text drops the tags, leaving only the number.
                        Utils.createPhoneCallDialog(getActivity(), clientPhoneText.getText().toString());
                        break;
                    // Reject and accept change only delivery_assignment_status. Picked, delivered
                    // and returned change only status. update modifies just the listed fields, and
                    // the dialog closes without waiting for the write to finish.
                    case R.id.new_order_button_reject:
                        Map<String, Object> rejected = new HashMap<>();
                        rejected.put("delivery_assignment_status", "rejected");
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(rejected);
                        break;
                    case R.id.new_order_button_accept:
                        Map<String, Object> accepted = new HashMap<>();
                        accepted.put("delivery_assignment_status", "accepted");
                        // Agent name and photo are added on a best-effort basis. If the photo
                        // lookup throws after the name was put, the name is still written with the
                        // status. If the agent is missing, only the status is written.
                        try {
                            accepted.put("delivery_agent_name", ((MainActivity) getActivity()).getDeliveryAgent().getName());
                            accepted.put("delivery_agent_photo", ((MainActivity) getActivity()).getDeliveryAgent().getImage().getUrl());
                        } catch (Exception e) {

                        }
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(accepted);
                        break;
                    case R.id.new_order_button_delivered:
                        Map<String, Object> delivered = new HashMap<>();
                        delivered.put("status", "delivered");
                        try {
                            delivered.put("delivery_agent_name", ((MainActivity) getActivity()).getDeliveryAgent().getName());
                            delivered.put("delivery_agent_photo", ((MainActivity) getActivity()).getDeliveryAgent().getImage().getUrl());
                        } catch (Exception e) {

                        }
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(delivered);
                        break;
                    case R.id.new_order_button_picked:
                        Map<String, Object> picked = new HashMap<>();
                        picked.put("status", "picked");
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(picked);
                        break;
                    case R.id.new_order_button_returned:
                        Map<String, Object> returned = new HashMap<>();
                        returned.put("status", "returned");
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(returned);
                        break;
                }
            }
            // Reached after any handled tap, including the closed-order snackbar.
            dismiss();
        } catch (Exception e) {
            // Any exception thrown above is reported to Crashlytics instead of crashing the app,
            // and the dialog stays open.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
