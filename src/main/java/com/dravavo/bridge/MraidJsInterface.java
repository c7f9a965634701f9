/*
 * Bridges MRAID calls from ad JavaScript in a DravaVoWebView to native code. Action methods wrap
 * their name and argument in an MraidEvent and post it to the web view's queue, where an
 * EventRunnable hands it to the MraidJsExecutor; some of them also act on the web view directly.
 * Most query methods build small JSON strings from the context, the web view, the PositionTracker
 * or LocationHolder, and return "{}" on failure. initialize stores the first on-screen rect once
 * and announces readiness. refreshLayout measures the screen, root view and ad view into the
 * tracker, then updatePosition pushes those rects to the controller.
 */
package com.dravavo.bridge;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.nornelix.base.LogConfig;
import com.nornelix.widget.DravaVoWebView;

import org.json.JSONObject;

public class MraidJsInterface implements MraidInterface {
    private Context context;
    private DravaVoWebView webView;
    private MraidJsExecutor controller;
    /**
     * Holds the rects that refreshLayout and initialize record and that the position queries and
     * updatePosition read back.
     */
    final PositionTracker tracker;

    public MraidJsInterface(Context context, DravaVoWebView dravaVoWebView, MraidJsExecutor controller) {
        this.context = context;
        this.webView = dravaVoWebView;
        this.controller = controller;
        this.tracker = new PositionTracker(this.context);
    }

    // Forwards the event to the web view's UI thread.
    private void dispatchEvent(MraidEvent evt) {
        // Without a web view there is no queue to post to, so the event is dropped; any failure
        // while posting is swallowed too.
        if(webView == null) return;
        try {
            webView.post(new EventRunnable(webView, controller, evt));
        } catch (Exception e) {
        }
    }

