/*
 * Drives IslandOverlayService through Robolectric: notification intents go in, taps and swipes
 * land on the flower and panel windows, and results are read from the shadow WindowManager and
 * private fields. Setup clears process-wide state, including two static fields nulled by
 * reflection, then creates the service, and each test destroys it. The later tests build an
 * InboxPanelView directly to check its pill rules alone. Time moves in 16 ms steps with the
 * choreographer paused, so every animation gets its frames.
 */
package com.example.dynamicislandxposed

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** 小胶囊面板与黑色控制面板：从服务收消息、点花、点/滑胶囊、点时钟，一路走真代码。 */
@RunWith(RobolectricTestRunner::class)
class InboxPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<IslandOverlayService>
    private var sent = 0

    @Before
    fun start() {
        // The flower asks for a frame on every frame: let frames come only as the clock is idled.
        ShadowChoreographer.setPaused(true)
        // Process-wide state another test may have left behind.
        IslandInbox.clear(); CapsuleCountdown.cancelAll(); DockBus.removeOwnWindow()
        DockBus.deferEnter = false; DockBus.holdPanelYield = false; DockBus.mediaExpanded = false
        DockBus.mediaDocked = false; DockBus.musicLive = false; DockBus.islandOwnsFlower = false
        for ((cls, name) in listOf(BigCapsulePanelHost::class.java to "view", IslandNotificationListener::class.java to "instance"))
            // The static BigCapsulePanelHost.view and IslandNotificationListener.instance are set
            // to null so nothing left by an earlier test is reused.
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        service = Robolectric.buildService(IslandOverlayService::class.java).create()
    }

    @After
    fun stop() { service.destroy() }

    /** Frame by frame, so every animation sees its frames. */
    private fun idle(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    /**
     * dp is converted with the display density and truncated.
     */
    private fun dp(v: Int) = (v * app.resources.displayMetrics.density).toInt()

    /** What IslandNotificationListener sends for one posted notification. */
    private fun message(pkg: String, title: String) {
        // ++sent gives each PendingIntent its own request code and the command its own start id,
        // and the "open.<title>" action lets opened() tell which chat was launched.
        val open = PendingIntent.getActivity(app, ++sent, Intent("open.$title"), PendingIntent.FLAG_IMMUTABLE)
        service.withIntent(
            Intent(app, IslandOverlayService::class.java).setAction(IslandOverlayService.ACTION_SHOW_ISLAND)
                .putExtra(IslandOverlayService.EXTRA_TITLE, title).putExtra(IslandOverlayService.EXTRA_TEXT, "hi $title")
                .putExtra(IslandOverlayService.EXTRA_PKG, pkg).putExtra(IslandOverlayService.EXTRA_PENDING_INTENT, open),
        ).startCommand(0, sent)
        // Lets the big capsule show before the next step.
        idle(300)
    }

    /**
     * The window whose direct child is a visible FlowerView; the click goes to that window's root.
     */
    private fun flower(): View? = windows().firstOrNull { w ->
        w is ViewGroup && (0 until w.childCount).any { w.getChildAt(it) is FlowerView && w.getChildAt(it).visibility == View.VISIBLE }
    }
    private fun tapFlower() { flower()!!.performClick(); idle(800) }
    private fun flowerBadge() = (flower() as ViewGroup).let { w -> (0 until w.childCount).map { w.getChildAt(it) }.single { it is FlowerView } }
        .let { FlowerView::class.java.getDeclaredField("badge").apply { isAccessible = true }.getInt(it) }

    /**
     * The service's private panel, or null when none exists.
     */
    private val panel get() =
        IslandOverlayService::class.java.getDeclaredField("panel").apply { isAccessible = true }.get(service.get()) as InboxPanelView?
    private fun pillViews(p: InboxPanelView = panel!!) = (p.root!!.getChildAt(0) as LinearLayout).let { c -> (0 until c.childCount).map { c.getChildAt(it) as ViewGroup } }
    /** "title: line ×n" per pill, top to bottom. */
    private fun pills(p: InboxPanelView = panel!!) = pillViews(p).map { row ->
        val t = row.getChildAt(1) as ViewGroup
        // The count is added only when its TextView is visible, so a pill with one message has no
        // ×n.
        val count = (row.getChildAt(2) as TextView).takeIf { it.visibility == View.VISIBLE }?.let { " " + it.text }.orEmpty()
        "${(t.getChildAt(0) as TextView).text}: ${(t.getChildAt(1) as TextView).text}$count"
    }

    /**
     * Down at x=100, eight moves 10 ms apart that reach 100+dx, then up at 90 ms; dx=200 moves 25
     * px each step.
     */
    private fun swipe(row: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 20f, 0))
        for (i in 1..8) row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f + dx * i / 8, 20f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100f + dx, 20f, 0))
    }

    /**
     * nextStartedActivity takes the activity off the queue, so each call reads one launch and
     * returns null when there was none.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.action

    @Test
    fun tapOnTheFlowerListsOnePillPerAppOldestAtTopAndHidesAfterTheCollapseDelay() {
        message("com.tencent.mm", "Ann"); message("a.b", "X"); message("com.tencent.mm", "Bob")
        idle(5000) // the big capsule collapses into the flower
        tapFlower()
        val p = panel!!
        // One pill per app: the two messages from one package merge into one pill showing its
        // latest message and ×2. a.b's only message came before Bob, so a.b sits on top.
        assertEquals(listOf("a.b: X：hi X", "com.tencent.mm: Bob：hi Bob ×2"), pills())
        idle(1500)
        // Still open 1.5 s after the tap, closed by 3 s, and its root is dropped once hidden.
        assertTrue(p.isShowing)
        idle(1500)
        assertFalse(p.isShowing)
        assertNull(p.root)
    }

    @Test
    fun tapOnAnAppPillOpensItsOnlyChatOrItsContactsAndATapOnAContactOpensThatChat() {
        message("com.tencent.mm", "Ann"); message("a.b", "X"); message("com.tencent.mm", "Bob")
        idle(5000)
        tapFlower()
        pillViews()[0].performClick() // a.b: one conversation
        assertEquals("open.X", opened())
        // Opening the chat removes that app's conversation from the inbox.
        assertEquals(listOf("com.tencent.mm"), IslandInbox.appGroups().map { it.pkg })
        idle(800)
        assertFalse(panel!!.isShowing)
        tapFlower() // the flower is redrawn for what is left
        pillViews()[0].performClick() // WeChat: two contacts
        // An app with two contacts lists them instead of launching, so no activity starts.
        idle(1200)
        assertNull(opened())
        assertEquals(listOf("Ann: hi Ann", "Bob: hi Bob"), pills())
        pillViews()[1].performClick()
        assertEquals("open.Bob", opened())
        // Opening Bob's chat removes only Bob's conversation.
        assertEquals(listOf("Ann"), IslandInbox.conversations().map { it.contact })
    }

    @Test
    fun swipedPillFliesOutTheOthersMoveUpTheBadgeFollowsAndTheLastOneTakesPanelAndFlowerAway() {
        message("a.b", "X"); message("c.d", "Y"); message("e.f", "Z")
        idle(5000)
        tapFlower()
        val (first, second, third) = pillViews()
        // The second pill's top is recorded before the removal so the slide-up can be measured.
        val secondTop = second.top
        swipe(first, 200f)
        idle(320) // flown out: the rows below slide up from where they were
        assertEquals(listOf(second, third), pillViews())
        // The pills below keep a positive translationY that starts them where they were, then
        // animate it to 0 while their layout top moves up.
        assertTrue(second.translationY > 0f)
        idle(400)
        assertEquals(0f, second.translationY)
        assertTrue(second.top < secondTop)
        assertEquals(0, (second.parent as View).paddingBottom)
        assertEquals(listOf("c.d", "e.f"), IslandInbox.appGroups().map { it.pkg }.sorted())
        // The flower badge follows the inbox count after the swipe.
        assertEquals(2, flowerBadge())
        // Swipes in either direction remove a pill; the last one empties the inbox and takes away
        // both the panel and the flower window.
        swipe(second, -200f); idle(600)
        swipe(third, 200f); idle(600)
        assertEquals(0, IslandInbox.size)
        assertFalse(panel!!.isShowing)
        assertEquals(emptyList<View>(), windows())
    }

    @Test
    fun newMessageWhileThePanelIsOpenKeepsItMovesItBelowTheBigCapsuleAndRefreshesItInPlace() {
        message("a.b", "X"); message("c.d", "Y")
        idle(5000)
        tapFlower()
        val p = panel!!
        // The panel's y is recorded before the new message moves it.
        val y0 = p.params!!.y
        val rows = pillViews()
        message("e.f", "Z")
        idle(1500)
        assertTrue(p.isShowing)
        // The big capsule is the only window that is neither the panel root nor the flower.
        val big = windows().single { it !== p.root && it !== flower() }
        val bigParams = big.layoutParams as WindowManager.LayoutParams
        assertTrue(p.params!!.y > y0)
        // The panel is moved so its top is at or below the big capsule's bottom edge.
        assertTrue(p.params!!.y >= bigParams.y + big.height)
        // The existing pill views are reused and the new pill is appended below them.
        assertEquals(rows, pillViews().take(2))
        assertEquals(listOf("a.b: X：hi X", "c.d: Y：hi Y", "e.f: Z：hi Z"), pills())
    }

    @Test
    fun clockTapTogglesTheBlackControlPanelUnlessTheSettingIsOff() {
        // another installed app can't open it: the service takes these only from SystemUI
        IslandBridge.openPanel(otherAppContext()); idle(100)
        assertEquals(emptyList<View>(), windows())
        shadowOf(app).grantPermissions(Manifest.permission.STATUS_BAR_SERVICE)   // as SystemUI's clock
        IslandBridge.openPanel(app); idle(100)
        val cp = windows().single() as ViewGroup
        // The control panel window holds exactly three MediaIconButton children.
        assertEquals(3, (0 until cp.childCount).count { cp.getChildAt(it) is MediaIconButton })
        // A second open request closes the panel.
        IslandBridge.openPanel(app); idle(100)
        assertEquals(emptyList<View>(), windows())
        // commit() writes the setting at once, so the next request already sees it off.
        app.getSharedPreferences(IslandPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(IslandPrefs.KEY_CONTROL_PANEL, false).commit()
        IslandBridge.openPanel(app); idle(100)
        assertEquals(emptyList<View>(), windows())
    }

    // ── rules under the jobs ──

    private fun conv(contact: String, time: Long) =
        IslandInbox.IslandConversation("com.tencent.mm", contact, listOf(IslandMessage("com.tencent.mm", contact, "hi $contact", time)))

    @Test
    fun contactPillsRefreshedInPlaceKeepTheOldestOnTop() {
        val p = InboxPanelView(app)
        // The contacts are passed newest first but shown oldest first.
        p.showContacts("com.tencent.mm", 0, listOf(conv("Bob", 200), conv("Ann", 100)), {}); idle(1500)
        val rows = pillViews(p)
        // Refreshing keeps the Ann and Bob row views and appends Cat at the bottom.
        p.showContacts("com.tencent.mm", 0, listOf(conv("Cat", 300), conv("Bob", 200), conv("Ann", 100)), {}); idle(1000)
        assertEquals(listOf("Ann: hi Ann", "Bob: hi Bob", "Cat: hi Cat"), pills(p))
        assertEquals(rows, pillViews(p).take(2))
        p.destroy()
    }

    @Test
    fun swipeOnAPillWithoutADeleteHandlerHidesThePanelAndAShortOneSpringsBack() {
        val p = InboxPanelView(app)
        var picked = 0
        // No delete handler is passed; picked counts the pick callback, which a swipe must not
        // call.
        p.showApps(listOf(IslandInbox.AppGroupInfo("a.a", 1, "1", "", 100), IslandInbox.AppGroupInfo("b.b", 1, "2", "", 200)), { picked++ })
        idle(1000)
        val row = pillViews(p)[0]
        // A 30 dp swipe is too short, so the row springs back to translationX 0 and the panel
        // stays.
        swipe(row, dp(30).toFloat()); idle(500)
        assertEquals(0f, row.translationX)
        assertTrue(p.isShowing)
        // A long swipe with no delete handler hides the whole panel instead.
        swipe(row, 200f); idle(800)
        assertFalse(p.isShowing)
        assertEquals(0, picked)
    }

    @Test
    fun aNewMessageDuringTheHideKeepsThePanel() {
        message("a.b", "X")
        idle(5000)
        tapFlower()
        val p = panel!!
        // After the tap and 2250 ms, the collapse delay has passed and the panel is mid-fade.
        idle(2250) // the collapse delay has run out: the panel is fading away
        assertTrue(p.isHiding)
        message("c.d", "Y")
        idle(1000)
        assertTrue(p.isShowing)
        assertFalse(p.isHiding)
        // The new message cancels the fade and restores full alpha.
        assertEquals(1f, p.root!!.alpha)
    }
}
