// Stand-in for the Sensors analytics SDK's WebView hook (not served): notes each URL a WebView is about to load.
package com.sensorsdata.analytics.android.sdk.jsbridge;

import android.util.Log;
import android.webkit.WebView;

public final class JSHookAop {
    private JSHookAop() {
    }

    public static void loadUrl(WebView webView, String url) {
        // Only logs; SDK also loads URL.
        Log.d("JSHookAop", "loadUrl " + url);
    }
}
