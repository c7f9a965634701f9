// Stand-in for Firebase's Unity player activity: shows the Unity player view as its content.
package com.google.firebase

import android.app.Activity
import android.os.Bundle
import com.unity3d.player.UnityPlayer

open class MessagingUnityPlayerActivity : Activity() {
    protected lateinit var mUnityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mUnityPlayer = UnityPlayer(this)
        setContentView(mUnityPlayer)
        mUnityPlayer.requestFocus()
    }
}
