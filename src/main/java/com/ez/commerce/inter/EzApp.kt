/*
 * Application base that hooks the commerce SDK into startup: the launch tracker registers at
 * construction, the SDK gets this application once the base context is attached, and onCreate
 * initializes the SDK with EzCommerceData.
 */
package com.ez.commerce.inter

import android.app.Application
import android.content.Context
import app.launch.AppLaunchTracker
import com.ez.commerce.EzCommerceSdk
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

open class EzApp : Application() {

    init {
        AppLaunchTracker.instance.register(this)
    }

    /**
     * Final, so subclasses cannot drop these SDK hooks.
     */
    final override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        EzCommerceSdk.attachBaseContext(this)
    }

    final override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ez/commerce/inter/EzApp;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        EzCommerceSdk.init(this, EzCommerceData())
    }

}
