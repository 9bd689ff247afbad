/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, not served by
 * Maven Central): a camera move made by CameraUpdateFactory, applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /** The whole new camera, or null when only the zoom changes. */
    private final CameraPosition position;
    private final float zoom;

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition.Builder().target(current.target).zoom(zoom)
                .tilt(current.tilt).bearing(current.bearing).build();
    }
}
