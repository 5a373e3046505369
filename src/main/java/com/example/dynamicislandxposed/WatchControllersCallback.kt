/*
 * Watches one media controller and asks the listener to re-read its sessions only when the title
 * and artist pair or the playback state changes. The last values seen are kept in Ref holders
 * passed in by the creator.
 */
package com.example.dynamicislandxposed

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import kotlin.jvm.internal.Ref

/**
 * Refreshes the listener from the media sessions whenever the track or the
 * playback state actually changes.
 */
class WatchControllersCallback(
    private val lastState: Ref.ObjectRef<Any?>,
    private val listener: IslandNotificationListener,
    private val lastTrackKey: Ref.ObjectRef<Any?>,
) : MediaController.Callback() {

    override fun onMetadataChanged(meta: android.media.MediaMetadata?) {
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: ""
        val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: ""
        // Title and artist joined by a bar form the comparison key. Null metadata gives the same
        // key as empty fields.
        val key = "$title|$artist"
        if (key == lastTrackKey.element) return
        lastTrackKey.element = key
        // The refresh is posted, not run inline, so it runs on the handler's thread after this
        // callback returns.
        listener.pollHandler.post { listener.refreshFromSessions() }
    }

    override fun onPlaybackStateChanged(state: PlaybackState?) {
        // A null state counts as STATE_NONE, so it compares like any other state.
        val s = state?.state ?: PlaybackState.STATE_NONE
        // This is null before the first event, so the first event always refreshes. PLAYING
        // followed by PLAYING again posts only once.
        val prev = lastState.element as Int?
        if (prev != null && s == prev) return
        lastState.element = s
        listener.pollHandler.post { listener.refreshFromSessions() }
    }

}
