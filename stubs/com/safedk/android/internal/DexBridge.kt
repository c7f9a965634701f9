// Stand-in for SafeDK's application hook: there is no SafeDK here, so nothing is hooked.
package com.safedk.android.internal

import android.app.Application

object DexBridge {
    @JvmStatic
    fun appClassOnCreateBefore(app: Application) {
    }
}
