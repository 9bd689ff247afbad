/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API, not served
 * by Maven Central): receives the GoogleMap from SupportMapFragment.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
