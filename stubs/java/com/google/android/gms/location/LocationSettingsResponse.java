// Stand-in for play-services-location's LocationSettingsResponse (see LocationRequest).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
