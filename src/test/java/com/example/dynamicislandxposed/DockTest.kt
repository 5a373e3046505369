/*
 * Tests DockBus's own flower window in the app process: when dock adds or removes it, which tap
 * handler a tap runs, and how a position preview expires. Windows are read from the shadow
 * WindowManager, and a flower's drawn state is read from FlowerView's private fields by
 * reflection. The choreographer is paused so the self-reposting flower draws only as the clock
 * moves. DockBus, CapsuleCountdown and IslandInbox outlive each test, so tearDown resets every
 * field the tests touch.
 */
package com.example.dynamicislandxposed

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The app-side flower: DockBus's own dock window. */
@RunWith(RobolectricTestRunner::class)
class DockTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // FlowerView spins by re-posting itself on every frame: frames must come only when the clock moves.
        ShadowChoreographer.setPaused(true)
        // The inbox is cleared so that no earlier message feeds the dock.
        IslandInbox.clear()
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

    /**
     * Views currently added through the app's WindowManager, one root per window.
     */
    private fun windows(): List<View> = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    private fun walk(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()

    /**
     * Only FlowerViews that are shown, searched through every window's tree.
     */
    private fun flowers() = windows().flatMap { walk(it) }.filterIsInstance<FlowerView>().filter { it.isShown }

    /**
     * Reads a private field by name; the cast to T is unchecked, so the caller must ask for the
     * field's real type.
     */
    private fun <T> FlowerView.state(name: String): T = ReflectionHelpers.getField(this, name)

    @Test
    fun dockDrawsOnlyWhenTheIslandDoesNotAndOnlyWithSomethingToShow() {
        // While the island owns the flower, dock adds no window but still stores the badge count.
        DockBus.islandOwnsFlower = true
        DockBus.dock(app, 26, 3, false)
        assertTrue(windows().isEmpty())
        assertEquals(3, DockBus.badge)
        DockBus.islandOwnsFlower = false
        // A badge of 0 with no media gives nothing to show, so no window is added.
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
        // Dropping the badge to 0 with music off takes the window away again.
        DockBus.dock(app, 26, 0, false)
        assertTrue(windows().isEmpty())
    }

    @Test
    fun aTapRunsTheMessageEntryElseTheMediaEntryAndRemoveDropsOnlyTheMessageEntry() {
        val taps = ArrayList<String>()
        DockBus.messageTap = { taps += "message" }
        DockBus.mediaTap = { taps += "media" }
        DockBus.dock(app, 26, 1, false)
        // With a message tap set and a badge of 1, the tap runs the message entry.
        flowers().single().rootView.performClick()
        DockBus.removeOwnWindow()
        DockBus.mediaDocked = true
        DockBus.dock(app, 26, 0, false)
        flowers().single().rootView.performClick()
        assertEquals(listOf("message", "message"), taps)
        // remove() also clears messageTap, so the docked media entry finally receives the tap.
        DockBus.remove()
        assertTrue(windows().isEmpty())
        assertNull(DockBus.messageTap)
        DockBus.dock(app, 26, 0, false)
        flowers().single().rootView.performClick()
        assertEquals(listOf("message", "message", "media"), taps)
    }

    @Test
    fun aPositionPreviewGoesAwayByItselfButLeavesARealDock() {
        DockBus.previewFlower(app, 40, 0, 0)
        val preview = flowers().single()
        // The preview width is 40 dp converted with the display density and truncated.
        assertEquals((40 * app.resources.displayMetrics.density).toInt(), preview.layoutParams.width)
        // After 3.5 s the preview has removed its own window.
        idle(3_500)
        assertTrue(windows().isEmpty())
        DockBus.dock(app, 26, 2, false)
        DockBus.previewFlower(app, 40, 0, 0)
        // A preview shown over a real dock goes away but leaves the dock's flower, which still has
        // badge 2.
        idle(3_500)
        assertEquals(2, flowers().single().state<Int>("badge"))
    }
}
