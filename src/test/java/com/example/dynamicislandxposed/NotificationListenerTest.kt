/*
 * Exercises IslandNotificationListener and IslandOverlayService together without hooks: each test
 * posts StatusBarNotifications to a live listener service, reads the ACTION_SHOW_ISLAND intents it
 * starts and, where the island itself matters, feeds those intents into real IslandOverlayService
 * instances and inspects the windows added to the shadow window manager. Shared objects
 * (IslandInbox, DockBus, BigCapsulePanelHost's static view, LiveReserve) keep state between tests,
 * so setUp clears them and tearDown destroys every service and empties the reserve. Tests that
 * depend on timing pause the Choreographer and step the main looper in 16 ms slices, so animations
 * advance one frame per step.
 */
package com.example.dynamicislandxposed

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import flyme.view.WindowManagerExt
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
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var ctl: ServiceController<IslandNotificationListener>
    /**
     * A getter, so it reads the controller setUp built for the current test.
     */
    private val listener get() = ctl.get()
    /**
     * Every overlay service a test builds is kept here so tearDown can destroy it.
     */
    private val services = ArrayList<ServiceController<IslandOverlayService>>()
    private var id = 0

    @Before
    fun setUp() {
        IslandInbox.clear()
        DockBus.mediaExpanded = false; DockBus.musicLive = false; DockBus.mediaDocked = false
        // BigCapsulePanelHost keeps its panel view in a static field; nulling it through
        // reflection stops a panel left by the previous test from being reused.
        BigCapsulePanelHost::class.java.getDeclaredField("view").apply { isAccessible = true }.set(null, null)
        ctl = Robolectric.buildService(IslandNotificationListener::class.java).create()
        // Connection is signalled by hand after create(), because what the service accepts depends
        // on it, as the hook-copy test shows.
        listener.onListenerConnected()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        ctl.destroy()
        // Refreshing with no notifications clears any live-capsule reserve the test left, so the
        // next test starts without the shift.
        LiveReserve.INSTANCE.refresh(app, emptyArray())
    }

    private fun prefs() = app.getSharedPreferences(IslandPrefs.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each action gets its own request code from its hash, so PendingIntents with different
     * actions stay distinct, and the action tells a test which content intent was launched.
     */
    private fun pending(action: String) =
        PendingIntent.getActivity(app, action.hashCode(), Intent(action), PendingIntent.FLAG_IMMUTABLE)

    /**
     * Each content intent's action is open. followed by the title, so tapping a message titled
     * Alice launches open.Alice.
     */
    private fun notification(title: String, text: String, build: Notification.Builder.() -> Unit = {}) =
        Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_island)
            .setContentTitle(title).setContentText(text).setContentIntent(pending("open.$title")).apply(build).build()

    /**
     * The uid is 10000 plus the id; callers may pass an existing id to repost over an earlier
     * notification, as the navigation test does.
     */
    private fun sbn(pkg: String, n: Notification, id: Int = ++this.id) =
        StatusBarNotification(pkg, pkg, id, null, 10_000 + id, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())

    private fun post(sbn: StatusBarNotification): StatusBarNotification {
        // The notification joins the shadow's active list before onNotificationPosted, so the
        // listener sees it if it queries its active notifications while handling the post.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        idle()
        return sbn
    }

    /** The system drops it from the active list, then tells the listener. */
    private fun remove(sbn: StatusBarNotification) {
        listener.cancelNotification(sbn.key)
        listener.onNotificationRemoved(sbn)
        idle()
    }

    // the navigation link's bindService shows up among the started services too: skip it
    private fun nextShow(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == IslandOverlayService::class.java.name }

    /** Hands the listener's intent to a real IslandOverlayService, as startService would. */
    private fun deliver(intent: Intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        services += Robolectric.buildService(IslandOverlayService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    private fun windows(): List<View> = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /** Every text the island windows show now. */
    private fun texts(): List<String> = windows().flatMap { walk(it) }.mapNotNull {
        (it as? TextView)?.text?.toString() ?: (it as? ScrollingText)?.currentText()
    }.filter { it.isNotEmpty() }

    private fun walk(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

    /** Another app's live capsule: the island keeps a row of room above it. */
    private fun liveCapsule() = sbn("com.meizu.delivery", notification("骑手已取餐", "预计12:30送达") {
        // The nested capsule bundle with status 1 is the same marker the app's own live
        // notification carries, as the call-and-navigation test checks.
        addExtras(Bundle().apply { putBundle("notification.live.capsule", Bundle().apply { putInt("notification.live.capsuleStatus", 1) }) })
    })

    private fun nm() = app.getSystemService(NotificationManager::class.java)!!

    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Clicks the first view with a click listener, searching the windows in order, depth first.
     */
    private fun tap() = windows().flatMap { walk(it) }.first { it.hasOnClickListeners() }.performClick()

    private fun command(cmd: String) {
        // An explicit intent reaches MediaCommandReceiver directly; idle() lets its onReceive run
        // before the test checks the transport controls.
        app.sendBroadcast(Intent(app, MediaCommandReceiver::class.java).setAction(LiveMediaCapsule.ACTION_MEDIA_CMD)
            .putExtra(LiveMediaCapsule.EXTRA_CMD, cmd))
        idle()
    }

    @Test
    fun aWeChatMessageReachesTheIslandOnce() {
        val s = post(sbn(WECHAT, notification("Alice", "晚上吃饭吗")))
        val show = nextShow()!!
        assertEquals(IslandOverlayService.ACTION_SHOW_ISLAND, show.action)
        assertEquals("Alice", show.getStringExtra(IslandOverlayService.EXTRA_TITLE))
        assertEquals("晚上吃饭吗", show.getStringExtra(IslandOverlayService.EXTRA_TEXT))
        assertEquals(s.key, show.getStringExtra(IslandOverlayService.EXTRA_NOTIF_KEY))
        assertEquals(0, show.getIntExtra(IslandOverlayService.EXTRA_USER, -1))
        // the same message again: nothing more
        post(s)
        assertNull(nextShow())
        deliver(show)
        // Only after delivery to the service does the inbox hold the message, keyed to the source
        // notification.
        assertEquals(s.key, IslandInbox.current()!!.notifKey)
        assertTrue("晚上吃饭吗" in texts())
    }

    @Test
    fun blockedOtherProgressAndBlankNotificationsSendNothing() {
        post(sbn("com.other.app", notification("Bob", "hello")))
        post(sbn(WECHAT, notification("发送文件", "进行中") { setProgress(100, 30, false) }))
        post(sbn(WECHAT, notification(" ", "")))
        prefs().edit().putStringSet(IslandPrefs.KEY_BLOCKED, setOf(WECHAT)).commit()
        post(sbn(WECHAT, notification("Alice", "在吗")))
        // One null covers all four posts (another package, a progress notification, a blank title
        // and text, a blocked package) because nextShow drains every queued start.
        assertNull(nextShow())
    }

    @Test
    fun aVerificationCodeIsCopiedAndTheMessagePinned() {
        post(sbn(WECHAT, notification("服务通知", "您的验证码为 482913，5分钟内有效")))
        val show = nextShow()!!
        // The six-digit code is taken from the text; delivering the intent copies it to the
        // clipboard and pins the message.
        assertEquals("482913", show.getStringExtra(IslandOverlayService.EXTRA_CODE))
        deliver(show)
        assertEquals("482913", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(IslandInbox.current()!!.pinned)
    }

    @Test
    fun aTapOnARestoredMessageOpensTheStillActiveNotification() {
        IslandInbox.add(IslandMessage(WECHAT, "Alice", "在吗", 1L))
        IslandInbox.persist(app)
        IslandInbox.clear()
        shadowOf(listener).addActiveNotification(sbn(WECHAT, notification("Alice", "在吗")))
        // process restart: the inbox comes back without key or PendingIntent
        services += Robolectric.buildService(IslandOverlayService::class.java).create()
        idle()
        // A service created without an intent reloads the persisted inbox, whose entry has an
        // empty notifKey, yet the tap still launches the active notification's content intent.
        assertEquals("", IslandInbox.current()!!.notifKey)
        tap()
        assertEquals("open.Alice", shadowOf(app).nextStartedActivity.action)
        // it opened in a small window; 3 s later the phone's small-window mark is cleared
        assertEquals(WECHAT, WindowManagerExt.marked)
        idle(Duration.ofSeconds(3))
        assertNull(WindowManagerExt.marked)
    }

    @Test
    fun aTapWithClearSourceOnCancelsTheSourceNotification() {
        prefs().edit().putBoolean(IslandPrefs.KEY_CLEAR_NOTIF, true).commit()
        val s = post(sbn(WECHAT, notification("Alice", "在吗")))
        deliver(nextShow()!!)
        tap()
        assertEquals("open.Alice", shadowOf(app).nextStartedActivity.action)
        // With clearing on, the tap both launches the content intent and cancels the source,
        // emptying the active list and the inbox.
        assertEquals(0, listener.activeNotifications.size)
        assertEquals(0, IslandInbox.size)
    }

    @Test
    fun aPlayingSessionPopsTheMusicCapsuleAndTakesCommands() {
        val c = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(c).setPackageName("com.netease.cloudmusic")
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        idle()
        // A paused session with metadata alone does not show the capsule.
        assertFalse("晴天" in texts())
        val playing = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build()
        shadowOf(c).setPlaybackState(playing)
        // The state is set on the shadow, then pushed to registered callbacks; only after that
        // does the title appear.
        shadowOf(c).executeOnPlaybackStateChanged(playing)
        idle()
        assertTrue("晴天" in texts())
        command("toggle")
        // toggle while playing issues pause, and next issues skip-to-next, on the same
        // controller's transport controls.
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(c.transportControls).lastPerformedAction)
        command("next")
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, shadowOf(c.transportControls).lastPerformedAction)
    }

    @Test
    fun callNavAndDownloadRowsComeAndGoWithTheirNotifications() {
        val call = post(sbn("com.android.dialer", notification("张三", "来电") {
            addAction(Notification.Action.Builder(null, "接听", pending("answer")).build())
            addAction(Notification.Action.Builder(null, "挂断", pending("end")).build())
        }))
        val nav = post(sbn(AMAP, notification("300米后右转", "进入中关村大街 剩余15分钟")))
        val download = post(sbn("com.android.browser", notification("正在下载 app.apk", "42%") { setProgress(100, 42, false) }))
        assertTrue(texts().containsAll(listOf("张三", "300米后右转", "app.apk")))
        // The app posts exactly one notification of its own, a live capsule with status 1 whose
        // icon overlay is ic_turn_right for this navigation text; none of the three posts starts
        // an island intent.
        val live = nm().activeNotifications.single().notification
        assertEquals(1, live.extras.getBundle("notification.live.capsule")!!.getInt("notification.live.capsuleStatus"))
        assertEquals(R.drawable.ic_turn_right, (live.extras.getParcelable("notification.live.iconOverlay", Icon::class.java))!!.resId)
        assertNull(nextShow())
        // navigation ends on a later post; the call and the download go away
        post(sbn(AMAP, notification("导航结束", "已到达目的地"), nav.id))
        remove(call)
        remove(download)
        assertEquals(emptyList<String>(), texts())
        assertEquals(0, nm().activeNotifications.size)
    }

    @Test
    fun anotherAppsLiveCapsuleMovesTheIslandAndTheBigCapsuleDownByTheAvoidMargin() {
        IslandInbox.add(IslandMessage(WECHAT, "Alice", "在吗", 1L))
        services += Robolectric.buildService(IslandOverlayService::class.java).create()
        idle()
        val island = windows().single().layoutParams as WindowManager.LayoutParams
        // the big capsule is open too (a download row); frames only when the clock moves, one a time
        ShadowChoreographer.setPaused(true)
        fun frames() = repeat(60) { idle(Duration.ofMillis(16)) }
        post(sbn("com.android.browser", notification("正在下载 app.apk", "42%") { setProgress(100, 42, false) }))
        frames()
        // The big capsule's window is the one whose params are not the island's object.
        val big = windows().map { it.layoutParams as WindowManager.LayoutParams }.single { it !== island }
        val (y0, b0) = island.y to big.y
        val capsule = post(liveCapsule())
        frames()
        // The expected move is 78 dp in pixels, truncated, so 117 px at density 1.5; both windows
        // move by it while the capsule is posted and return to their old y once it is removed.
        val shift = (78 * app.resources.displayMetrics.density).toInt()
        assertEquals(y0 + shift to b0 + shift, island.y to big.y)
        remove(capsule)
        frames()
        assertEquals(y0 to b0, island.y to big.y)
    }


    @Test
    fun theDocksOwnFlowerAndTheFlowerTheBigCapsuleFoldsIntoFollowTheReserve() {
        ShadowChoreographer.setPaused(true)
        fun frames() = repeat(60) { idle(Duration.ofMillis(16)) }
        fun flowerY() = (windows().single { w -> walk(w).any { it is FlowerView } }.layoutParams as WindowManager.LayoutParams).y
        val shift = (78 * app.resources.displayMetrics.density).toInt()
        fun followsTheReserve() {
            val y0 = flowerY()
            val capsule = post(liveCapsule())
            frames()
            assertEquals(y0 + shift, flowerY())
            remove(capsule)
            frames()
            assertEquals(y0, flowerY())
        }
        // a message waits and the island is hidden: the dock draws its own flower
        val service = Robolectric.buildService(IslandOverlayService::class.java).create().also { services += it }
        IslandInbox.add(IslandMessage(WECHAT, "Alice", "在吗", 1L))
        // Hiding the island with a message waiting leaves the flower to the dock's own window, so
        // islandOwnsFlower is false.
        service.withIntent(Intent(app, IslandOverlayService::class.java).setAction(IslandOverlayService.ACTION_HIDE_ISLAND)).startCommand(0, 1)
        assertFalse(DockBus.islandOwnsFlower)
        followsTheReserve()
        // a new message opens the big capsule, which folds into the flower the island window draws
        post(sbn(WECHAT, notification("Bob", "明天见")))
        // The new message's intent goes to the same service as start 2; 300 frames, about 4.8 s,
        // let the big capsule fold into the island's flower.
        service.withIntent(nextShow()!!).startCommand(0, 2)
        repeat(5) { frames() }
        assertTrue(DockBus.islandOwnsFlower)
        followsTheReserve()
    }

    // ── rules the jobs rest on ──

    @Test
    fun chatAboutDownloadsStaysAMessageAndTheCodeComesFromTheText() {
        prefs().edit().putStringSet(IslandPrefs.KEY_PACKAGES, setOf(WECHAT, SMS)).commit()
        post(sbn(WECHAT, notification("Alice", "文件下载好了吗")))
        // With WECHAT and SMS listed, a chat message that mentions downloads is still forwarded as
        // a message with its text intact.
        assertEquals("文件下载好了吗", nextShow()?.getStringExtra(IslandOverlayService.EXTRA_TEXT))
        // an SMS title is the sender's number
        post(sbn(SMS, notification("95588", "您的验证码是 482913")))
        // The code comes from the text, not from the number in the title.
        assertEquals("482913", nextShow()!!.getStringExtra(IslandOverlayService.EXTRA_CODE))
    }

    @Test
    fun aHookCopyIsDroppedOnlyWhileTheListenerIsConnected() {
        val fromHook = Intent(app, IslandOverlayService::class.java).setAction(IslandOverlayService.ACTION_SHOW_ISLAND)
            .putExtra(IslandOverlayService.EXTRA_FROM_HOOK, true).putExtra(IslandOverlayService.EXTRA_PKG, WECHAT)
            .putExtra(IslandOverlayService.EXTRA_TITLE, "Alice").putExtra(IslandOverlayService.EXTRA_TEXT, "在吗")
        // A copy flagged as coming from the hook adds nothing while the listener is connected;
        // after a disconnect the same intent adds one message.
        deliver(fromHook)
        assertEquals(0, IslandInbox.size)
        listener.onListenerDisconnected()
        deliver(fromHook)
        assertEquals(1, IslandInbox.size)
    }

    @Test
    fun aReconnectBringsBackTheRingingCallButNoOldMessage() {
        listener.onListenerDisconnected()
        shadowOf(listener).addActiveNotification(sbn(WECHAT, notification("Alice", "在吗")))
        shadowOf(listener).addActiveNotification(sbn("com.android.dialer", notification("张三", "来电") {
            setCategory(Notification.CATEGORY_CALL)
        }))
        // On reconnect the active CATEGORY_CALL notification comes back as a row, while the older
        // chat message starts no island intent.
        listener.onListenerConnected()
        idle()
        assertTrue("张三" in texts())
        assertNull(nextShow())
    }

    @Test
    fun thePlayerOpensOnDemandAndGoesWithItsSession() {
        // With no session, asking for the player returns false; once a paused session exists it
        // returns true and shows the title.
        assertFalse(IslandNotificationListener.ensureMediaVisible())
        val c = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").build())
        val msm = shadowOf(app.getSystemService(MediaSessionManager::class.java))
        msm.addController(c)
        idle()
        // a paused player opens only on request (flower tap, collapsed tail)
        assertTrue(IslandNotificationListener.ensureMediaVisible())
        assertTrue("晴天" in texts())
        msm.clearControllers()
        idle()
        assertFalse("晴天" in texts())
    }

    @Test
    fun theFlymeLiveCapsuleFollowsItsSourceMessage() {
        prefs().edit().putBoolean(IslandPrefs.KEY_FLYME_LIVE, true).commit()
        val s = post(sbn(WECHAT, notification("Alice", "在吗")))
        // With the live option on, the app mirrors the message as its single own notification with
        // the same text, and removing the source removes it.
        assertEquals("在吗", nm().activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        remove(s)
        assertEquals(0, nm().activeNotifications.size)
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
        const val SMS = "com.android.mms"
        const val AMAP = "com.autonavi.minimap"
    }
}
