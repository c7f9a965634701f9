// Stand-in for the ad SDK's view visibility tracker (not served): tells the callback when the view is shown on screen or leaves it.
package com.dravavo.bridge;

import android.view.View;

public class VisibilityTracker {
    private final View view;
    private final VisibilityCallback callback;
    private boolean attached;
    private boolean visible;

    public VisibilityTracker(View view, VisibilityCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    public void onAttached() {
        attached = true;
        onVisibilityChanged();
    }

    public void onDetached() {
        attached = false;
        onVisibilityChanged();
    }

    public void onVisibilityChanged() {
        boolean nowVisible = attached && view.isShown();
        if (nowVisible == visible) {
            return;
        }
        visible = nowVisible;
        if (visible) {
            callback.onViewVisible();
        } else {
            callback.onViewHidden();
        }
    }

    /** The view is attached and shown. */
    public boolean isReady() {
        return visible;
    }
}
