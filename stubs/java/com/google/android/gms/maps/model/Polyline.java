// Stand-in for play-services-maps' Polyline (a map renderer: plain stand-in, see MapView).
package com.google.android.gms.maps.model;

public final class Polyline {
    public void remove() {
    }
}
