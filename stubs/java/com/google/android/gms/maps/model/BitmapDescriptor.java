// Stand-in for play-services-maps' BitmapDescriptor (a map renderer: plain stand-in, see MapView).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
