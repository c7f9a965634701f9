/*
 * Turns native ad events into calls on the page's mraid JavaScript object and queues each one onto
 * the web view's thread as a javascript: URL through ScriptRunnable. There are two gates:
 * executeScript runs a call only once mraid exists and its state is neither loading nor hidden,
 * while evaluateMraidScript only needs mraid to exist. The state field mirrors the last state sent
 * from native code, so setState can skip repeats.
 */
package com.dravavo.bridge;

import android.graphics.Rect;
import android.text.TextUtils;
import android.webkit.WebView;

import com.nornelix.base.LogTags;
import com.nornelix.widget.DravaVoWebView;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MraidJsExecutor {
    /**
     * Held strongly until release; each posted ScriptRunnable keeps only a weak reference to it.
     */
    private DravaVoWebView webView;
    /**
     * Native copy of the MRAID state. notifyReady and setLoadingState change it without sending
     * onStateChange, and it decides whether the next setState call is sent.
     */
    private String state;

    public MraidJsExecutor(DravaVoWebView webView) {
        this.webView = webView;

    }

    public void notifyNativeCallComplete() {
        evaluateMraidScript("mraid.nativeCallComplete();");
    }


    public void notifySizeChange(Rect position) {
        try {
            // Locale.US keeps the numbers in ASCII digits. A null position throws inside the try
            // and is only logged, as in the other Rect setters.
            String script = String.format(Locale.US, "mraid.onSizeChange(%d, %d);", position.width(), position.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }

    }


    public void notifyAudioVolumeChange(Float volume) {
        try {
            // The Float is concatenated through toString, so 0.5 gives
            // "mraid.onAudioVolumeChange(0.5);" and null gives the JS literal null. This uses the
            // ungated path, unlike the size setters.
            evaluateMraidScript("mraid.onAudioVolumeChange(" + volume + ");");
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    // Runs the script only while the MRAID state is neither 'loading' nor 'hidden'.
    public void executeScript(String script) {
        if (TextUtils.isEmpty(script))
            return;

        if (webView == null) {
            return;
        }

        Logger2.debug(LogTags.MARK, "AlxMraidJSExecutor", script);
        try {
            // The state check runs in the page when the URL loads, not here, so a call made while
            // loading is dropped rather than queued.
            script = "javascript: if (window.mraid && (window.mraid.getState() != 'loading' ) && ( window.mraid.getState() != 'hidden') ) { " + script + " }";
            // View.post runs the runnable later on the UI thread, where WebView calls must happen.
            webView.post(new ScriptRunnable(webView, script));
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    @Deprecated
    public void notifyViewableChange(boolean viewable) {
        try {
            // %1$b prints true or false, giving for example "mraid.onViewableChange(true);".
            String str = String.format("mraid.onViewableChange(%1$b);", viewable);
            executeScript(str);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    public void notifyReady() {
        // Sets the native state to default without sending onStateChange, so a following
        // setState("default") sends nothing.
        this.state = "default";
        evaluateMraidScript("mraid.onReady();");
    }

    public void setCurrentPosition(Rect position) {
        try {
            String script = String.format(Locale.US, "mraid.setCurrentPosition(%d, %d, %d, %d);", position.left, position.top, position.width(), position.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    /**
     * Package-private core of the ungated path; evaluateScript is its public entry. A missing web
     * view and an empty script both end here with a debug log and nothing sent.
     */
    void evaluateMraidScript(String script) {
        if (webView == null || TextUtils.isEmpty(script)) {
            Logger2.debug(LogTags.MARK, "AlxMraidJSExecutor", "evaluateMraidScript failure. webView is null");
        } else {
            Logger2.debug(LogTags.MARK, "AlxMraidJSExecutor", script);
            try {
                script = "javascript: if (window.mraid) { " + script + " }";
                webView.post(new ScriptRunnable(webView, script));
            } catch (Exception e) {
                Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
            }
            return;
        }
    }

    // Drops the web view; later scripts are not sent.
    public void release() {
        this.webView = null;
    }

    public void setSupports(JSONObject features) {
        // JSONObject's string form is a JS object literal, so {"sms":true} is sent as
        // mraid.setSupports({"sms":true});.
        evaluateMraidScript("mraid.setSupports(" + features + ");");
    }

    public void setVisibleRect(Rect rect) {
        try {
            String script = String.format(Locale.US, "mraid.setVisibleRect(%d, %d, %d, %d);", rect.left, rect.top, rect.width(), rect.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    // A null rect means nothing of the ad is exposed.
    public void fireExposureChange(Rect rect) {
        try {
            String script = rect == null ? "mraid.onExposureChange(null);"
                    : String.format(Locale.US, "mraid.onExposureChange(%d, %d, %d, %d);", rect.left, rect.top, rect.width(), rect.height());
            evaluateMraidScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    public void setLoadingState() {
        // Changes only the native copy and sends no script, so a later setState("loading") is
        // skipped.
        this.state = "loading";
    }

    public void setDefaultPosition(Rect position) {
        try {
            String script = String.format(Locale.US, "mraid.setDefaultPosition(%d, %d, %d, %d);", position.left, position.top, position.width(), position.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    public void evaluateScript(String js) {
        evaluateMraidScript(js);
    }

    public void setMaxSize(Rect position) {
        try {
            String script = String.format(Locale.US, "mraid.setMaxSize(%d, %d);",
                    position.width() ,
                    position.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    public void setState(String newState) {
        try {
            // TextUtils.equals treats two nulls as equal; only a real change is stored and
            // forwarded.
            if (!TextUtils.equals(newState, this.state)) {
                this.state = newState;
                // newState goes verbatim inside single quotes, so "expanded" gives
                // mraid.onStateChange('expanded');.
                String script = String.format("mraid.onStateChange('%1$s');", newState);
                evaluateMraidScript(script);
            }
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }
    }

    public void setScreenSize(Rect rect) {

        try {
            String script = String.format(Locale.US, "mraid.setScreenSize(%d, %d);", rect.width() , rect.height());
            executeScript(script);
        } catch (Exception e) {
            Logger2.error(LogTags.MARK, "AlxMraidJSExecutor", e);
        }


    }

    /**
     * Posted unit of work that loads one javascript: URL. The weak reference lets a queued
     * runnable outlive a destroyed web view without keeping it in memory.
     */
    static class ScriptRunnable implements Runnable {

        private static final String TAG = "c5$a";
        private final WeakReference<WebView> webViewRef;
        private final String script;

        ScriptRunnable(WebView webView, String script) {
            this.webViewRef = new WeakReference<>(webView);
            this.script = script;
        }


        @Override
        public void run() {
            try {
                WebView webView = this.webViewRef.get();
                // The web view was collected before the UI thread reached this runnable.
                if (webView == null) {

                    Logger2.warn(LogTags.MARK, TAG, "Failed to evaluate script. WebView is null");
                    return;
                }


                JSHookAop.loadUrl(webView, script);
                webView.loadUrl(script);

            } catch (Exception e) {
                Logger2.error(LogTags.MARK, TAG, e);
            }
        }
    }


}
