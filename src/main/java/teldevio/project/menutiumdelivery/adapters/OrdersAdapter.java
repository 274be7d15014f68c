/*
 * Lists delivery orders as rows and expands at most one of them into a details panel where the
 * agent sees prices and changes the order's state. The panel is a single view tree passed in from
 * outside: bindOrder moves it into the expanded row's container, fills it through bindDetails and
 * updateActions, and records that row's order in expandedOrder. Taps on the panel's buttons and
 * links come back to onClick, which writes a new assignment status or order status to the order's
 * document in the Firestore "orders" collection. Expanding or collapsing a row rebinds every row
 * and scrolls that row to the top, and delivered, returned and picked rows also open a status
 * dialog on long press.
 */
package teldevio.project.menutiumdelivery.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.entities.Element;
import teldevio.project.menutiumdelivery.entities.Extra;
import teldevio.project.menutiumdelivery.entities.Option;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.OrderItem;
import teldevio.project.menutiumdelivery.entities.Store;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import project.iobird.menutium.delivery.R;

/**
 * Acts as its own click and long-click listener for the panel views and the rows, and tells the
 * panel views apart by view id.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private final Context context;
    /**
     * One panel shared by all rows. It is moved between rows, not inflated per row, so every panel
     * field below shows the order that was last bound as expanded.
     */
    private final LinearLayout detailsLayout;
    private final LinearLayoutManager layoutManager;
    private final Button acceptButton;
    private final Button rejectButton;
    private final Button deliveredButton;
    private final Button returnedButton;
    private final Button pickedButton;
    private final TextView orderNumberText;
    private final TextView clientNameText;
    private final TextView clientAddressText;
    private final TextView clientPhoneText;
    private final TextView storeNameText;
    private final TextView totalPriceText;
    private final TextView loyaltyText;
    private final TextView storePriceText;
    private final TextView deliveryFeeText;
    private final TextView discountText;
    private final TextView paymentText;
    private final TextView noteText;
    private final LinearLayout informationLayout;
    private final LinearLayout discountLayout;
    private final LinearLayout loyaltyLayout;
    private final LinearLayout storePriceLayout;
    private final LinearLayout commissionLayout;
    private final TextView commissionTitleText;
    private final TextView commissionValueText;
    /**
     * Uid of the signed-in user, read from MainActivity; accept and reject are offered only for
     * orders assigned to this id.
     */
    private final String agentId;
    private List<Order> orders;
    /**
     * Order that the panel's buttons act on. It stays set after collapsing until another expanded
     * bind replaces it, and it is null until a row has been expanded.
     */
    private Order expandedOrder;
    /**
     * Adapter position of the expanded row, -1 for none. Each bind compares its own position with
     * it, so inserting or removing orders without adjusting it makes a different order expand.
     */
    private int expandedPosition = -1;
    private FragmentActivity activity;

    /**
     * The context must be MainActivity, since the uid is read through it here and dialogs are
     * opened on it later. The address, phone and store texts get their listener once here; the
     * action buttons get theirs in updateActions.
     */
    public OrdersAdapter(List<Order> orders, Context context, LinearLayout detailsLayout, LinearLayoutManager layoutManager, FragmentActivity activity) {
        this.orders = orders;
        this.context = context;
        this.detailsLayout = detailsLayout;
        this.layoutManager = layoutManager;
        this.activity = activity;
        // All panel views are looked up once in the shared panel and reused for every order it
        // shows.
        this.acceptButton = detailsLayout.findViewById(R.id.new_order_button_accept);
        this.rejectButton = detailsLayout.findViewById(R.id.new_order_button_reject);
        this.deliveredButton = detailsLayout.findViewById(R.id.new_order_button_delivered);
        this.returnedButton = detailsLayout.findViewById(R.id.new_order_button_returned);
        this.pickedButton = detailsLayout.findViewById(R.id.new_order_button_picked);
        this.orderNumberText = detailsLayout.findViewById(R.id.new_order_text_order_number);
        this.clientNameText = detailsLayout.findViewById(R.id.new_order_text_client_name);
        this.clientAddressText = detailsLayout.findViewById(R.id.new_order_text_client_address);
        clientAddressText.setOnClickListener(this);
        this.clientPhoneText = detailsLayout.findViewById(R.id.new_order_text_client_phone);
        clientPhoneText.setOnClickListener(this);
        this.storeNameText = detailsLayout.findViewById(R.id.new_order_text_store_name);
        storeNameText.setOnClickListener(this);
        this.totalPriceText = detailsLayout.findViewById(R.id.new_order_value_total_price);
        this.loyaltyText = detailsLayout.findViewById(R.id.new_order_value_paid_with_loyalty);
        this.storePriceText = detailsLayout.findViewById(R.id.new_order_value_store_price);
        this.deliveryFeeText = detailsLayout.findViewById(R.id.new_order_value_delivery_fee);
        this.discountText = detailsLayout.findViewById(R.id.new_order_value_discount);
        this.paymentText = detailsLayout.findViewById(R.id.new_order_value_payment);
        this.noteText = detailsLayout.findViewById(R.id.new_order_text_note);
        this.informationLayout = detailsLayout.findViewById(R.id.new_order_layout_information);
        this.discountLayout = detailsLayout.findViewById(R.id.new_order_layout_discount);
        this.loyaltyLayout = detailsLayout.findViewById(R.id.new_order_layout_loyalty);
        this.agentId = ((MainActivity) context).getCurrentUser().getUid();
        this.storePriceLayout = detailsLayout.findViewById(R.id.new_order_layout_store_price);
        this.commissionLayout = detailsLayout.findViewById(R.id.new_order_layout_commission);
        this.commissionTitleText = detailsLayout.findViewById(R.id.new_order_commission_title);
        this.commissionValueText = detailsLayout.findViewById(R.id.new_order_commission_value);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderViewHolder(parent, viewType);
    }

    /**
     * Every row uses the same layout; viewType plays no part.
     */
    public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrder(holder, position);
    }

    public void bindOrder(OrderViewHolder holder, final int position) {
        holder.order = orders.get(position);

        try {
            // An order number of 0 shows "-" instead of a formatted number.
            holder.orderNumberText.setText(holder.order.getOrderNumber() == 0 ? "-" : context.getString(R.string.order_number, holder.order.getOrderNumber()));
        } catch (Exception e) {

        }

        try {
            holder.clientNameText.setText(holder.order.getUserName());
        } catch (Exception e) {

        }

        try {
            holder.addressText.setText(holder.order.getUserAddress());
        } catch (Exception e) {

        }

        try {
            // If the store lookup or its name throws, the text is cleared so a recycled row
            // doesn't keep the previous store's name.
            holder.storeNameText.setText(Constants.getStore(holder.order.getStoreId()).getName());
        } catch (Exception e) {
            holder.storeNameText.setText(null);
        }

        // Age of the order is shown in the total price slot of the row
        try {
            // Milliseconds since creation, measured against Constants.getTimestamp. Under a minute
            // shows just-arrived, under an hour whole minutes, under a day whole hours, else whole
            // days, each rounded down: 150,000 ms gives 2 minutes, 7,200,000 ms gives 2 hours,
            // 200,000,000 ms gives 2 days. A day is 86,400,000 ms, so the int products stay in
            // range.
            long arrivedAt = (Constants.getTimestamp() - holder.order.getCreatedAt().getTime());
            if (arrivedAt < 60 * 1000) {
                holder.totalPriceText.setText(context.getString(R.string.just_arrived));
            } else if (arrivedAt < 60 * 60 * 1000) {
                int minutes = (int) (arrivedAt / (60 * 1000));
                holder.totalPriceText.setText(context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
            } else if (arrivedAt < 24 * 60 * 60 * 1000) {
                int hours = (int) (arrivedAt / (60 * 60 * 1000));
                holder.totalPriceText.setText(context.getResources().getQuantityString(R.plurals.hours, hours, hours));
            } else {
                int days = (int) (arrivedAt / (24 * 60 * 60 * 1000));
                holder.totalPriceText.setText(context.getResources().getQuantityString(R.plurals.days, days, days));
            }
        } catch (Exception ignored) {

        }

        // A recycled row drops the long-click of its earlier order; only the statuses below that
        // get the status dialog set it again.
        holder.rootView.setOnLongClickListener(null);
        // A pending assignment takes the request color whatever the status and gets no long-click;
        // otherwise the status sets the header color. A status not listed in the switch leaves the
        // header color unchanged.
        if (holder.order.getDeliveryAssignmentStatus().equals("pending")) {
            holder.rootView.findViewById(R.id.order_header).setBackgroundColor(context.getResources().getColor(R.color.request));
        } else {
            switch (holder.order.getStatus()) {
                case "delivered":
                    holder.rootView.findViewById(R.id.order_header).setBackgroundColor(context.getResources().getColor(R.color.delivered));
                    // The tag carries the order to onLongClick, which opens the status dialog for
                    // it.
                    holder.rootView.setTag(holder.order);
                    holder.rootView.setOnLongClickListener(this);
                    break;
                case "returned":
                    holder.rootView.findViewById(R.id.order_header).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.rootView.setTag(holder.order);
                    holder.rootView.setOnLongClickListener(this);
                    break;
                case "picked":
                    holder.rootView.findViewById(R.id.order_header).setBackgroundColor(context.getResources().getColor(R.color.picked));
                    holder.rootView.setTag(holder.order);
                    holder.rootView.setOnLongClickListener(this);
                    break;
                case "validated":
                case "received":
                case "in_progress":
                    holder.rootView.findViewById(R.id.order_header).setBackgroundColor(context.getResources().getColor(R.color.in_progress));
                    break;
                default:
                    break;
            }
        }

        final boolean isExpanded = position == expandedPosition;

        if (isExpanded) {
            // The panel's buttons act on the order bound here, even when the panel stays attached.
            expandedOrder = holder.order;
            // The panel moves only when this row's container is still empty. A view can have only
            // one parent, so the container that held it, such as another row's details container,
            // is emptied first; addView would throw otherwise.
            if (holder.detailsLayout.getChildCount() == 0) {
                LinearLayout parentView = (LinearLayout) detailsLayout.getParent();
                if (parentView != null && parentView != holder.detailsLayout) {
                    parentView.removeAllViews();
                }
                holder.detailsLayout.addView(detailsLayout);
            }
            // Buttons are set before the values, and both read the order now held in
            // expandedOrder.
            updateActions(holder.order);
            bindDetails(holder.order);
        } else {
            // If this row held the panel, emptying its container detaches the panel, and it has no
            // parent until the next expanded bind.
            holder.detailsLayout.removeAllViews();
        }

        // Each listener captures this bind's position. Tapping the expanded row collapses it, and
        // tapping any other row expands that row, which collapses the previous one because only
        // one position is stored. Both stop the ringtone, rebind every row and scroll the tapped
        // row to the top.
        holder.rootView.setOnClickListener(
            isExpanded ?
                view -> {
                    Constants.stopRingtone(context);
                    expandedPosition = -1;
                    notifyDataSetChanged();
                    layoutManager.scrollToPositionWithOffset(position, 0);
                } :
                view -> {
                    Constants.stopRingtone(context);
                    expandedPosition = position;
                    notifyDataSetChanged();
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
        );
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (this.orders != null) {
            return this.orders.size();
        }
        return 0;
    }

    private void bindDetails(Order order) {
        // Fills the shared panel from the order. If the store is not found, everything up to the
        // note is skipped, and those views keep the values of the last order shown.
        Store store = Constants.getStore(order.getStoreId());
        if (store != null) {
            // Item rows are rebuilt on each bind, so the earlier ones are cleared first to keep
            // them from stacking.
            informationLayout.removeAllViews();

            // The phone is wrapped in underline and bold markup; the phone click later reads this
            // rendered text back as the number to dial.
            clientPhoneText.setText(Html.fromHtml("<u><b>" + order.getUserPhone() + "</b></u>"));

            if (!TextUtils.isEmpty(store.getName()))
                storeNameText.setText(store.getName());

            orderNumberText.setText(order.getOrderNumber() == 0 ? "-" : context.getString(R.string.order_number, order.getOrderNumber()));
            clientNameText.setText(order.getUserName());
            clientAddressText.setText(Html.fromHtml("<u><b>" + order.getUserAddress() + "</b></u>"));

            // Cart total adds, for each item, its discount price plus option costs, times its
            // quantity. Example: discount price 10, an extra at 1.5 with quantity 2 (3) and one
            // chosen element at 2 give (10 + 5) × 3 = 45 for quantity 3.
            double cartTotal = 0;

            for (OrderItem item : order.getItems().values()) {
                double optionsPrice = 0;
                if (item.getExtras() != null) {
                    for (Extra extra : item.getExtras().values()) {
                        // An extra with a quantity of 0 or less still counts its price once.
                        if (extra.getQuantity() > 0) {
                            optionsPrice += extra.getPrice() * extra.getQuantity();
                        } else {
                            optionsPrice += extra.getPrice();
                        }
                    }
                }
                if (Utils.isMapNotEmpty(item.getOptions())) {
                    for (Option option : item.getOptions().values()) {
                        // A single chosen element adds its price; otherwise each element adds
                        // price times quantity, or its price once when the quantity is null.
                        if (option.getElement() != null) {
                            optionsPrice += option.getElement().getPrice();
                        } else if (Utils.isMapNotEmpty(option.getElements())) {
                            for (Element element : option.getElements().values()) {
                                if (element.getQuantity() != null) {
                                    optionsPrice += element.getQuantity() * element.getPrice();
                                } else {
                                    optionsPrice += element.getPrice();
                                }
                            }
                        }
                    }
                }
                cartTotal += (item.getDiscountPrice() + optionsPrice) * item.getQuantity();
                // Each item row is followed by a one-pixel separator in colorPrimaryDark.
                View layout = Utils.inflateOrderItem(item, context);
                informationLayout.addView(layout);

                View sep = new View(context);
                sep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                sep.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                informationLayout.addView(sep);
            }

            // Drops the separator added after the last item, so separators sit only between items.
            informationLayout.removeViews(informationLayout.getChildCount() - 1, 1);

            // Loyalty and discount lines show only for non-zero amounts.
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

            // The store price line shows whenever a partner id is present, even an empty one,
            // while the commission branch below tests for emptiness.
            if (order.getDeliveryPartnerId() != null) {
                storePriceLayout.setVisibility(View.VISIBLE);
            } else {
                storePriceLayout.setVisibility(View.GONE);
            }


            // Without an app name, prices come from the cart, and the fee is whatever the total
            // price exceeds the cart total. Example: total price 50, cart 45 and loyalty 10 give
            // fee 5, store price 35 and payment 40. This branch has no commission line.
            if (order.getAppName() == null) {
                double total = cartTotal;

                double deliveryFee = order.getTotalPrice() - total;

                totalPriceText.setText(Utils.getCurrencyFormat(total, true));

                loyaltyText.setText(Utils.getCurrencyFormat(-1 * order.getPaidWithLoyalty(), true));

                deliveryFeeText.setText(Utils.getCurrencyFormat(deliveryFee, true));

                storePriceText.setText(Utils.getCurrencyFormat(total - order.getPaidWithLoyalty(), true));

                paymentText.setText(Utils.getCurrencyFormat(order.getTotalPrice() - order.getPaidWithLoyalty(), true));

                commissionLayout.setVisibility(View.GONE);
            } else {
                // With an app name the stored fields drive the numbers: loyalty and discount are
                // added back to the price without the fee. Example: total price 40, fee 5, loyalty
                // 3 and discount 2 give 40 − 5 + 3 + 2 = 40, and store price 35.
                double total = order.getTotalPrice() - order.getDeliveryFee() + order.getPaidWithLoyalty() + order.getTotalDiscount();

                totalPriceText.setText(Utils.getCurrencyFormat(total, true));

                loyaltyText.setText(Utils.getCurrencyFormat(-1 * order.getPaidWithLoyalty(), true));

                deliveryFeeText.setText(Utils.getCurrencyFormat(order.getDeliveryFee(), true));

                storePriceText.setText(Utils.getCurrencyFormat(order.getTotalPrice() - order.getDeliveryFee(), true));

                discountText.setText(Utils.getCurrencyFormat(-1 * order.getTotalDiscount(), true));

                // Without a partner id the customer pays the whole total price and no commission
                // line is shown.
                if (TextUtils.isEmpty(order.getDeliveryPartnerId())) {
                    paymentText.setText(Utils.getCurrencyFormat(order.getTotalPrice(), true));
                    commissionLayout.setVisibility(View.GONE);
                } else {
                    double payment = order.getTotalPrice();
                    // Writes the rate in English digits with no grouping and up to 340 decimals,
                    // such as 0.2 or 0.125; that text replaces the "*" in the commission title as
                    // is.
                    DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    df.setMaximumFractionDigits(340);
                    String title = context.getString(R.string.commission_title);
                    // A stored commission value takes precedence; its rate is the stored rate or,
                    // failing that, value divided by price without fee. Example: value 7, total
                    // price 40 and fee 5 give a rate of 0.2 and a payment of 33.
                    if (order.getCommissionValue() != null && order.getCommissionValue() > 0) {
                        double rate;
                        if (order.getCommissionRate() != null && order.getCommissionRate() > 0) {
                            rate = order.getCommissionRate();
                        } else {
                            rate = order.getCommissionValue() / (order.getTotalPrice() - order.getDeliveryFee());
                        }
                        String title1 = title.replace("*", df.format(rate));

                        commissionTitleText.setText(title1);

                        commissionValueText.setText(Utils.getCurrencyFormat(-1 * order.getCommissionValue(), true));

                        payment = payment - order.getCommissionValue();

                        commissionLayout.setVisibility(View.VISIBLE);
                    } else if (order.getCommissionRate() != null && order.getCommissionRate() > 0) {
                        double commission = (order.getTotalPrice() - order.getDeliveryFee()) * order.getCommissionRate();
                        String title1 = context.getString(R.string.commission_title).replace("*", df.format(order.getCommissionRate()));

                        commissionTitleText.setText(title1);

                        commissionValueText.setText(Utils.getCurrencyFormat(-1 * commission, true));

                        payment = payment - commission;

                        commissionLayout.setVisibility(View.VISIBLE);
                    } else {
                        commissionLayout.setVisibility(View.GONE);
                    }
                    paymentText.setText(Utils.getCurrencyFormat(payment, true));
                }
            }
        }

        try {
            // Runs even when the store was not found; a null note hides the view.
            if (order.getNote() != null) {
                noteText.setText(order.getNote());
                noteText.setVisibility(View.VISIBLE);
            } else {
                noteText.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Chooses which panel buttons show. Accept and reject appear only for a pending assignment to
     * this agent; otherwise picked offers delivered and returned, delivered and returned offer
     * none, and any other status offers picked. Listeners are attached only to buttons made
     * visible.
     */
    private void updateActions(Order order) {
        // A pending order assigned to another agent falls through to the status buttons.
        if (order.getDeliveryAgentId().equals(agentId) && order.getDeliveryAssignmentStatus().equals("pending")) {
            acceptButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);

            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            deliveredButton.setVisibility(View.GONE);
            returnedButton.setVisibility(View.GONE);
            pickedButton.setVisibility(View.GONE);
        } else {
            switch (order.getStatus()) {
                case "delivered":
                case "returned":
                    deliveredButton.setVisibility(View.GONE);
                    returnedButton.setVisibility(View.GONE);
                    pickedButton.setVisibility(View.GONE);
                    break;
                case "picked":
                    deliveredButton.setVisibility(View.VISIBLE);
                    returnedButton.setVisibility(View.VISIBLE);
                    pickedButton.setVisibility(View.GONE);
                    deliveredButton.setOnClickListener(this);
                    returnedButton.setOnClickListener(this);
                    break;
                default:
                    // Validated, received, in_progress and any unlisted status all offer picked.
                    deliveredButton.setVisibility(View.GONE);
                    returnedButton.setVisibility(View.GONE);
                    pickedButton.setVisibility(View.VISIBLE);
                    pickedButton.setOnClickListener(this);
                    break;
            }
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // A closed order blocks every panel action, including opening the map and calling, and
            // shows a snackbar instead.
            if (expandedOrder.isClosed()) {
                Snackbar.make(activity.findViewById(android.R.id.content),
                        context.getResources().getString(R.string.order_closed), Snackbar.LENGTH_LONG).show();
                return;
            }
            switch (view.getId()) {
                case R.id.new_order_text_client_address:
                    try {
                        Utils.launchMapsIntent(expandedOrder.getUserCoordinates(), context);
                    } catch (Exception ignored) {

                    }
                    break;
                case R.id.new_order_text_client_phone:
                    // Dials the text that bindDetails rendered into the phone view.
                    Utils.createPhoneCallDialog(
                            (MainActivity) context,
                            clientPhoneText.getText().toString()
                    );
                    break;
                case R.id.new_order_button_accept:
                    // Accepting sets the assignment status and, when available, the agent's name
                    // and photo URL; a missing agent or image only drops those two fields.
                    Map<String, Object> acceptedValue = new HashMap<>();
                    acceptedValue.put("delivery_assignment_status", "accepted");
                    try {
                        acceptedValue.put("delivery_agent_name", ((MainActivity) context).getDeliveryAgent().getName());
                        acceptedValue.put("delivery_agent_photo", ((MainActivity) context).getDeliveryAgent().getImage().getUrl());
                    } catch (Exception ignored) {

                    }
                    // The update is sent without waiting for or checking its result.
                    FirebaseFirestore
                            .getInstance()
                            .collection("orders")
                            .document(expandedOrder.getOrderId())
                            .update(acceptedValue);
                    // Clears the expanded position so the panel is gone on the next rebind; the
                    // list isn't notified here.
                    expandedPosition = -1;
                    break;
                case R.id.new_order_button_reject:
                    Map<String, Object> rejectedValue = new HashMap<>();
                    rejectedValue.put("delivery_assignment_status", "rejected");
                    FirebaseFirestore
                            .getInstance()
                            .collection("orders")
                            .document(expandedOrder.getOrderId())
                            .update(rejectedValue);
                    expandedPosition = -1;
                    break;
                case R.id.new_order_text_store_name:
                    try {
                        Utils.launchMapsIntent(Constants.getStore(expandedOrder.getStoreId()).getLocation(), context);
                    } catch (Exception ignored) {

                    }
                    break;
                case R.id.new_order_button_delivered:
                    // Delivering sets the order status and, like accepting, adds the agent's name
                    // and photo when they can be read.
                    Map<String, Object> deliveredValue = new HashMap<>();
                    deliveredValue.put("status", "delivered");
                    try {
                        deliveredValue.put("delivery_agent_name", ((MainActivity) context).getDeliveryAgent().getName());
                        deliveredValue.put("delivery_agent_photo", ((MainActivity) context).getDeliveryAgent().getImage().getUrl());
                    } catch (Exception ignored) {

                    }
                    FirebaseFirestore
                            .getInstance()
                            .collection("orders")
                            .document(expandedOrder.getOrderId())
                            .update(deliveredValue);
                    expandedPosition = -1;
                    break;
                case R.id.new_order_button_returned:
                    Map<String, Object> returnedValue = new HashMap<>();
                    returnedValue.put("status", "returned");
                    FirebaseFirestore
                            .getInstance()
                            .collection("orders")
                            .document(expandedOrder.getOrderId())
                            .update(returnedValue);
                    expandedPosition = -1;
                    break;
                case R.id.new_order_button_picked:
                    Map<String, Object> pickedValue = new HashMap<>();
                    pickedValue.put("status", "picked");
                    FirebaseFirestore
                            .getInstance()
                            .collection("orders")
                            .document(expandedOrder.getOrderId())
                            .update(pickedValue);
                    expandedPosition = -1;
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag was set at bind time for delivered, returned and picked rows. Returning false
        // reports the long press as not consumed.
        Order order = (Order) view.getTag();
        Utils.createChangeStatusDialog((MainActivity) context, order);
        return false;
    }

    /**
     * Replaces the list reference without notifying; the caller must refresh the adapter, and
     * expandedPosition still points at the old index.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * Row views, looked up once; order is reassigned on every bind.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView orderNumberText;
        final TextView clientNameText;
        final TextView addressText;
        final TextView storeNameText;
        final TextView totalPriceText;
        /**
         * Empty container that receives the shared panel while this row is expanded.
         */
        final LinearLayout detailsLayout;
        Order order;

        OrderViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.orderNumberText = itemView.findViewById(R.id.order_text_order_number);
            this.clientNameText = itemView.findViewById(R.id.order_text_client_name);
            this.addressText = itemView.findViewById(R.id.order_text_address);
            this.storeNameText = itemView.findViewById(R.id.order_text_store_name);
            this.totalPriceText = itemView.findViewById(R.id.order_text_total_price);
            this.detailsLayout = itemView.findViewById(R.id.order_layout_details);
        }
    }
}
