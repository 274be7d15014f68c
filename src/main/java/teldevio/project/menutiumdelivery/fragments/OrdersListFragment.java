/*
 * Lists orders in a RecyclerView, with a spinner that switches between the current orders and the
 * finished ones, both read from Constants. Setup runs only when both location permissions are
 * granted. It then attaches an OrdersAdapter and shows an empty-state text when the selected list
 * has no entries. A handler task that reposts itself refreshes the adapter every 30 seconds, and
 * the empty state is rechecked on each order event from MainActivity.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.adapters.OrdersAdapter;
import teldevio.project.menutiumdelivery.listeners.OrderListener;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.utils.Constants;
import project.iobird.menutium.delivery.R;

import java.util.List;

public class OrdersListFragment extends Fragment {

    private MaterialSpinner statusFilter;
    private RecyclerView ordersList;
    private TextView emptyView;
    /**
     * Inflated from the new-order layout with no parent and passed to the adapter; it is not added
     * to this fragment's view.
     */
    private LinearLayout newOrderView;
    /**
     * Bound to the looper of the thread that creates the fragment; it owns the periodic refresh
     * task, which onDestroyView cancels.
     */
    private final Handler handler = new Handler();

    public static OrdersListFragment newInstance() {
        return new OrdersListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);

        assert getActivity() != null;
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.list));

        ordersList = view.findViewById(R.id.list);
        statusFilter = view.findViewById(R.id.spinner_status_filter);
        emptyView = view.findViewById(R.id.text_empty_list);
        newOrderView = (LinearLayout) View.inflate(getContext(), R.layout.fragment_new_order, null);

        // Index 0 stands for current orders and index 1 for finished orders, as
        // onStatusFilterChanged and updateEmptyView assume.
        statusFilter.setItems(getResources().getStringArray(R.array.status_spinner_data));

        initOrdersList();

        return view;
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
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback, which ends the 30-second refresh loop once
        // the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void initOrdersList() {
        // Without both permissions, the list gets no layout manager or adapter and the spinner
        // gets no listener.
        if (getContext() != null &&
                androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Context context = ordersList.getContext();
            ordersList.setLayoutManager(new LinearLayoutManager(context));
            List<Order> orders = Constants.getOrders();
            // Starts with the current orders, which match spinner index 0.
            final OrdersAdapter adapter = new OrdersAdapter(orders, getActivity(), newOrderView, (LinearLayoutManager) ordersList.getLayoutManager(), getActivity());
            ordersList.setAdapter(adapter);
            updateEmptyView(adapter);

            // Refresh the list every 30 seconds
            // The task posts itself again, so the adapter is refreshed every 30 s (30000 ms),
            // starting 30 s after setup, until the view is destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    handler.postDelayed(this, 30000L);
                }
            }, 30000L);

            assert getActivity() != null;
            ((MainActivity) getActivity()).setOrdersListener(new OrderListener() {
                @Override
                public void onOrderAccepted(Order order) {
                    updateEmptyView(adapter);
                }

                @Override
                public void onOrderRejected(Order order) {
                    updateEmptyView(adapter);
                }

                @Override
                public void onOrderCompleted(Order order) {
                    updateEmptyView(adapter);
                }
            });

            // The cast fixes the listener's item type to String so that the lambda's parameters
            // are typed.
            statusFilter.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> onStatusFilterChanged(adapter, view, position, id, item));
        }
    }

    private void onStatusFilterChanged(OrdersAdapter adapter, MaterialSpinner view, int position, long id, String item) {
        // Any position other than 0 shows the finished orders.
        if (position == 0) {
            adapter.setOrders(Constants.getOrders());
        } else {
            adapter.setOrders(Constants.getFinishedOrders());
        }

        updateEmptyView(adapter);
    }

    private void updateEmptyView(OrdersAdapter adapter) {
        // Visibility follows the list that matches the selected index, read fresh from Constants
        // rather than from the adapter; an index above 1 leaves it unchanged.
        if (statusFilter.getSelectedIndex() == 0) {
            if (Constants.getOrders().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else if (statusFilter.getSelectedIndex() == 1) {
            if (Constants.getFinishedOrders().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        // Also notifies the adapter, so callers do not need to refresh it separately.
        adapter.notifyDataSetChanged();
    }
}
