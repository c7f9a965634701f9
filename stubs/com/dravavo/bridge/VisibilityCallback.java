// Stand-in for the ad SDK's view visibility callback (not served).
package com.dravavo.bridge;

public interface VisibilityCallback {
    void onViewVisible();

    void onViewHidden();
}
