/*
 * Stand-in for com.baidu.location.BDLocationListener (Baidu location SDK, not served by Maven
 * Central): receives the fixes of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
