// Stand-in for the Sensors AB test SDK's result callback (the SDK is not served).
package com.sensorsdata.abtest

interface OnABTestReceivedData<T> {
    fun onResult(value: T)
}
