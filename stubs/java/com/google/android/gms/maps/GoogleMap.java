// Stand-in for play-services-maps' GoogleMap (a map renderer: plain stand-in, see MapView): it keeps
// its markers, listeners and the last camera bounds.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins are ImageViews placed linearly over the camera bounds, or over all markers' bounds before
 * any camera move, within 5% to 85% of each side, not by a map projection.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded;
    private LatLngBounds bounds;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView pin = new ImageView(view.getContext());
        Marker marker = new Marker(options, pin, this::removeMarker);
        pin.setOnClickListener(v -> {
            if (marker.isInfoWindowShown() && infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
                return;
            }
            hideInfoWindows();
            // A false return only opens the info window, whereas Play services would also move the
            // camera to the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        });
        markers.add(marker);
        view.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        place(view.getWidth(), view.getHeight());
        return marker;
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        view.removeView(marker.pin);
    }

    /** A tap on another marker or on the map closes the open info window, as on a real map. */
    private void hideInfoWindows() {
        for (Marker m : markers) m.hideInfoWindow();
    }

    void tapMap() {
        hideInfoWindows();
        if (mapClickListener != null) {
            // Reports the centre of the camera bounds, or (0, 0) before any camera move, not the
            // tapped point as Play services does.
            mapClickListener.onMapClick(bounds != null ? bounds.getCenter() : new LatLng(0, 0));
        }
    }

    void loaded() {
        loaded = true;
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }

    /** Puts each pin where its position falls in the camera bounds (or the bounds of all markers). */
    void place(int width, int height) {
        LatLngBounds area = bounds;
        if (area == null && !markers.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) builder.include(m.getPosition());
            area = builder.build();
        }
        for (Marker m : markers) {
            double latSpan = area.northeast.latitude - area.southwest.latitude;
            double lngSpan = area.northeast.longitude - area.southwest.longitude;
            double x = lngSpan == 0 ? 0.5 : (m.getPosition().longitude - area.southwest.longitude) / lngSpan;
            double y = latSpan == 0 ? 0.5 : (area.northeast.latitude - m.getPosition().latitude) / latSpan;
            m.pin.setTranslationX((float) (0.05 + 0.8 * x) * width);
            m.pin.setTranslationY((float) (0.05 + 0.8 * y) * height);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) callback.onMapLoaded();
    }

    /**
     * Ignored here, whereas Play services would draw the device location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        bounds = update.bounds;
        place(view.getWidth(), view.getHeight());
    }
}
