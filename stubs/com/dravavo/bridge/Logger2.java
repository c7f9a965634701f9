// Stand-in for the ad SDK's logger (not served): writes to the Android log under "mark/tag".
package com.dravavo.bridge;

import android.util.Log;

public final class Logger2 {
    private Logger2() {
    }

    public static void error(String mark, String tag, Exception e) {
        Log.e(mark + "/" + tag, String.valueOf(e), e);
    }

    public static void debug(String mark, String tag, String msg) {
        Log.d(mark + "/" + tag, msg);
    }

    public static void warn(String mark, String tag, String msg) {
        Log.w(mark + "/" + tag, msg);
    }
}
