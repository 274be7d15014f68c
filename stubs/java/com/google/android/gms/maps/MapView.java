// Stand-in for play-services-maps' MapView (a map renderer: plain stand-in, since that library draws
// only through the Google Play services app). It hands out one GoogleMap and shows each marker as a
// tappable pin at its place inside the view's bounds; a tap on the view elsewhere is a map tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        setOnClickListener(v -> map.tapMap());
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> {
            callback.onMapReady(map);
            map.loaded();
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.place(right - left, bottom - top);
    }
}
