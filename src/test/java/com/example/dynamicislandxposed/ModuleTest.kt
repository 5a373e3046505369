/*
 * Loads IslandXposedEntry as SystemUI or system_server would and checks the module's effects
 * through Robolectric shadows: services started, broadcasts sent, receivers registered and windows
 * added, plus state read back from IslandSystemUiHost, StatusBarIsland, IslandInbox and DockBus.
 * That state lives on shared objects that outlast one test, so newProcess unhooks everything and
 * resets them before each test, and endProcess tears the host down after. A test loads its
 * packages, drives host methods through call() or sends bridge messages through IslandBridge, then
 * drains the main looper with idle() before asserting, because receivers, windows and animations
 * only advance as posted looper work.
 */
package com.example.dynamicislandxposed

import android.app.BroadcastOptions
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.android.systemui.DisplayCutoutBaseView
import com.android.systemui.statusbar.NotificationListener
import com.android.systemui.statusbar.phone.PhoneStatusBarView
import com.android.systemui.statusbar.policy.Clock
import com.meizu.notification.NotificationManagerService
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** A context of another installed app: it holds none of the permissions the bridge asks of its senders. */
internal fun otherAppContext(): android.content.Context {
    val app = RuntimeEnvironment.getApplication()
    // createPackageContext fails unless the package manager knows the package, so a bare
    // PackageInfo carrying only the name is installed first; the context returned then belongs to
    // that package.
    shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.other.app" })
    return app.createPackageContext("com.other.app", 0)
}

