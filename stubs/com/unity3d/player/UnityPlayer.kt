// Stand-in for the Unity engine's player: an empty view for the activity; keeps and logs each message sent to the game.
package com.unity3d.player

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import java.util.Collections

open class UnityPlayer(context: Context) : FrameLayout(context) {
    companion object {
        /** Every message sent to the game, oldest first, as "gameObject.method(message)". */
        @JvmField
        val sentMessages: MutableList<String> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
            // Only recorded and logged; Unity's native call delivers it to the game.
            val line = "$gameObject.$methodName($message)"
            sentMessages.add(line)
            Log.i("UnityPlayer", "UnitySendMessage $line")
        }
    }
}
