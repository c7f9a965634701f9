/*
 * Asks RecordMgr to upload its database cache when network connectivity returns; disconnects are
 * ignored.
 */
package app.cache

import com.ez.commerce.utils.NetworkUtil

internal class NetworkChangeListener : NetworkUtil.INetworkConnectChangedListener {
    override fun onNetworkChange(connect: Boolean) {
        if (connect) {
            RecordMgr.uploadDbCache("networkConnected")
        }
    }
}
