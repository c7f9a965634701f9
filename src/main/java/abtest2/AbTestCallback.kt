/*
 * A no-argument signal; the receiver reads the value itself.
 */
package abtest2

import androidx.annotation.Keep

/**
 * Called by the bridge when an AB fetch for Unity has finished; the value is read from the cache.
 */
@Keep
interface AbTestCallback {
    fun onResult()
}
