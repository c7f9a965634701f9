package app.cache

import com.ez.commerce.utils.ActivityMgr

private class AppStatusListener : ActivityMgr.OnAppStatusListener {
    override fun onAppForeground() {
    }

    /**
     * Flushes the database cache each time the app goes to the background.
     */
    override fun onAppBackground() {
        RecordMgr.uploadDbCache("onAppBackground")
    }
}
