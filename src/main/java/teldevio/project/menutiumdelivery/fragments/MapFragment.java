/*
 * Displays orders on a Google Map as markers and keeps those markers in step with order events.
 * Once the map is ready and loaded, initMap registers the click handlers and adds a marker for
 * each current order. Only when both location permissions are granted does it also enable the
 * my-location layer and subscribe to accepted, rejected and completed events through MainActivity.
 * Orders that are in_progress or validated share one marker per store, tagged with a list of their
 * order ids, while picked orders get a marker at the customer position, tagged with the order id.
 * Tapping a store marker adds temporary selected pins for its customers, and each change refits
 * the camera.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import teldevio.project.menutiumdelivery.MainActivity;
import teldevio.project.menutiumdelivery.entities.Coordinate;
import teldevio.project.menutiumdelivery.entities.Order;
import teldevio.project.menutiumdelivery.entities.Store;
import teldevio.project.menutiumdelivery.listeners.OrderListener;
import teldevio.project.menutiumdelivery.utils.Constants;
import project.iobird.menutium.delivery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {

    private MapView mapView;
    private List<com.google.android.gms.maps.model.Polyline> polylines;
    private GoogleMap googleMap;
    /**
     * Keyed by store id; each marker's tag is a mutable List<String> of order ids, and its title
     * reads "name (count)".
     */
    private Map<String, Marker> storeMarkers;
    private Map<String, Marker> userMarkers;
    /**
     * Keyed by order id; temporary customer pins from the last store-marker tap, cleared on the
     * next store tap or on any map click.
     */
    private Map<String, Marker> selectedMarkers;
    /**
     * Extra point for the camera bounds, taken from Constants.coordinate when the view is created.
     */
    private Coordinate coordinate;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        assert getActivity() != null;
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.map));
        mapView = view.findViewById(R.id.mapView);
        storeMarkers = new HashMap<>();
        userMarkers = new HashMap<>();
        selectedMarkers = new HashMap<>();
        polylines = new ArrayList<>();

        coordinate = Constants.coordinate;

        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Markers are added only after the map has loaded, so the first camera fit runs against a
        // map that has been laid out.
        googleMap.setOnMapLoadedCallback(() -> initMap());
    }

    private void initMap() {
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        // Without both permissions, existing orders are still drawn, but my-location stays off and
        // no order events are subscribed, so the markers are not updated afterwards.
        if (getContext() != null &&
                androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                androidx.core.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            assert getActivity() != null;
            ((MainActivity) getActivity()).setOrdersListener(new OrderListener() {
                @Override
                public void onOrderAccepted(Order order) {
                    // An accepted order gets a marker only if Constants still returns it, using
                    // the same status mapping as the initial loop below.
                    if (Constants.getOrder(order.getOrderId()) != null) {
                        if (order.getStatus().equals("in_progress") || order.getStatus().equals("validated")) {
                            addOrderMarker(order, true);
                        } else if (order.getStatus().equals("picked")) {
                            addOrderMarker(order, false);
                        }
                    }
                }

                @Override
                public void onOrderRejected(Order order) {
                    if (Constants.getOrder(order.getOrderId()) != null) {
                        // A rejected order that is still known is redrawn by removing it and
                        // adding it again, so it can move between a store marker and a user
                        // marker; any other status, or an unknown order, just loses its markers.
                        switch (order.getStatus()) {
                            case "in_progress":
                            case "validated":
                                refreshOrderMarker(order, true);
                                break;
                            case "picked":
                                refreshOrderMarker(order, false);
                                break;
                            default:
                                removeOrderMarker(order);
                                break;
                        }
                    } else {
                        removeOrderMarker(order);
                    }
                }

                @Override
                public void onOrderCompleted(Order order) {
                    removeOrderMarker(order);
                }
            });
        }

        // Statuses other than in_progress, validated and picked get no marker.
        for (Order order : Constants.getOrders()) {
            if (order.getStatus().equals("in_progress") || order.getStatus().equals("validated")) {
                addOrderMarker(order, true);
            } else if (order.getStatus().equals("picked")) {
                addOrderMarker(order, false);
            }
        }
    }

    /**
     * With isStoreMarker true, the order joins its store's shared marker, which is created if
     * absent and skipped if the store is unknown; with false, a user marker is placed at the
     * order's coordinates. An early return for a missing store or missing coordinates skips the
     * camera refit.
     */
    private void addOrderMarker(Order order, boolean isStoreMarker) {
        int icon;
        LatLng coordinate;
        String description;

        if (isStoreMarker) {
            icon = R.drawable.pin_active;
            Store store = Constants.getStore(order.getStoreId());

            if (store == null) {
                return;
            }

            coordinate = store.getLocation();
            description = store.getName();

            // An existing store marker is reused and each order id is added only once, e.g. a tag
            // of [a] given order a again stays size 1 with the title "Name (1)".
            if (storeMarkers.containsKey(order.getStoreId())) {
                Marker marker = storeMarkers.get(order.getStoreId());

                try {
                    List<String> orderIds = (List<String>) marker.getTag();
                    assert orderIds != null;
                    if (!orderIds.contains(order.getOrderId())) {
                        orderIds.add(order.getOrderId());
                    }

                    marker.setTag(orderIds);
                    updateMarkerTitle(marker, description, orderIds.size());
                    fitMarkersInView();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return;
            }
        } else {
            icon = R.drawable.pin_no_active;

            if (order.getUserCoordinates() == null) {
                return;
            }

            // The string must hold latitude, then longitude, separated by a comma, e.g.
            // "40.4,-3.7" gives LatLng(40.4, -3.7).
            String[] userCoordinates = order.getUserCoordinates().split(",");
            coordinate = new LatLng(Double.parseDouble(userCoordinates[0]), Double.parseDouble(userCoordinates[1]));
            description = order.getUserName();
        }

        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(coordinate)
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .title(description)
        );

        // A new store marker starts with a one-element list, which later calls extend through the
        // tag.
        if (isStoreMarker) {
            List<String> orderIds = new ArrayList<>();
            orderIds.add(order.getOrderId());

            marker.setTag(orderIds);
            updateMarkerTitle(marker, description, orderIds.size());
            storeMarkers.put(order.getStoreId(), marker);
        } else {
            marker.setTag(order.getOrderId());
            userMarkers.put(order.getOrderId(), marker);
        }

        fitMarkersInView();
    }

    /**
     * Drops the order's user or selected pin, then its id from the store marker, deleting that
     * marker once its list is empty. Each part catches and reports its own exceptions, so one
     * failing part does not stop the other.
     */
    private void removeOrderMarker(Order order) {
        try {
            if (userMarkers.containsKey(order.getOrderId())) {
                userMarkers.remove(order.getOrderId()).remove();
            } else if (selectedMarkers.containsKey(order.getOrderId())) {
                selectedMarkers.remove(order.getOrderId()).remove();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (storeMarkers.containsKey(order.getStoreId())) {
            Marker marker = storeMarkers.get(order.getStoreId());

            try {
                List<String> orderIds = (List<String>) marker.getTag();
                if (orderIds != null && orderIds.contains(order.getOrderId())) {
                    orderIds.remove(order.getOrderId());

                    marker.setTag(orderIds);

                    Store store = Constants.getStore(order.getStoreId());
                    assert store != null;
                    updateMarkerTitle(marker, store.getName(), orderIds.size());

                    // E.g. with [a, b], removing a retitles the marker to "Name (1)"; removing b
                    // then empties the list, and the marker leaves both the map and storeMarkers.
                    if (orderIds.size() == 0) {
                        storeMarkers.remove(order.getStoreId()).remove();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        fitMarkersInView();
    }

    /**
     * Locale.US keeps the digits of the count in ASCII whatever the device locale, e.g. "Pizza
     * (3)".
     */
    private void updateMarkerTitle(Marker marker, String description, int numOrders) {
        marker.setTitle(String.format(Locale.US, "%s (%d)", description, numOrders));
        // Re-open a visible info window so it shows the new title
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Removing first means an order that moved from validated to picked leaves its store list and
     * gains a user marker, instead of appearing under both.
     */
    private void refreshOrderMarker(Order order, boolean isStoreMarker) {
        removeOrderMarker(order);
        addOrderMarker(order, isStoreMarker);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Store markers carry a list tag and customer markers a String tag; this branch replaces
        // any previous selection with a pin_selected marker at each listed order's customer
        // position.
        if (marker.getTag() != null && marker.getTag() instanceof ArrayList<?>) {
            try {
                List<String> orderList = (ArrayList<String>) marker.getTag();

                for (Marker selectedMarker : selectedMarkers.values()) {
                    selectedMarker.remove();
                }

                selectedMarkers.clear();

                // Each id must still resolve through Constants.getOrder and carry coordinates; an
                // exception ends the loop and goes to the catch.
                for (String orderId : orderList) {
                    Order order = Constants.getOrder(orderId);
                    assert order != null;
                    String[] userCoordinates = order.getUserCoordinates().split(",");
                    LatLng coordinate = new LatLng(Double.parseDouble(userCoordinates[0]), Double.parseDouble(userCoordinates[1]));
                    Marker selectedMarker = googleMap.addMarker(new MarkerOptions()
                            .position(coordinate)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected))
                            .title(order.getUserName())
                    );
                    selectedMarker.setTag(order.getOrderId());
                    selectedMarkers.put(orderId, selectedMarker);
                }

                fitMarkersInView();
                marker.showInfoWindow();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (marker.getTag() != null && marker.getTag() instanceof String && getActivity() != null) {
            Order order = Constants.getOrder((String) marker.getTag());
            assert order != null;

            if (order.getStatus() != null && (order.getStatus().equals("in_progress") || order.getStatus().equals("validated") || order.getStatus().equals("picked"))) {
                NewOrderFragment newOrderDialog = NewOrderFragment.newInstance(order);
                newOrderDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme);
                newOrderDialog.show(getActivity().getSupportFragmentManager(), "ASSIGNED_ORDER");
            } else if (order.getStatus().equals("in_progress")) {
                marker.showInfoWindow();
            }
        }

        // Returning true consumes the click, so the map's default centering and info window do not
        // run; the store branch opens the info window itself.
        return true;
    }

    /**
     * Clears the selected pins and any polylines, but leaves store and user markers in place.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        for (Marker marker : selectedMarkers.values()) {
            marker.remove();
        }

        selectedMarkers.clear();

        if (polylines != null) {
            for (com.google.android.gms.maps.model.Polyline polyline : polylines) {
                polyline.remove();
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // For a store marker, sets each of its validated orders to picked in the Firestore orders
        // collection and removes that order's selected pin.
        if (marker.getTag() != null && marker.getTag() instanceof ArrayList) {
            try {
                List<String> orderList = (ArrayList<String>) marker.getTag();

                for (String orderId : orderList) {
                    Order order = Constants.getOrder(orderId);
                    assert order != null;

                    if (!TextUtils.isEmpty(order.getStatus()) && order.getStatus().equals("validated")) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("status", "picked");
                        // Only the status field is written; the update is asynchronous and its
                        // result is not observed here.
                        FirebaseFirestore.getInstance().collection("orders").document(order.getOrderId()).update(data);

                        selectedMarkers.remove(orderId).remove();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Bounds cover all user, selected and store markers plus the saved coordinate, and the camera
     * moves after 300 ms with 100 px padding. If nothing is included, build() throws, the
     * exception is swallowed, and the camera stays where it is.
     */
    private void fitMarkersInView() {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if (userMarkers != null) {
                for (String key : userMarkers.keySet()) {
                    builder.include(userMarkers.get(key).getPosition());
                }
            }

            if (selectedMarkers != null) {
                for (String key : selectedMarkers.keySet()) {
                    builder.include(selectedMarkers.get(key).getPosition());
                }
            }

            if (storeMarkers != null) {
                for (String key : storeMarkers.keySet()) {
                    builder.include(storeMarkers.get(key).getPosition());
                }
            }

            // A coordinate of exactly 0,0 counts as unset and is left out of the bounds.
            if (coordinate != null && (coordinate.getLongitude() != 0 || coordinate.getLatitude() != 0)) {
                builder.include(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
            }

            LatLngBounds bounds = builder.build();
            new Handler().postDelayed(() -> moveCamera(bounds), 300);
        } catch (Exception e) {
        }
    }

    private void moveCamera(LatLngBounds bounds) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }
}
