/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API, not
 * served by Maven Central): names a marker image, either a drawable resource or the default pin
 * in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** 0 for the default pin. */
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    public int getResourceId() {
        return resourceId;
    }

    public float getHue() {
        return hue;
    }
}
