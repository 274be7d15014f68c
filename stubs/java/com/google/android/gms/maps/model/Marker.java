// Stand-in for play-services-maps' Marker (a map renderer: plain stand-in, see MapView): its pin is an
// ImageView in the MapView whose content description is the title; a tap on the pin while its info
// window is open is a tap on the info window.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

import java.util.function.Consumer;

public final class Marker {

    public final ImageView pin;
    private final LatLng position;
    private final Consumer<Marker> remover;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, ImageView pin, Consumer<Marker> remover) {
        this.pin = pin;
        this.position = options.position;
        this.remover = remover;
        if (options.icon != null) pin.setImageResource(options.icon.resourceId);
        setTitle(options.title);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        pin.setContentDescription(title);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        remover.accept(this);
    }
}
