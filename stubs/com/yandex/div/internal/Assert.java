// Stand-in for DivKit's debug assertion helper (not served): a failed assertion is logged.
package com.yandex.div.internal;

import android.util.Log;

public final class Assert {
    private Assert() {
    }

    public static void fail(String message) {
        Log.e("Assert", message);
    }
}
