// Stand-in for the ad SDK's registry of live ads (not served).
package com.dravavo.bridge;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private final Collection<AdItem> ads = new CopyOnWriteArrayList<>();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public Collection<AdItem> getAds() {
        return ads;
    }
}
