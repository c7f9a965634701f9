// Stand-in for the ad SDK's MRAID event runner (not served): on the web view's thread it settles the page state and completes the call.
package com.dravavo.bridge;

import com.nornelix.widget.DravaVoWebView;

public class EventRunnable implements Runnable {
    private final DravaVoWebView webView;
    private final MraidJsExecutor executor;
    private final MraidEvent event;

    public EventRunnable(DravaVoWebView webView, MraidJsExecutor executor, MraidEvent event) {
        this.webView = webView;
        this.executor = executor;
        this.event = event;
    }

    @Override
    public void run() {
        if (executor == null) {
            return;
        }
        if ("close".equals(event.name) || "unload".equals(event.name)) {
            executor.setState("hidden");
        } else if ("expand".equals(event.name)) {
            executor.setState("expanded");
        }
        executor.notifyNativeCallComplete();
    }
}
