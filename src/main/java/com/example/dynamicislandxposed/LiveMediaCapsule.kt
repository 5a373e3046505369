/*
 * Mirrors a MediaController's current track into one ongoing notification whose extras carry
 * notification.live.* capsule fields, with prev, toggle and next actions broadcast to
 * MediaCommandReceiver. sync reads the title, artist and play state. It clears the notification
 * when there is no controller or no title. Otherwise it posts only when the combined key has
 * changed or nothing is currently posted. post builds the RemoteViews, the live Bundle and the
 * Notification, then records whether notify succeeded, while clear cancels by NOTIFICATION_ID.
 * lastKey and posted are object-wide state shared by sync, clear and post.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

/**
 * Flyme 实况通知小药丸：当前播放歌曲 + 上一首 / 播放暂停 / 下一首。
 *
 * <p>走系统通知附加的 {@code notification.live.*} 实况通知字段。
 * 播控按钮通过广播交由 {@link MediaCommandReceiver} 下发。</p>
 */
object LiveMediaCapsule {
    /**
     * The channel is created on first post by ensureChannel, and an existing channel is left as it
     * is.
     */
    private const val CHANNEL_ID = "island_media_live"
    /**
     * A fixed ID makes each post replace the previous notification and lets clear cancel it.
     */
    private const val NOTIFICATION_ID = 4102
    private const val TAG = "DynamicIsland"

    /**
     * These are set on every intent built by action, so the receiving side must use the same
     * strings.
     */
    const val ACTION_MEDIA_CMD = "com.example.dynamicislandxposed.MEDIA_CMD"
    const val EXTRA_CMD = "extra_cmd"

    /**
     * Dedup key of the last synced track, reset to empty by clear.
     */
    private var lastKey: String = ""
    /**
     * Set from the outcome of each notify and reset to false by clear.
     */
    private var posted: Boolean = false

    /** 传 null 则清除小药丸。 */
    fun sync(context: Context, controller: MediaController?) {
        // Falls back to the given context when applicationContext is null.
        val app = context.applicationContext ?: context
        if (controller == null) {
            clear(app)
            return
        }
        val meta = runCatching { controller.metadata }.getOrNull()
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        // Artist falls back to album when the artist key is missing, and to empty when both are
        // missing.
        val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty()
        if (title.isBlank()) {
            clear(app)
            return
        }
        // Any state other than STATE_PLAYING counts as paused, including a null playback state.
        val playing = controller.playbackState?.state == PlaybackState.STATE_PLAYING
        val pkg = controller.packageName
        // For example "Song|Band|true|com.x": pausing changes it to false, which forces a repost
        // so the toggle label updates.
        val key = "$title|$artist|$playing|$pkg"
        if (key == lastKey && posted) return
        lastKey = key
        // Prefers album art, then generic art; null leaves the ic_island icon and no large icon.
        val art = runCatching {
            meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
        }.getOrNull()
        post(app, pkg, title, artist, art, playing)
    }

    fun clear(context: Context) {
        // With nothing to cancel, only the key is reset so the next sync posts again.
        if (!posted) {
            lastKey = ""
            return
        }
        posted = false
        lastKey = ""
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIFICATION_ID)
        }
    }

    private fun post(
        context: Context,
        pkg: String,
        title: String,
        artist: String,
        art: Bitmap?,
        playing: Boolean,
    ) {
        // A channel error is ignored here, and notify below reports any resulting failure.
        runCatching { ensureChannel(context) }
        val summary = if (artist.isNotBlank()) "$title · $artist" else title
        // Only the layout text is cut to 18 characters, while capsuleContent receives the full
        // summary; a 25-character summary therefore shows its first 18 in the RemoteViews.
        val capsuleContent = summary.take(18)

        // 胶囊内容视图。
        val contentViews = RemoteViews(context.packageName, R.layout.live_capsule).apply {
            setTextViewText(R.id.capsule_content, capsuleContent)
        }
        val iconForLive = art?.let { Icon.createWithBitmap(it) }
            ?: Icon.createWithResource(context, R.drawable.ic_island)

        // The nested capsule Bundle is stored under notification.live.capsule, next to the
        // top-level live flags.
        val live = Bundle().apply {
            putBoolean("is_live", true)
            putInt("notification.live.operation", 0)
            putInt("notification.live.type", 2)
            val capsule = Bundle()
            capsule.putInt("notification.live.capsuleStatus", 1)
            capsule.putInt("notification.live.capsuleType", 5)
            capsule.putString("notification.live.capsuleContent", summary)
            capsule.putParcelable("notification.live.capsuleIcon", iconForLive)
            capsule.putInt("notification.live.capsuleBgColor", 0xFF0A0A0C.toInt())
            capsule.putInt("notification.live.capsuleContentColor", 0xFFFFFFFF.toInt())
            capsule.putParcelable("notification.live.capsule.content.remote.view", contentViews)
            putBundle("notification.live.capsule", capsule)
        }

        // 基础通知；三个 action 对应上一首 / 播放暂停 / 下一首。
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_island)
            .setContentTitle(title)
            .setContentText(if (artist.isNotBlank()) artist else title)
            .setContentIntent(contentPending(context, pkg))
            .setShowWhen(false)
            .setAutoCancel(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .addExtras(live)
        // A setLargeIcon failure is ignored, and the notification is still posted.
        if (art != null) runCatching { builder.setLargeIcon(art) }

        builder.addAction(action(context, "上一首", "prev"))
        // The middle label follows the playing flag, while its command is always toggle.
        builder.addAction(action(context, if (playing) "暂停" else "播放", "toggle"))
        builder.addAction(action(context, "下一首", "next"))

        val result = runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, builder.build())
        }
        result.exceptionOrNull()?.let { Log.d(TAG, "live media post failed: ${it.message}") }
        // Because posted follows the notify result, a failed post is retried by the next sync even
        // when the key has not changed.
        posted = result.isSuccess
        Log.d(TAG, "live media capsule ok=$posted pkg=$pkg title=${title}")
    }

    private fun action(context: Context, label: String, cmd: String): Notification.Action {
        val intent = Intent(context, MediaCommandReceiver::class.java)
            .setAction(ACTION_MEDIA_CMD)
            .putExtra(EXTRA_CMD, cmd)
        // The three intents differ only in their extras, which PendingIntent matching ignores, so
        // the distinct cmd.hashCode() request codes keep them as separate PendingIntents.
        val pi = PendingIntent.getBroadcast(
            context,
            cmd.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_island),
            label,
            pi,
        ).build()
    }

    private fun contentPending(context: Context, pkg: String): PendingIntent {
        // Opens the media app's launch activity, or MainActivity when the package has none or the
        // lookup throws.
        val launch = runCatching {
            context.packageManager.getLaunchIntentForPackage(pkg)
        }.getOrNull()?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With a constant request code, each post updates the same PendingIntent to the current
        // package's intent.
        return PendingIntent.getActivity(
            context,
            7,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, "音乐实况通知", NotificationManager.IMPORTANCE_LOW)
        ch.description = "把正在播放的歌交给 Flyme 实况通知画成胶囊"
        ch.setShowBadge(false)
        // Low importance and a null sound keep track changes from making noise.
        ch.setSound(null, null)
        nm.createNotificationChannel(ch)
    }
}
