// Stand-in for one ad of the ad SDK (not served): its id and the listener told of JSON updates.
package com.dravavo.bridge;

public class AdItem {
    public interface Listener {
        void onJsonUpdated(String json, long requestTime);
    }

    private final String id;
    private final Listener listener;

    public AdItem(String id, Listener listener) {
        this.id = id;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public Listener getListener() {
        return listener;
    }
}
