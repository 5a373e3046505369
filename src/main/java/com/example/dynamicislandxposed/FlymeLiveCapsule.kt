/*
 * Posts and cancels one fixed-ID notification that carries the extras for Flyme's
 * live-notification capsule. post makes sure a high-importance channel exists and picks the
 * capsule text from text, then title, then a fallback. It then nests the capsule styling Bundle
 * inside the live extras and uses a custom card RemoteViews as the content view. Because the ID is
 * constant, each post replaces the previous capsule and cancel removes it. Failures in channel
 * creation or notify are logged and never thrown.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

/** Flyme「新实况通知」原生实现。 */
object FlymeLiveCapsule {
    private const val TAG = "DynamicIsland"
    private const val CHANNEL_ID = "island_live_capsule"
    private const val NOTIFICATION_ID = 4101

    /**
     * Returns early when the channel already exists, so repeated posts create it only once.
     */
    private fun Context.ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "气泡胶囊实况通知", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Flyme 原生实况通知胶囊"
                setShowBadge(false)
            },
        )
    }

    fun post(
        context: Context,
        title: String,
        text: String,
        pkg: String,
        intent: PendingIntent?,
    ): Boolean {
        // Falls back to the given context when applicationContext is null.
        val ctx = context.applicationContext ?: context
        runCatching { ctx.ensureChannel() }.onFailure { Log.d(TAG, "live channel failed: ${it.message}") }

        // For example, blank text with title "Hi" gives "Hi", and blank text and title give "新消息".
        val capsuleText = text.ifBlank { title }.ifBlank { "新消息" }

        val capsuleView = RemoteViews(ctx.packageName, R.layout.live_capsule).apply {
            // Only the view is cut to 18 characters; the capsuleContent extra keeps the full text.
            setTextViewText(R.id.capsule_content, capsuleText.take(18))
        }

        val capsuleExtra = Bundle().apply {
            putInt("notification.live.capsuleStatus", 1)
            putInt("notification.live.capsuleType", 5)
            putString("notification.live.capsuleContent", capsuleText)
            putParcelable("notification.live.capsuleIcon", Icon.createWithResource(ctx, R.drawable.ic_island))
            // The hex literals exceed Int range, so Kotlin types them as Long, and toInt keeps the
            // same ARGB bits as a negative Int.
            putInt("notification.live.capsuleBgColor", 0xFF0A0A0C.toInt())
            putInt("notification.live.capsuleContentColor", 0xFFFFFFFF.toInt())
            putParcelable("notification.live.capsule.content.remote.view", capsuleView)
        }

        // Holds the top-level live flags with the capsule bundle nested inside; addExtras merges
        // the whole set into the notification extras.
        val liveManagerExtra = Bundle().apply {
            putBoolean("is_live", true)
            putInt("notification.live.operation", 0)
            putInt("notification.live.type", 2)
            putBundle("notification.live.capsule", capsuleExtra)
        }

        val cardView = RemoteViews(ctx.packageName, R.layout.live_card).apply {
            setTextViewText(R.id.card_title, title.ifBlank { capsuleText })
            setTextViewText(R.id.card_text, text.ifBlank { capsuleText })
        }

        // With no caller intent, tapping opens MainActivity; FLAG_IMMUTABLE supplies the
        // mutability flag that recent Android versions require.
        val pendingIntent = intent ?: run {
            val launch = Intent(ctx, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val notification = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_island)
            .setContentTitle(title.ifBlank { "气泡胶囊" })
            .setContentText(text.ifBlank { capsuleText })
            .setContentIntent(pendingIntent)
            .setShowWhen(true)
            .setAutoCancel(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addExtras(liveManagerExtra)
            .build()

        // Assigned after build(), so the card layout replaces the content view the builder
        // produced.
        notification.contentView = cardView

        // Returns true only when notify does not throw; pkg appears only in the log line.
        return runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, notification)
            true
        }.onFailure { Log.d(TAG, "live notify failed: ${it.message}") }
            .getOrDefault(false)
            .also { Log.d(TAG, "flyme live capsule posted ok=$it pkg=$pkg") }
    }

    /**
     * Any exception from cancel is swallowed, and the context is used as given rather than its
     * application context.
     */
    fun cancel(context: Context) {
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
