/*
 * Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK, not served by Maven
 * Central): coordinate type, scan span (0 = one fix per start/request, otherwise a fix every
 * span milliseconds) and priority.
 */
package com.baidu.location;

public class LocationClientOption {

    String coorType = "gcj02";
    int scanSpan;
    int priority;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
