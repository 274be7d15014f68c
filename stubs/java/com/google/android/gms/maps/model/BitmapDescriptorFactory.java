// Stand-in for play-services-maps' BitmapDescriptorFactory (a map renderer: plain stand-in).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
