package com.example.dynamicislandxposed

import android.app.Application
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The app-side flower: DockBus's own dock window and the island window's flower, as the service drives them. */
@RunWith(RobolectricTestRunner::class)
class DockTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // FlowerView spins by re-posting itself on every frame: frames must come only when the clock moves.
        ShadowChoreographer.setPaused(true)
        IslandInbox.clear()
        BigCapsulePanelHost::class.java.getDeclaredField("view").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // DockBus and the countdown are process objects: they outlive the test's window manager.
        DockBus.remove(); CapsuleCountdown.cancelAll(); IslandInbox.clear()
        DockBus.mediaDocked = false; DockBus.musicLive = false; DockBus.badge = 0; DockBus.mediaTap = null
        DockBus.islandOwnsFlower = false; DockBus.islandFlowerShow = null; DockBus.onMediaLayoutChanged = null
        DockBus.mediaExpanded = false
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun windows(): List<View> = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    private fun walk(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

    private fun flowers() = windows().flatMap { walk(it) }.filterIsInstance<FlowerView>().filter { it.isShown }

    private fun texts() = windows().flatMap { walk(it) }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun <T> FlowerView.state(name: String): T = ReflectionHelpers.getField(this, name)

    /** What the listener sends for a chat notification. */
    private fun message(pkg: String, title: String, text: String) =
        Intent(app, IslandOverlayService::class.java).setAction(IslandOverlayService.ACTION_SHOW_ISLAND)
            .putExtra(IslandOverlayService.EXTRA_TITLE, title).putExtra(IslandOverlayService.EXTRA_TEXT, text)
            .putExtra(IslandOverlayService.EXTRA_PKG, pkg).putExtra(IslandOverlayService.EXTRA_NOTIF_KEY, "0|$pkg|1|null|10001")

    @Test
    fun messagesCollapseIntoABadgedFlowerWhoseTapOpensTheInbox() {
        val svc = Robolectric.buildService(IslandOverlayService::class.java).create()
        svc.withIntent(message("com.tencent.mm", "Alice", "hi")).startCommand(0, 1)
        svc.withIntent(message("org.telegram.messenger", "Bob", "yo")).startCommand(0, 2)
        idle(300)
        assertTrue(flowers().isEmpty())
        idle(12_000)
        val flower = flowers().single()
        assertEquals(2, flower.state<Int>("badge"))
        flower.rootView.performClick()
        idle(500)
        assertTrue(texts().containsAll(listOf("Alice：hi", "Bob：yo")))
        svc.destroy()
    }

    @Test
    fun playingMusicFoldsIntoASpinningRecordFlowerThatStaysWithNoMessages() {
        val svc = Robolectric.buildService(IslandOverlayService::class.java).create()
        val c = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(c).setPackageName("com.netease.cloudmusic")
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        val listener = Robolectric.buildService(IslandNotificationListener::class.java).create()
        listener.get().onListenerConnected()
        idle(12_000)
        val flower = flowers().single()
        assertEquals(0, flower.state<Int>("badge"))
        assertTrue(flower.state<Boolean>("mediaActive"))
        assertTrue(flower.state<Boolean>("spinning"))
        listener.destroy(); svc.destroy()
    }

    @Test
    fun dockDrawsOnlyWhenTheIslandDoesNotAndOnlyWithSomethingToShow() {
        DockBus.islandOwnsFlower = true
        DockBus.dock(app, 26, 3, false)
        assertTrue(windows().isEmpty())
        assertEquals(3, DockBus.badge)
        DockBus.islandOwnsFlower = false
        DockBus.dock(app, 26, 0, false)
        assertTrue(windows().isEmpty())
        DockBus.dock(app, 26, 3, false)
        val flower = flowers().single()
        assertEquals(3, flower.state<Int>("badge"))
        assertFalse(flower.state<Boolean>("mediaActive"))
        // badge and musicLive repaint the shown flower, they neither add nor take away the window
        DockBus.badge = 5
        DockBus.musicLive = true
        assertEquals(listOf(flower), flowers())
        assertEquals(5, flower.state<Int>("badge"))
        assertTrue(flower.state<Boolean>("mediaActive"))
        DockBus.musicLive = false
        DockBus.dock(app, 26, 0, false)
        assertTrue(windows().isEmpty())
    }

    @Test
    fun aTapRunsTheMessageEntryElseTheMediaEntryAndRemoveDropsOnlyTheMessageEntry() {
        val taps = ArrayList<String>()
        DockBus.messageTap = { taps += "message" }
        DockBus.mediaTap = { taps += "media" }
        DockBus.dock(app, 26, 1, false)
        flowers().single().rootView.performClick()
        DockBus.removeOwnWindow()
        DockBus.mediaDocked = true
        DockBus.dock(app, 26, 0, false)
        flowers().single().rootView.performClick()
        assertEquals(listOf("message", "message"), taps)
        DockBus.remove()
        assertTrue(windows().isEmpty())
        assertNull(DockBus.messageTap)
        DockBus.dock(app, 26, 0, false)
        flowers().single().rootView.performClick()
        assertEquals(listOf("message", "message", "media"), taps)
    }

    @Test
    fun theMediaLayoutListenerHearsOnlyRealChanges() {
        var calls = 0
        DockBus.onMediaLayoutChanged = { calls++ }
        DockBus.setMediaExpanded(true)
        DockBus.setMediaExpanded(true)
        assertTrue(DockBus.mediaExpanded)
        DockBus.setMediaExpanded(false)
        assertEquals(2, calls)
    }

    @Test
    fun aPositionPreviewGoesAwayByItselfButLeavesARealDock() {
        DockBus.previewFlower(app, 40, 0, 0)
        val preview = flowers().single()
        assertEquals((40 * app.resources.displayMetrics.density).toInt(), preview.layoutParams.width)
        idle(3_500)
        assertTrue(windows().isEmpty())
        DockBus.dock(app, 26, 2, false)
        DockBus.previewFlower(app, 40, 0, 0)
        idle(3_500)
        assertEquals(2, flowers().single().state<Int>("badge"))
    }
}
