// Stand-in for the Tencent location SDK (a device): how often to report and how much to tell.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

    /** 0: coordinates only; above 0: with the address. */
    private int requestLevel;
    /** Milliseconds between reports. */
    private long interval = 10000;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public int getRequestLevel() {
        return requestLevel;
    }

    public long getInterval() {
        return interval;
    }
}
