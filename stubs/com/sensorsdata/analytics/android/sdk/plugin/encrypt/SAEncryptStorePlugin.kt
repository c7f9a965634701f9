// Replacement of the Sensors SDK's encrypted store plugin: the replacement SDK keeps its records in memory, so it only holds the context.
package com.sensorsdata.analytics.android.sdk.plugin.encrypt

import android.content.Context

class SAEncryptStorePlugin(val context: Context)
