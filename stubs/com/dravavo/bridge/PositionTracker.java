// Stand-in for the ad SDK's position tracker (not served): keeps the rectangles the MRAID bridge reports.
package com.dravavo.bridge;

import android.content.Context;
import android.graphics.Rect;

public class PositionTracker {
    private final float density;
    private final Rect screenRect = new Rect();
    private final Rect rootViewRect = new Rect();
    private final Rect currentRect = new Rect();
    private final Rect adViewRect = new Rect();
    private final Rect visibleRect = new Rect();
    private Rect defaultPosition;

    public PositionTracker(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public Rect getDefaultPosition() {
        return defaultPosition;
    }

    public void setDefaultPosition(Rect rect) {
        this.defaultPosition = new Rect(rect);
    }

    /** The part of the ad view inside the root view; empty when they do not overlap. */
    public Rect computeVisibleRect() {
        Rect rect = new Rect(adViewRect);
        if (!rect.intersect(rootViewRect)) {
            rect.setEmpty();
        }
        return rect;
    }

    public void setVisibleRect(Rect rect) {
        visibleRect.set(rect);
    }

    public Rect getScreenRect() {
        return new Rect(screenRect);
    }

    public Rect getCurrentRect() {
        return new Rect(currentRect);
    }

    public Rect getRootViewRect() {
        return new Rect(rootViewRect);
    }

    /** The largest size the ad can take: the root view. */
    public Rect getMaxSize() {
        return getRootViewRect();
    }

    public void setScreenSize(int width, int height) {
        screenRect.set(0, 0, width, height);
    }

    public void setRootViewPosition(int x, int y, int width, int height) {
        rootViewRect.set(x, y, x + width, y + height);
    }

    public void setCurrentPosition(int x, int y, int width, int height) {
        currentRect.set(x, y, x + width, y + height);
    }

    public void setAdViewPosition(int x, int y, int width, int height) {
        adViewRect.set(x, y, x + width, y + height);
    }

    public float getDensity() {
        return density;
    }
}
