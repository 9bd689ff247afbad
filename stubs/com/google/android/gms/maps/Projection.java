/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API, not served by
 * Maven Central): turns a LatLng into a screen point of the map view by the Web Mercator
 * projection at the camera's target and zoom (256 dp world tile at zoom 0). Tilt and bearing are
 * not applied: the stand-in map is always drawn flat and north up.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double worldSize = 256.0d * density * Math.pow(2.0d, camera.zoom);
        double dx = (worldX(location) - worldX(camera.target)) * worldSize;
        double dy = (worldY(location) - worldY(camera.target)) * worldSize;
        // Takes the nearer copy of the world, so points across the date line stay close.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        return new Point((int) Math.round(width / 2.0d + dx), (int) Math.round(height / 2.0d + dy));
    }

    /** 0 at longitude -180, 1 at +180. */
    private static double worldX(LatLng point) {
        return (point.longitude + 180.0d) / 360.0d;
    }

    /** 0 at the top of the Mercator square, 1 at the bottom. */
    private static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999d, Math.min(0.9999d, sin));
        return 0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI);
    }
}