/** The module as the framework runs it: IslandXposedEntry loaded into SystemUI / system_server, host methods called through their hooks. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val snap = IslandPrefs.Snapshot(8, 0, 92)
    /**
     * JUnit builds a new instance for each test, so notification ids restart at 1 and rise by one
     * per post.
     */
    private var id = 0

    @Before
    fun newProcess() {
        // Clears what an earlier test's load can leave behind: its hooks, the host with its
        // received config and badge, queued inbox messages, running capsule countdowns and the
        // dock flags; otherwise a test could see the previous test's window or messages.
        XposedModule.unhookAll(); IslandSystemUiHost.destroy()
        IslandInbox.clear(); CapsuleCountdown.cancelAll()
        DockBus.mediaDocked = false; DockBus.setMediaExpanded(false)
        IslandSystemUiHost.configReceived = false; IslandSystemUiHost.lastBadge = 0
    }

    @After
    fun endProcess() { IslandSystemUiHost.destroy(); DockBus.remove() }

    private fun load(vararg packages: String) {
        val entry = IslandXposedEntry()
        entry.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {})
        for (name in packages) entry.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = name
            override fun getDefaultClassLoader() = ModuleTest::class.java.classLoader!!
        })
        // Draining first lets anything the load posted run, and clearing afterwards drops the
        // broadcasts sent during loading, so sent() reports only what the test itself causes.
        idle()
        shadowOf(app).clearBroadcastIntents()
    }

    private fun call(target: Any, method: String, vararg args: Any?) =
        XposedModule.call(target.javaClass.declaredMethods.single { it.name == method }, target, *args)

    /**
     * idleFor runs every task due within the given milliseconds on the shadow clock; the default 0
     * runs only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Matches the full action, with the app's package prefix, against every broadcast since the
     * last clear, so a count or last() covers the whole test after load().
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == "com.example.dynamicislandxposed.$action" }
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun note(title: String, text: String, more: Notification.Builder.() -> Unit = {}) =
        Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text).apply(more).build()

    /**
     * Each post gets a fresh id from the counter, uid 10100 and post time 0, with a null ranking
     * map; idle() then lets the module's forwarding run before the caller checks.
     */
    private fun post(pkg: String, n: Notification) {
        call(NotificationListener(), "onNotificationPosted",
            StatusBarNotification(pkg, pkg, ++id, null, 10100, 0, n, Process.myUserHandle(), null, 0L), null)
        idle()
    }

    /**
     * Each call removes the next started service from the queue, so repeated calls walk the starts
     * in order and a null afterwards shows nothing else was started.
     */
    private fun nextIsland(): Intent? = shadowOf(app).nextStartedService

    private fun assertIsland(i: Intent?, title: String, text: String, pkg: String) {
        assertEquals(IslandOverlayService::class.java.name, i!!.component!!.className)
        assertEquals("com.example.dynamicislandxposed.SHOW_ISLAND_FALLBACK", i.action)
        assertEquals(listOf(title, text, pkg), listOf("extra_title", "extra_text", "extra_pkg").map { i.getStringExtra(it) })
    }

    private fun statusBar() = PhoneStatusBarView(app, null).also { call(it, "onFinishInflate"); idle() }

    @Test
    fun systemUiForwardsATakenOverAppsMessageAndFollowsThePackageLists() {
        load("com.android.systemui")
        post("com.tencent.mm", note("Alice", "hi"))
        assertIsland(nextIsland(), "Alice", "hi", "com.tencent.mm")
        post("com.tencent.mobileqq", note("Bob", "yo"))
        post("com.tencent.mm", note("Song", "Artist") { setStyle(Notification.MediaStyle()) })
        post("com.tencent.mm", note("文件", "传输") { setProgress(100, 40, false) })
        // One null covers all three posts above, since the first start was already taken and
        // nothing else was queued.
        assertNull(nextIsland())
        // After the lists are replaced, a com.tencent.mm post starts nothing while a
        // com.tencent.mobileqq post is forwarded, so the host follows the lists it received, with
        // com.tencent.mm, which is in both sets, no longer forwarded.
        IslandBridge.updatePackages(app, setOf("com.tencent.mobileqq", "com.tencent.mm"), true, setOf("com.tencent.mm"))
        idle()
        post("com.tencent.mm", note("Alice", "again"))
        post("com.tencent.mobileqq", note("Bob", "yo"))
        assertIsland(nextIsland(), "Bob", "yo", "com.tencent.mobileqq")
        assertNull(nextIsland())
    }

    @Test
    fun systemServerNotificationServiceForwardsTheSameWay() {
        load("android")
        val nms = NotificationManagerService()
        // The system_server hook sees the same kinds of payload as the SystemUI test: the plain
        // message is forwarded as the fallback island, the progress one is not.
        call(nms, "enqueueNotificationInternal", "com.tencent.mm", "com.tencent.mm", 10100, 1, null, 1, note("Alice", "hi"), 0)
        idle()
        assertIsland(nextIsland(), "Alice", "hi", "com.tencent.mm")
        call(nms, "enqueueNotificationInternal", "com.tencent.mm", "com.tencent.mm", 10100, 1, null, 2,
            note("文件", "传输") { setProgress(100, 40, false) }, 0)
        idle()
        assertNull(nextIsland())
    }

    /**
     * Draws nothing: it counts drawCircle calls and records drawText strings, so a test can see
     * what a hooked draw method tried to paint.
     */
    class CountingCanvas : Canvas() {
        var circles = 0
        val texts = ArrayList<String>()
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles++ }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
    }

    @Test
    fun configAndHostModeBroadcastsSetTheLayoutAndTheCutout() {
        load("com.android.systemui")
        val canvas = CountingCanvas()
        val cutout = DisplayCutoutBaseView(app)
        call(cutout, "drawCutouts", canvas)
        assertEquals(0, canvas.circles) // hidden until HOST_MODE says otherwise
        // another installed app lacks the app's signature permission: SystemUI ignores it
        IslandBridge.hostMode(otherAppContext(), true, false)
        idle()
        call(cutout, "drawCutouts", canvas)
        // The same canvas is reused, so circles is a running total: 0, 0, then 1 means only the
        // draw after the app's own host-mode message painted a circle.
        assertEquals(0, canvas.circles)
        IslandBridge.hostMode(app, true, false)
        idle()
        call(cutout, "drawCutouts", canvas)
        assertEquals(1, canvas.circles)
        // flowerDiag reflects the synced dock values: with dockXDp 3, dockYDp 4 and dockDp 40 it
        // starts with the prefix shown, the x,y pair followed by the size in dp.
        IslandBridge.updateConfig(app, IslandPrefs.Snapshot(20, 0, 80, dockDp = 40, dockXDp = 3, dockYDp = 4))
        idle()
        assertTrue(IslandSystemUiHost.flowerDiag(), IslandSystemUiHost.flowerDiag().startsWith("配置=已同步 3,4 40dp"))
    }

    @Test
    fun statusBarGetsTheIslandAndTheFlowerAndTheClockOpensThePanel() {
        load("com.android.systemui")
        val bar = statusBar()
        assertTrue(StatusBarIsland.isAttachedTo(bar))
        assertEquals(9999, sent("HOST_ACK").last().getIntExtra("extra_window_type", 0))
        // A flower with badge 3 makes StatusBarIsland show it, puts the count into styleDiag, and
        // is echoed back in a HOST_FLOWER_STATE broadcast with the flag set.
        IslandBridge.hostFlower(app, 3)
        idle()
        assertTrue(StatusBarIsland.flowerVisible)
        assertTrue(StatusBarIsland.styleDiag(), StatusBarIsland.styleDiag().contains("角标=3"))
        assertTrue(sent("HOST_FLOWER_STATE").last().getBooleanExtra("extra_host_flower", false))
        val clock = Clock(app, null)
        call(clock, "onAttachedToWindow")
        // The Clock goes through its attach hook before the click, and the click results in
        // exactly one OPEN_PANEL broadcast.
        clock.performClick()
        assertEquals(1, sent("OPEN_PANEL").size)
    }

    @Test
    fun showToHostIsDrawnInSystemUisOwnWindowOnlyInHostMode() {
        load("com.android.systemui")
        IslandBridge.showToHost(app, "Alice", "hi", "com.tencent.mm", null, false, snap)
        idle()
        // Without a prior HOST_MODE message, showToHost creates no island window and sends no
        // HOST_ACK.
        assertNull(IslandSystemUiHost.islandRootView())
        assertTrue(sent("HOST_ACK").isEmpty())
        IslandBridge.hostMode(app, true, true)
        IslandBridge.showToHost(app, "Alice", "hi", "com.tencent.mm", null, false, snap)
        idle()
        // 2038 is WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY.
        assertEquals(2038, IslandSystemUiHost.windowType())
        assertTrue(texts(IslandSystemUiHost.islandRootView()).containsAll(listOf("Alice", "hi")))
        assertTrue(sent("HOST_ACK").last().getIntExtra("extra_host_windows", 0) > 0)
        // the message goes to SystemUI alone, not to any app listening for the action
        assertEquals("com.android.systemui", sent("SHOW_TO_HOST").last().`package`)
    }

    /** SystemUI's window manager refusing every window type the host tries. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    class NoWindows : ShadowWindowManagerImpl() {
        @Implementation
        override fun addView(view: View, params: ViewGroup.LayoutParams) = throw WindowManager.BadTokenException("no window")
    }

    @Test
    @Config(shadows = [NoWindows::class])
    fun withoutAHostWindowTheStatusBarIslandShowsTheMessageAndASwipeClearsIt() {
        load("com.android.systemui")
        val bar = statusBar()
        IslandBridge.hostMode(app, true, true)
        IslandBridge.showToHost(app, "Alice", "hi", "com.tencent.mm", null, false, snap)
        idle()
        assertNull(IslandSystemUiHost.islandRootView())
        val capsule = (bar.getChildAt(0) as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, capsule.visibility)
        assertTrue(texts(capsule).containsAll(listOf("Alice", "hi")))
        assertEquals(1, IslandInbox.size)
        // A horizontal swipe: down at x 10, then move and up at x 400, a 390 px drag at constant
        // y; idle(2000) lets the dismissal run before the capsule, inbox and flower are checked.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            capsule.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        idle(2000)
        assertEquals(View.GONE, capsule.visibility)
        assertEquals(0, IslandInbox.size)
        assertFalse(StatusBarIsland.flowerVisible)
    }

    @Test
    fun pingIsAnsweredWithTheDiagnosticsAndAForcedOneAddsTheStackProbe() {
        load("com.android.systemui")
        IslandBridge.pingHost(app)
        idle()
        val diag = sent("PONG_HOST").single().getStringExtra("extra_host_diag")!!
        assertTrue(diag, diag.startsWith("监听钩子=1｜状态栏类=1｜接收器=已注册"))
        // An ordinary ping is answered with exactly one PONG_HOST and no STACK_PROBE; passing true
        // adds exactly one probe carrying a non-blank stack text.
        assertTrue(sent("STACK_PROBE").isEmpty())
        IslandBridge.pingHost(app, true)
        idle()
        assertFalse(sent("STACK_PROBE").single().getStringExtra("extra_stack_probe").isNullOrBlank())
    }

    @Test
    fun capsuleTimerAndMediaLayoutMoveTheHostIsland() {
        load("com.android.systemui")
        IslandBridge.hostMode(app, true, true)
        IslandBridge.showToHost(app, "Alice", "hi", "com.tencent.mm", null, false, snap)
        idle(500)
        val root = IslandSystemUiHost.islandRootView()!!
        val y = (root.layoutParams as WindowManager.LayoutParams).y
        // Expanding the media layout moves the island window down by Ui.dp(app, 68) once 1000 ms
        // have run; the y is read from the window's layout params each time.
        IslandBridge.mediaLayout(app, true)
        idle(1000)
        assertEquals(y + Ui.dp(app, 68), (root.layoutParams as WindowManager.LayoutParams).y)
        // capsuleTimer with 2 and 3000 leaves the window in place even 8000 ms later, whereas the
        // call with 4 removes it within 1000 ms.
        IslandBridge.capsuleTimer(app, 2, 3000, true)
        idle(8000)
        assertNotNull(IslandSystemUiHost.islandRootView())
        IslandBridge.capsuleTimer(app, 4, 3000, true)
        idle(1000)
        assertNull(IslandSystemUiHost.islandRootView())
    }

    @Test
    fun removeMessageAndHidePreviewActOnTheHost() {
        load("com.android.systemui")
        IslandBridge.hostMode(app, true, true)
        IslandBridge.showToHost(app, "Preview", "text", "com.tencent.mm", null, true, snap)
        idle()
        assertNotNull(IslandSystemUiHost.islandRootView())
        IslandBridge.hidePreview(app)
        idle()
        assertNull(IslandSystemUiHost.islandRootView())
        IslandBridge.showToHost(app, "Alice", "hi", "com.tencent.mm", null, false, snap)
        IslandBridge.showToHost(app, "Bob", "yo", "com.tencent.mm", null, false, snap)
        idle()
        assertEquals(2, IslandInbox.size)
        // removeMessage matches by package and text: removing hi leaves only yo, and removing the
        // last one empties the inbox and, after 1000 ms, takes the window away.
        IslandBridge.removeMessage(app, "com.tencent.mm", "hi")
        idle()
        assertEquals(listOf("yo"), IslandInbox.conversations().flatMap { c -> c.messages.map { it.text } })
        IslandBridge.removeMessage(app, "com.tencent.mm", "yo")
        idle(1000)
        assertEquals(0, IslandInbox.size)
        assertNull(IslandSystemUiHost.islandRootView())
        // a message that comes while the capsule fades out stays up (frames only as the clock moves)
        ShadowChoreographer.setPaused(true)
        IslandBridge.showToHost(app, "Carol", "hey", "com.tencent.mm", null, false, snap)
        idle()
        IslandBridge.removeMessage(app, "com.tencent.mm", "hey")
        // Six 16 ms frames put the fade about 96 ms in when the next message arrives; 60 more
        // frames later the window still exists and shows that message.
        repeat(6) { idle(16) }
        IslandBridge.showToHost(app, "Dan", "ok", "com.tencent.mm", null, false, snap)
        repeat(60) { idle(16) }
        assertTrue(texts(IslandSystemUiHost.islandRootView()).containsAll(listOf("Dan", "ok")))
    }

    @Test
    fun miniJumpNeedsTheAppAsSenderAndCallSpeakerRoutesTheAudio() {
        load("com.android.systemui")
        // the app asks the system (API 34+) to fill in who sent it; Robolectric fills in no sender: the host refuses that
        IslandBridge.miniJump(app, app.packageName, null)
        idle()
        val jump = sent("MINI_JUMP").single()
        // The bridge sends MINI_JUMP with BroadcastOptions asking the system to share the sender's
        // identity.
        assertTrue(BroadcastOptions.fromBundle(shadowOf(app).getBroadcastOptions(jump)!!).isShareIdentityEnabled)
        assertTrue(IslandSystemUiHost.miniDiag(), IslandSystemUiHost.miniDiag().endsWith("已拒绝"))
        // delivered as the system does with the identity shared: another app's is refused, the app's accepted
        val hook = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(IslandBridge.ACTION_MINI_JUMP) }.broadcastReceiver
        fun deliverFrom(uid: Int, pkg: String) {
            // The trailing uid and package of the PendingResult are what the receiver reads back
            // as the sender.
            hook.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0, uid, pkg)
            hook.onReceive(app, jump)
            idle()
        }
        // A uid one above the app's, under another package, is refused and gets no ACK; only the
        // app's own uid and package lead to an ACK with started set and MainActivity being
        // launched.
        deliverFrom(app.applicationInfo.uid + 1, "com.example.other")
        assertTrue(IslandSystemUiHost.miniDiag(), IslandSystemUiHost.miniDiag().endsWith("pkg=com.example.other，已拒绝"))
        assertTrue(sent("MINI_JUMP_ACK").isEmpty())
        deliverFrom(app.applicationInfo.uid, app.packageName)
        assertTrue(sent("MINI_JUMP_ACK").single().getBooleanExtra("extra_started", false))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        IslandBridge.callSpeaker(app, true)
        idle()
        assertTrue(app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
    }
}
