/*
 * Callback with no payload; listeners re-read the values they need.
 */
package abtest2

/**
 * Told by a provider when its AB config has changed.
 */
interface ConfigListener {
    fun onConfigChanged()
}