    /**
     * Any exception from the controller is ignored so that teardown can go on.
     */
    public void release() {
        try {
            if(controller != null){
                controller.release();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports viewability to the script; when the ad is hidden, it also sends an exposure change
     * that carries no rect.
     */
    public void setVisible(boolean isShow) {
        if(controller == null) return;
        try {
            controller.notifyViewableChange(isShow);
            if (!isShow) {
                controller.fireExposureChange(null);
            }
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
        }
    }

    @Override
    @JavascriptInterface
    public void close() {
        // Notifies the executor and also asks the web view to close the ad; unload does the same.
        dispatchEvent(new MraidEvent("close", null));
        if (webView != null) {
            webView.closeAd();
        }
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String args) {
        // The web view handles the raw argument before the event is queued; open and storePicture
        // follow the same pattern.
        if (webView != null) {
            webView.handleAction(args);
        }
        dispatchEvent(new MraidEvent("createCalendarEvent", args));
    }

    @Override
    @JavascriptInterface
    public void expand() {
        // The no-argument form delegates with null, so both forms reach the executor under the
        // same event name.
        expand(null);
    }

    @Override
    @JavascriptInterface
    public void expand(String args) {
        dispatchEvent(new MraidEvent("expand", args));
    }

    public void initialize() {
        try {
            // The setup runs only once: after a default position is stored, later calls return at
            // once. The web view's first global visible rect becomes the value that
            // getDefaultPosition reports.
            if (webView == null || tracker == null || tracker.getDefaultPosition() != null) {
                return;
            }
            Rect currentAdViewRect = new Rect();
            webView.getGlobalVisibleRect(currentAdViewRect);
            tracker.setDefaultPosition(currentAdViewRect);
            if(controller != null){
                // Supported features, the default state and viewability are all sent before
                // notifyReady.
                controller.setSupports(AdUtils.getSupportedFeatures());
                controller.setState("default");
                controller.notifyViewableChange(true);
                controller.notifyReady();
            }
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
        }
    }

    protected void updatePosition() {
        if(controller == null) return;
        try {
            // The tracker computes the visible rect and stores it. That rect is then sent along
            // with the screen, current and max rects, and the exposure change is fired last with
            // the current rect.
            Rect visibleRect = this.tracker.computeVisibleRect();
            this.tracker.setVisibleRect(visibleRect);
            this.controller.setScreenSize(this.tracker.getScreenRect());
            this.controller.setVisibleRect(visibleRect);
            this.controller.setCurrentPosition(this.tracker.getCurrentRect());
            this.controller.setMaxSize(this.tracker.getRootViewRect());
            this.controller.fireExposureChange(this.tracker.getCurrentRect());
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
        }
    }

    public void clearContext() {
        try {
            // Afterwards getScreenSize and getCurrentAppOrientation return "{}", and refreshLayout
            // skips its screen-size step, since each of them checks the context for null.
            this.context = null;
        } catch (Exception ignore) {
        }
    }

    public void refreshLayout() {
        if (webView == null) return;
        try {
            if (context != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                tracker.setScreenSize(dm.widthPixels, dm.heightPixels);
            }
            // One two-element array is reused: it first takes the root view's screen location,
            // which is then overwritten with the web view's.
            int[] rootViewLoc = new int[2];
            View rootView = webView.getRootView();
            if (rootView != null) {
                rootView.getLocationOnScreen(rootViewLoc);
                tracker.setRootViewPosition(rootViewLoc[0], rootViewLoc[1], rootView.getWidth(), rootView.getHeight());
            }
            webView.getLocationOnScreen(rootViewLoc);
            // The same location and size go into both the current and ad-view positions before
            // updatePosition sends everything on.
            this.tracker.setCurrentPosition(rootViewLoc[0], rootViewLoc[1], webView.getWidth(), webView.getHeight());
            this.tracker.setAdViewPosition(rootViewLoc[0], rootViewLoc[1], webView.getWidth(), webView.getHeight());
            updatePosition();
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
        }
    }

    @Override
    @JavascriptInterface
    public String getCurrentAppOrientation() {
        if (context != null) {
            try {
                // Configuration orientation 1 is Android's ORIENTATION_PORTRAIT and 2 is
                // ORIENTATION_LANDSCAPE; any other value leaves the orientation key out.
                int orientation = context.getResources().getConfiguration().orientation;
                JSONObject jsonObject = new JSONObject();
                if (orientation == 1) {
                    jsonObject.put("orientation", "portrait");
                } else if (orientation == 2) {
                    jsonObject.put("orientation", "landscape");
                }
                // Reads the system auto-rotate setting, defaulting to 0 when it is absent; only a
                // value of 1 makes locked true.
                jsonObject.put("locked", Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation", 0) == 1);
                return jsonObject.toString();
            } catch (Exception e) {
                Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
                return "{}";
            }
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        JSONObject jsonObject = new JSONObject();
        if (webView != null && tracker != null) {
            try {
                Rect rect1 = new Rect();
                webView.getGlobalVisibleRect(rect1);
                // Pixel edges are divided by the tracker's density, and width and height are
                // differences of the scaled edges, truncated to int. For example, left 300 and
                // right 1020 at density 2 give x 150 and width 360.
                float density = tracker.getDensity();
                jsonObject.put("x", (int) (((float) rect1.left) / density));
                jsonObject.put("y", (int) (((float) rect1.top) / density));
                jsonObject.put("width", (int) (((float) rect1.right) / density - ((float) rect1.left) / density));
                jsonObject.put("height", (int) (((float) rect1.bottom) / density - ((float) rect1.top) / density));
                return jsonObject.toString();
            } catch (Exception e) {
                Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
                return "{}";
            }
        }
        return "{}";
    }


    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Before initialize has stored a default position, this rect is null, so reading its
            // edges throws and the catch returns "{}".
            Rect rect1 = tracker.getDefaultPosition();
            float density = tracker.getDensity();
            jsonObject.put("x", (int) (((float) rect1.left) / density));
            jsonObject.put("y", (int) (((float) rect1.top) / density));
            jsonObject.put("width", (int) (((float) rect1.right) / density - ((float) rect1.left) / density));
            jsonObject.put("height", (int) (((float) rect1.bottom) / density - ((float) rect1.top) / density));
            return jsonObject.toString();
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
            return "{}";
        }
    }

    @Override
    @JavascriptInterface
    public String getLocation() {
        // Unless LocationHolder has both coordinates, the script gets an empty object rather than
        // a partial one.
        if (LocationHolder.latitude == null || LocationHolder.longitude == null) {
            return "{}";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", LocationHolder.latitude.doubleValue());
            jsonObject.put("lon", LocationHolder.longitude.doubleValue());
            return jsonObject.toString();
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
            return "{}";
        }
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike the position queries, this reports the tracker's max size as it is, without
            // dividing by density.
            Rect maxSize = tracker.getMaxSize();
            jsonObject.put("width", maxSize.width());
            jsonObject.put("height", maxSize.height());
            return jsonObject.toString();
        } catch (Exception e) {
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
            return "{}";
        }
    }


    @Override
    @JavascriptInterface
    public String getPlacementType() {
        if (webView != null) {
            // Ad type 3 maps to interstitial and 1 maps to inline; any other type, or a missing
            // web view, returns null.
            int adType = webView.getAdType();
            if (adType == 3) {
                return "interstitial";
            }
            if (adType == 1) {
                return "inline";
            }
        }
        return null;
    }


    @Override
    @JavascriptInterface
    public String getScreenSize() {
        try {
            if (context != null) {
                JSONObject jsonObject = new JSONObject();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // These are raw pixel sizes from the display metrics, not density-scaled like the
                // position values.
                jsonObject.put("width", dm.widthPixels);
                jsonObject.put("height", dm.heightPixels);
                return jsonObject.toString();
            }
        } catch (Exception e){
            Logger2.error(LogConfig.MARK, "AlxMraidJSInterface", e);
        }
        return "{}";
    }

    @Override
    @JavascriptInterface
    public void onOrientationPropertiesChanged(String properties) {
        // The changed orientation properties are forwarded as an orientationchange event, with the
        // property string as its argument.
        dispatchEvent(new MraidEvent("orientationchange", properties));
    }

    @Override
    @JavascriptInterface
    public void open(String args) {
        if (webView != null) {
            webView.handleAction(args);
        }
        dispatchEvent(new MraidEvent("open", args));
    }


    @Override
    @JavascriptInterface
    public void playVideo(String args) {
        dispatchEvent(new MraidEvent("playVideo", args));
    }

    @Override
    @JavascriptInterface
    public void storePicture(String args) {
        if (webView != null) {
            webView.handleAction(args);
        }
        dispatchEvent(new MraidEvent("storePicture", args));
    }

    @Override
    @JavascriptInterface
    public boolean supports(String type) {
        // Answers through AdUtils with the current context, which is null after clearContext.
        return AdUtils.isSupported(context, type);
    }

    @Override
    @JavascriptInterface
    public void unload() {
        // The unload event is queued, and the web view is then asked to close the ad.
        dispatchEvent(new MraidEvent("unload", null));
        if (webView != null) {
            webView.closeAd();
        }
    }

}
