/*
 * Stand-in for com.baidu.location.BDLocation (Baidu location SDK, not served by Maven Central):
 * one fix, in the coordinate type the client option asked for.
 */
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String coorType;
    private final long time;

    BDLocation(double latitude, double longitude, String coorType, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coorType = coorType;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "BDLocation{" + latitude + "," + longitude + " " + coorType + " @" + time + "}";
    }
}
