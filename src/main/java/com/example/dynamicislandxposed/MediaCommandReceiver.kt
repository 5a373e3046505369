/*
 * Forwards broadcast media commands to an active media session. It reads the command from the
 * extra_cmd string extra and lists the active sessions visible to the notification listener
 * component. It picks the playing session or else the first one, then sends play, pause, previous
 * or next through that session's transport controls. Any failure, such as a SecurityException when
 * notification access is missing, is logged and swallowed.
 */
package com.example.dynamicislandxposed

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.util.Log

class MediaCommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the command extra is ignored.
        val cmd = intent.getStringExtra("extra_cmd") ?: return
        runCatching {
            val component = ComponentName(context, IslandNotificationListener::class.java)
            val msm = context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val controllers = msm.getActiveSessions(component)
            // Prefer the session that is currently playing, otherwise fall back to the first one.
            val playingController = controllers.firstOrNull {
                it.playbackState?.state == PlaybackState.STATE_PLAYING
            }
            val controller = playingController ?: controllers.firstOrNull()
            // Returns silently when no session is active.
            val controls = controller?.transportControls ?: return
            // Unknown commands match no branch and are only logged.
            when (cmd) {
                "toggle" -> {
                    // Toggle pauses only when some session was found playing. With two paused
                    // sessions it calls play on the first one.
                    val playing = playingController != null
                    if (playing) controls.pause() else controls.play()
                }
                "prev" -> controls.skipToPrevious()
                "next" -> controls.skipToNext()
            }
            Log.d("DynamicIsland", "media cmd=$cmd -> ${controller.packageName}")
        }.onFailure { Log.d("DynamicIsland", "media cmd failed: ${it.message}") }
    }
}
