// Stand-in for the ad SDK's request tracker (not served): the ids and network type of one request.
package com.nornelix.entity;

public class AlxTracker {
    public final String requestId;
    public final String adUnitId;
    public final int netType;

    public AlxTracker(String requestId, String adUnitId, int netType) {
        this.requestId = requestId;
        this.adUnitId = adUnitId;
        this.netType = netType;
    }
}
