/*
 * Robolectric tests feed hand-built StatusBarNotifications to a real IslandNotificationListener
 * and push player state through a media controller's shadow, then read the views of every window
 * added to the WindowManager to check the music, chat, call, navigation and download capsule rows
 * and what their taps and swipes send back. DockBus, CapsuleCountdown, IslandInbox and
 * BigCapsulePanelHost keep process-wide state, so setUp resets them before each test. The
 * Choreographer is paused, so animations move only when idle() advances the clock in 16 ms frames.
 * Chat messages reach a real IslandOverlayService by capturing the intent the listener started and
 * delivering it by hand.
 */
package com.example.dynamicislandxposed

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaIslandTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var ctl: ServiceController<IslandNotificationListener>
    /**
     * Read through the controller, so it always gives the service created in setUp.
     */
    private val listener get() = ctl.get()
    /**
     * Created only by tests that need the overlay service, and destroyed in tearDown if present.
     */
    private var service: ServiceController<IslandOverlayService>? = null
    /**
     * Created lazily and set active so its token can go into MediaStyle notifications.
     */
    private val session by lazy { MediaSession(app, "player").apply { isActive = true } }
    private val c: MediaController by lazy { session.controller }
    /**
     * Auto-incremented notification id, so each post() is a new notification unless a test passes
     * an id.
     */
    private var id = 0

    @Before
    fun setUp() {
        // Overlay permission is reported as granted for the windows under test.
        ShadowSettings.setCanDrawOverlays(true)
        // frames only when the test moves the clock: the marquee title and the spinning record redraw without end
        ShadowChoreographer.setPaused(true)
        IslandInbox.clear()
        CapsuleCountdown.cancelAll()
        // process-wide state left by earlier tests' services and windows
        CapsuleCountdown.closeVisible = null; CapsuleCountdown.fireRelay = null
        DockBus.remove(); DockBus.mediaDocked = false; DockBus.mediaTap = null; DockBus.musicLive = false
        DockBus.mediaExpanded = false; DockBus.deferEnter = false; DockBus.holdPanelYield = false
        DockBus.islandFlowerShow = null; DockBus.islandOwnsFlower = false; DockBus.onMediaLayoutChanged = null
        // Clears BigCapsulePanelHost's static view field by reflection; the null receiver works
        // because the field is static.
        BigCapsulePanelHost::class.java.getDeclaredField("view").apply { isAccessible = true }.set(null, null)
        ctl = Robolectric.buildService(IslandNotificationListener::class.java).create()
        // Called by hand because the built service is never bound by the system.
        listener.onListenerConnected()
    }

    @After
    fun tearDown() {
        service?.destroy()
        ctl.destroy()
        DockBus.remove()
    }

    // ── 驱动 ──

    /** Moves the clock frame by frame, so animations run to their end. */
    private fun idle(ms: Long = 0) = (0..ms / 16).forEach { _ -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(ms, 16))) }
    private fun dp(v: Int) = v * app.resources.displayMetrics.density

    private fun pending(action: String) =
        PendingIntent.getActivity(app, action.hashCode(), Intent(action), PendingIntent.FLAG_IMMUTABLE)

    private fun notification(title: String, text: String, build: Notification.Builder.() -> Unit = {}) =
        Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_island)
            .setContentTitle(title).setContentText(text).setContentIntent(pending("open.$title")).apply(build).build()

    private fun post(pkg: String, n: Notification, id: Int = ++this.id): StatusBarNotification {
        // The notification is added to the shadow's active list before onNotificationPosted, so
        // the listener also finds it among active notifications.
        val sbn = StatusBarNotification(pkg, pkg, id, null, 10_000, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        idle()
        return sbn
    }

    private fun meta(title: String, artist: String, art: Bitmap? = null) = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .apply { art?.let { putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) } }.build()

    /**
     * Position 0 and normal speed; only the state value matters to these tests.
     */
    private fun state(s: Int) = PlaybackState.Builder().setState(s, 0, 1f).build()

    /** The player starts: its session plays and it posts its MediaStyle notification. */
    private fun play(title: String = "晴天", artist: String = "周杰伦", art: Bitmap? = null) {
        // Robolectric's session does not reach its controller: the controller's shadow carries what the session would.
        shadowOf(c).setPackageName(PLAYER)
        shadowOf(c).setMetadata(meta(title, artist, art))
        shadowOf(c).setPlaybackState(state(PlaybackState.STATE_PLAYING))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        post(PLAYER, notification(title, artist) { setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)) })
        // 500 ms lets the music row's enter animation finish.
        idle(500)
    }

    private fun windows(): List<View> = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    private fun walk(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
    /**
     * Keeps only views whose whole parent chain is VISIBLE, so hidden rows do not count as shown.
     */
    private fun all() = windows().flatMap { walk(it) }.filter { v -> generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE } }
    /**
     * ScrollingText is read through currentText(), since its text is not a TextView's.
     */
    private fun texts() = all().mapNotNull { (it as? TextView)?.text?.toString() ?: (it as? ScrollingText)?.currentText() }
    private fun buttons() = all().filterIsInstance<MediaIconButton>()
    /**
     * Null when there is no flower or more than one.
     */
    private fun flower() = all().filterIsInstance<FlowerView>().singleOrNull()

    /** The capsule row (a child of the big capsule's column) holding [v]. */
    private fun rowOf(v: View) = generateSequence(v) { it.parent as? View }.first { r -> windows().any { it === r.parent?.parent } }
    private fun row(text: String) = rowOf(all().first { (it as? TextView)?.text?.toString() == text || (it as? ScrollingText)?.currentText() == text })
    /**
     * The music row is the row holding the first media button.
     */
    private fun music() = rowOf(buttons()[0])

    /** A finger on [row]: down, moves by (dx, dy), up; (0, 0) is a tap. */
    private fun swipe(row: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // Down, then moves to half and full distance, then up, 16 ms apart, starting at (20, 20)
        // in the row.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEachIndexed { i, (a, f) -> row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, a, 20 + dx * f, 20 + dy * f, 0)) }
        // A full second lets fling and dismiss animations finish.
        idle(1000)
    }

    /** The player pauses, then plays again. */
    private fun pauseAndPlay() {
        shadowOf(c).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        idle()
        shadowOf(c).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING))
        idle(500)
    }

    private fun prefs() = app.getSharedPreferences(IslandPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()

    private val lastCommand get() = shadowOf(c.transportControls).lastPerformedAction

    /** The app's IslandOverlayService runs: its island window draws the flower. */
    private fun islandService() { service = Robolectric.buildService(IslandOverlayService::class.java).create() }

    /** A chat message from WeChat, through the listener to a real IslandOverlayService. */
    private fun message(title: String, text: String) {
        post(WECHAT, notification(title, text))
        // The listener shows a message by starting the overlay service, so its intent is taken
        // from the started-service queue.
        val show = shadowOf(app).nextStartedService!!
        // Delivered to the running service if one exists, otherwise to a newly built one, so a
        // later message stacks in the same capsule.
        service = service?.withIntent(show)?.startCommand(0, 1)
            ?: Robolectric.buildService(IslandOverlayService::class.java, show).create().startCommand(0, 1)
        idle(500)
    }

    // ── 任务 ──

    @Test
    fun musicShowsArtTitleArtistAndButtonsThatDriveTheSessionAndRedrawsOnChanges() {
        // sameAs compares pixels, so the art check holds even if the view holds a copy.
        val art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        play("晴天", "周杰伦", art)
        assertTrue(texts().containsAll(listOf("晴天", "周杰伦")))
        assertTrue(all().any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.sameAs(art) == true })
        // The buttons run previous, play/pause, next, so index 1 is the play/pause toggle in the
        // clicks below.
        assertEquals(listOf(MediaIconButton.PREV, MediaIconButton.PAUSE, MediaIconButton.NEXT), buttons().map { it.kind })
        assertTrue(DockBus.mediaExpanded && DockBus.musicLive)
        buttons()[1].performClick()
        assertEquals(PlaybackState.ACTION_PAUSE, lastCommand)
        buttons()[2].performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, lastCommand)
        buttons()[0].performClick()
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, lastCommand)
        // the session moves on to the next track, then pauses
        shadowOf(c).executeOnMetadataChanged(meta("七里香", "周杰伦"))
        shadowOf(c).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        idle()
        assertTrue("七里香" in texts() && "晴天" !in texts())
        // Once paused, the middle button turns into PLAY and the music is no longer live.
        assertEquals(MediaIconButton.PLAY, buttons()[1].kind)
        assertFalse(DockBus.musicLive)
        buttons()[1].performClick()
        assertEquals(PlaybackState.ACTION_PLAY, lastCommand)
    }

    @Test
    fun musicFoldsIntoTheSpinningFlowerComesBackOnTapFoldsOnSwipeUpAndPausesOnASidewaysSwipe() {
        islandService()
        play()
        // After 3.5 s of playing the music row folds into the flower on the dock.
        idle(3500)
        assertTrue(buttons().isEmpty() && DockBus.mediaDocked && DockBus.islandOwnsFlower)
        val record = flower()!!
        assertTrue(ReflectionHelpers.getField<Boolean>(record, "mediaActive"))
        idle(500)
        // 500 ms later the record has turned away from zero.
        assertTrue(ReflectionHelpers.getField<Float>(record, "discAngle") != 0f)
        // with unread messages the drawn vinyl carries the number once
        record.setBadge(2)
        // ModuleTest's CountingCanvas records drawn text: badge 2 is drawn exactly once.
        assertEquals(listOf("2"), ModuleTest.CountingCanvas().also { record.draw(it) }.texts)
        record.setBadge(0)
        (record.parent as View).performClick()
        idle(500)
        assertEquals(3, buttons().size)
        assertNull(flower())
        // An upward swipe of 100dp folds the row back into the flower.
        swipe(music(), 0f, -dp(100))
        assertTrue(buttons().isEmpty())
        assertTrue(flower() != null)
        (flower()!!.parent as View).performClick()
        idle(500)
        // A 200dp sideways swipe pauses the player and removes both row and flower.
        swipe(music(), dp(200), 0f)
        assertEquals(PlaybackState.ACTION_PAUSE, lastCommand)
        assertTrue(buttons().isEmpty() && flower() == null && !DockBus.musicLive)
        assertFalse(BigCapsulePanelHost.peek()!!.hasWindow())
        // the next track plays and folds; the player quits: the flower goes with the music
        shadowOf(c).executeOnMetadataChanged(meta("七里香", "周杰伦"))
        // A new track followed by pause and play brings the music back, and it folds again after
        // 3.5 s.
        pauseAndPlay()
        idle(3500)
        assertTrue(DockBus.islandOwnsFlower)
        shadowOf(c).executeOnSessionDestroyed()
        idle()
        assertNull(flower())
    }

    @Test
    fun aChatMessageOpensTheBigCapsuleAloneOrStacksUnderTheMusicAndGoesOnTapOrSwipe() {
        message("Alice", "在吗")
        assertTrue(texts().containsAll(listOf("Alice", "在吗")))
        assertTrue(buttons().isEmpty())
        swipe(row("在吗"), dp(200), 0f)
        assertFalse("在吗" in texts())
        play()
        message("Bob", "晚上吃饭吗")
        val rows = (music().parent as ViewGroup)
        // The message row is stacked below the music row in the same column.
        assertEquals(listOf(music(), row("晚上吃饭吗")), (0 until rows.childCount).map { rows.getChildAt(it) })
        swipe(row("晚上吃饭吗"), 0f, 0f)
        // A tap fires the message's content intent and removes its row.
        assertEquals("open.Bob", shadowOf(app).nextStartedActivity.action)
        assertFalse("晚上吃饭吗" in texts())
        message("Carol", "到了")
        // A swipe up removes the message while the music row stays.
        swipe(row("到了"), 0f, -dp(100))
        assertFalse("到了" in texts())
        assertTrue("晴天" in texts())
    }

    @Test
    fun anIncomingCallShowsAnswerHangUpAndSpeakerAndASidewaysSwipeHangsUp() {
        // The call notification carries an answer action and a hang-up action.
        post("com.android.dialer", notification("张三", "来电") {
            addAction(Notification.Action.Builder(null, "接听", pending("answer")).build())
            addAction(Notification.Action.Builder(null, "挂断", pending("end")).build())
        })
        // Icons keyed by the drawable resource they were created from.
        val icons = all().filterIsInstance<ImageView>().filter { it.drawable != null }.associateBy { shadowOf(it.drawable).createdFromResId }
        assertTrue("张三" in texts())
        icons.getValue(R.drawable.ic_call_answer).performClick()
        assertEquals("answer", shadowOf(app).nextStartedActivity.action)
        // no speaker button on the notification: SystemUI switches the audio route
        icons.getValue(R.drawable.ic_call_speaker).performClick()
        val speaker = shadowOf(app).broadcastIntents.last()
        assertEquals(IslandBridge.ACTION_CALL_SPEAKER, speaker.action)
        assertTrue(speaker.getBooleanExtra(IslandBridge.EXTRA_SPEAKER_ON, false))
        // A hang-up icon is shown as well.
        assertTrue(R.drawable.ic_call_end in icons)
        // A sideways swipe fires the hang-up action and removes the row.
        swipe(row("张三"), -dp(200), 0f)
        assertEquals("end", shadowOf(app).nextStartedActivity.action)
        assertFalse("张三" in texts())
    }

    @Test
    fun navigationAndDownloadRowsShowProgressSwipeSidewaysCancelsSwipeUpHidesForThatDownload() {
        // The navigation text is reformatted into an arrival line and a distance line.
        post(AMAP, notification("正在导航", "距目的地 3.2公里 预计8:05到达 剩余15分钟") { setProgress(120, 37, false) })
        assertTrue(texts().containsAll(listOf("预计 08:05 到达", "距目的地 3.2 km · 15 分钟")))
        val download = notification("正在下载 app.apk", "42% 21/50MB 2.5MB/s") {
            setProgress(100, 42, false)
            addAction(Notification.Action.Builder(null, "取消", pending("cancel")).build())
        }
        val d = post(BROWSER, download)
        // Download text is parsed into the file name and a formatted progress line.
        assertTrue(texts().containsAll(listOf("app.apk", "正在下载 42% · 21.0MB/50.0MB · 2.5MB/s")))
        // the progress bars: the fill is scaled to the percent from its left edge
        val fills = all().filter { it.scaleX == 0.3f || it.scaleX == 0.42f }
        assertTrue(fills.map { it.scaleX }.containsAll(listOf(0.3f, 0.42f)))
        assertTrue(fills.all { it.isPivotSet && it.pivotX == 0f })
        swipe(row("预计 08:05 到达"), dp(200), 0f)
        assertFalse("预计 08:05 到达" in texts())
        swipe(row("app.apk"), dp(200), 0f)
        // A sideways swipe on the download fires its cancel action.
        assertEquals("cancel", shadowOf(app).nextStartedActivity.action)
        assertFalse("app.apk" in texts())
        // the same download goes on: the row is back; after a swipe up it stays away until that download ends
        post(BROWSER, download, d.id)
        swipe(row("app.apk"), 0f, -dp(100))
        post(BROWSER, notification("正在下载 app.apk", "60%") { setProgress(100, 60, false) }, d.id)
        // After a swipe up, updates under that id stay hidden.
        assertFalse("app.apk" in texts())
        // The finished notification ends that download, so a new download's row shows again.
        post(BROWSER, notification("下载完成", "app.apk"), d.id)
        post(BROWSER, notification("正在下载 b.apk", "10%") { setProgress(100, 10, false) })
        assertTrue("b.apk" in texts())
    }

    // ── 规则 ──

    @Test
    fun onlyPlayerNotificationsCountAsMediaAndTheyNeverBecomeMessages() {
        val media = notification("晴天", "周杰伦") { setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)) }
        assertTrue(MediaIslandView.isMedia(media))
        // A MediaStyle without a session still counts as media, and so does the transport
        // category.
        assertTrue(MediaIslandView.isMedia(notification("晴天", "周杰伦") { setStyle(Notification.MediaStyle()) }))
        assertTrue(MediaIslandView.isMedia(notification("晴天", "周杰伦") { setCategory(Notification.CATEGORY_TRANSPORT) }))
        assertFalse(MediaIslandView.isMedia(notification("Alice", "在吗") { setStyle(Notification.BigTextStyle()) }))
        // A notification with null extras is not media.
        assertFalse(MediaIslandView.isMedia(Notification().apply { extras = null }))
        // a voice message playing in WeChat is no chat message
        post(WECHAT, media)
        // No service start means no chat capsule was shown for the media post.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun musicPopsOnlyWhenAllowedAndFreshlyStartedAndAFoldHoldsUntilThePlayerQuits() {
        // Auto-pop is off when playback starts, so no music row opens.
        prefs().putBoolean(IslandPrefs.KEY_MEDIA_AUTO_POP, false).commit()
        play()
        assertTrue(buttons().isEmpty())
        prefs().putBoolean(IslandPrefs.KEY_MEDIA_AUTO_POP, true).commit()
        shadowOf(c).executeOnMetadataChanged(meta("七里香", "周杰伦"))
        idle()
        // A track change alone does not pop the row, even with auto-pop turned back on.
        assertTrue(buttons().isEmpty())
        pauseAndPlay()
        // Pausing and then playing again pops the row.
        assertEquals(3, buttons().size)
        swipe(music(), 0f, -dp(100))
        pauseAndPlay()
        // After a fold, pausing and playing again keeps it folded.
        assertTrue(buttons().isEmpty())
        // the player quits; later music starts again
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
        // Controllers are cleared before the session ends, so the player counts as gone.
        shadowOf(c).executeOnSessionDestroyed()
        idle()
        assertNull(flower())
        play()
        // Music that starts after the player quit pops again.
        assertEquals(3, buttons().size)
    }

    @Test
    fun withSwipeToPauseOffASidewaysSwipeDismissesThatTrackOnly() {
        prefs().putBoolean(IslandPrefs.KEY_MEDIA_SWIPE, false).commit()
        play()
        swipe(music(), 0f, -dp(100))
        // With swipe-to-pause off, a swipe up does not fold the row.
        assertEquals(3, buttons().size)
        swipe(music(), dp(200), 0f)
        assertTrue(buttons().isEmpty())
        // The sideways swipe hides the track without sending any command.
        assertEquals(0L, lastCommand)
        pauseAndPlay()
        assertTrue(buttons().isEmpty())
        shadowOf(c).executeOnMetadataChanged(meta("七里香", "周杰伦"))
        pauseAndPlay()
        // Only a new track brings the row back.
        assertEquals(3, buttons().size)
    }

    /**
     * Package names used as the player, chat, navigation and browser sources.
     */
    private companion object {
        const val PLAYER = "com.netease.cloudmusic"
        const val WECHAT = "com.tencent.mm"
        const val AMAP = "com.autonavi.minimap"
        const val BROWSER = "com.android.browser"
    }
}
