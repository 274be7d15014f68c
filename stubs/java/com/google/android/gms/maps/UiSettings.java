// Stand-in for play-services-maps' UiSettings (a map renderer: plain stand-in, see MapView).
package com.google.android.gms.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
