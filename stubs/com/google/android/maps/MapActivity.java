/*
 * Stand-in for com.google.android.maps.MapActivity (the Google Maps v1 shared library of the
 * device, not served by Maven Central). The app only looks the class up by name
 * (KexinApp.checkMapsAvailable) to learn whether the device has maps; its presence here says it
 * does, so the map screens (GoogleMapV2Activity and the others, on the gms.maps stand-in) open.
 * Nothing in the app extends or calls it.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
