// Stand-in for Firebase Analytics (not served): keeps and logs each event and user property; the app-instance id is made once per install.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("firebase_analytics_stand_in", Context.MODE_PRIVATE)

    val loggedEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    val userProperties = ConcurrentHashMap<String, String>()

    /**
     * Gives the id as a String at once, unlike Firebase's getAppInstanceId(), which returns a
     * Task.
     */
    val appInstanceId: String
        get() = synchronized(this) {
            prefs.getString("app_instance_id", null)
                ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("app_instance_id", it).apply() }
        }

    /**
     * Events are kept and logged but never sent, unlike Firebase, which uploads them.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent $name $params")
        loggedEvents.add(name to params)
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
        if (value == null) userProperties.remove(name) else userProperties[name] = value
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance ?: synchronized(this) {
            instance ?: FirebaseAnalytics(context.applicationContext).also { instance = it }
        }
    }
}
