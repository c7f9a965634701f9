/*
 * Asks RecordMgr to upload its database cache whenever the app enters background.
 */
package app.cache

import com.ez.commerce.utils.ActivityMgr

internal class AppStatusListener : ActivityMgr.OnAppStatusListener {
    override fun onAppForeground() {
    }

    override fun onAppBackground() {
        RecordMgr.uploadDbCache("onAppBackground")
    }
}
