/*
 * Robolectric tests that drive the module's bridge pieces through their real code on the main
 * looper. AmapLinkNav binds a fake link service, receives frames through the callback binder it
 * registers, and turns only the authentic and complete ones into guides. Hooks wraps methods so
 * callbacks run after the original or replace it from before. IslandBridge capsule-timer events
 * steer the CapsuleCountdown close timer, and IslandStackProbe scans a window tree for
 * notification rows. Posted work and timers advance only when a test idles `main`, and the
 * process-wide objects are reset at the start of a test or in a finally block.
 */
package com.example.dynamicislandxposed

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.util.Base64
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.nio.ByteBuffer
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
    /** A SystemUI notification row, as the stack probe recognises it by its simple name. */
    class ExpandableNotificationRow(context: Context) : LinearLayout(context)

    /**
     * greet is overloaded, so hooking by name must catch both overloads; originalRuns counts real
     * body runs, which shows when a before-hook skipped the original.
     */
    class HookTarget {
        var originalRuns = 0
        fun greet(name: String) = "hi $name".also { originalRuns++ }
        fun greet(n: Int) = "n=$n".also { originalRuns++ }
        fun draw(): String = "drawn".also { originalRuns++ }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /** AmapLinkNav's envelope: aadLen + aad + keyLen + key + iv(12) + AES-GCM ciphertext, Base64 in a JSON wrapper. */
    private fun envelope(plain: String, wrongKey: Boolean = false, tamper: Boolean = false): String {
        val key = ByteArray(16) { (if (wrongKey) it + 1 else it).toByte() }
        val iv = ByteArray(12) { (it + 1).toByte() }
        val aad = "amap".toByteArray()
        val ct = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
        }.doFinal(plain.toByteArray())
        // The first ciphertext byte is changed after encryption, so GCM authentication rejects the
        // frame even though the key and iv are right.
        if (tamper) ct[0] = (ct[0] + 1).toByte()
        // The 8 extra bytes are the two int length prefixes. For example, aad "amap" is 4 bytes,
        // the key is 16 and the iv is 12, and GCM makes the ciphertext the plaintext length plus a
        // 16-byte tag.
        val buf = ByteBuffer.allocate(8 + aad.size + key.size + iv.size + ct.size)
            .putInt(aad.size).put(aad).putInt(key.size).put(key).put(iv).put(ct)
        return JSONObject().put("encrypted", true).put("content", b64(buf.array())).toString()
    }

    /**
     * The three transfer frames: totalSize is the payload's byte count, and each chunk carries
     * Base64 of its piece's bytes.
     */
    private fun begin(id: String, size: Int, chunks: Int) =
        JSONObject().put("type", "begin_transfer").put("transferId", id).put("totalSize", size).put("totalChunks", chunks).toString()
    private fun chunk(id: String, i: Int, s: String) =
        JSONObject().put("type", "chunk_data").put("transferId", id).put("chunkIndex", i).put("data", b64(s.toByteArray())).toString()
    private fun end(id: String) = JSONObject().put("type", "end_transfer").put("transferId", id).put("status", "success").toString()

    @Test
    fun amapLinkAuthenticatesRegistersAndTurnsAnEncryptedChunkedFrameIntoTheGuide() {
        val map = "com.autonavi.minimap"
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = map
            applicationInfo = ApplicationInfo().apply { packageName = map }
        })
        var callback: IBinder? = null
        // The fake link service answers code 1 with a success status. Any other code reads the
        // callback binder AmapLinkNav hands over and replies 1, and that binder is how the test
        // sends frames in.
        val service = object : Binder() {
            init { attachInterface(null, "com.amap.linksdk.aidldefine.ILinkSdkControl") }
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.amap.linksdk.aidldefine.ILinkSdkControl")
                reply!!.writeNoException()
                if (code == 1) reply.writeString("""{"status":"success"}""")
                else { callback = data.readStrongBinder(); reply.writeInt(1) }
                return true
            }
        }
        shadowOf(ctx).setComponentNameAndServiceForBindService(
            ComponentName(map, "com.amap.bundle.wearable.connect.glass.AmapLinkService"), service)
        val guides = mutableListOf<AmapLinkNav.Guide>()
        // AmapLinkNav is process-wide, so any earlier session is stopped before this test's
        // listener is attached.
        AmapLinkNav.stop()
        AmapLinkNav.onUpdate = { guides += it }
        // This polls about 5 s in total (500 rounds of 10 ms), idling the main looper each round
        // so that posted bind and update work can run. On timeout it fails with AmapLinkNav's
        // diagnostic text.
        fun await(done: () -> Boolean) {
            repeat(500) { main.idle(); if (done()) return; Thread.sleep(10) }
            throw AssertionError("timed out; diag=" + AmapLinkNav.diagText(null))
        }
        // Writes the callback interface token and the frame string, then calls transaction 1 on
        // the captured callback.
        fun send(frame: String) = Parcel.obtain().let { data ->
            data.writeInterfaceToken("com.amap.linksdk.aidldefine.ILinkSdkCallback")
            data.writeString(frame)
            assertTrue(callback!!.transact(1, data, Parcel.obtain(), 0))
        }
        try {
            AmapLinkNav.ensureStarted(ctx)
            await { callback != null }
            assertTrue(AmapLinkNav.isBound)
            // Incoming frames then appear to come from the map package's uid.
            ShadowBinder.setCallingUid(ctx.packageManager.getApplicationInfo(map, 0).uid)
            main.idleFor(Duration.ofSeconds(2))   // past the one-second throttle, which counts from boot
            val business = JSONObject().put("bizType", 113).put("datas", "[" + JSONObject().put("type", 4).put("data",
                """{"curManeuverID":2,"segmentRemainDist":300,"routeRemainDist":5200,"routeRemainTime":600,"nextRouteName":"中山路"}""") + "]").toString()
            // The split point counts characters, while begin() reports the byte size; the
            // non-ASCII road name makes the two counts differ.
            val cut = business.length / 2
            // bad frames carrying another road: a tampered envelope, a wrong key, an incomplete transfer; none arrives
            val forged = JSONObject().put("data", business.replace("中山路", "伪造路")).toString()
            send(envelope(forged, tamper = true))
            send(envelope(forged, wrongKey = true))
            // Transfer t0 sends only chunk 0 of 2 before ending, so it is incomplete and must
            // yield nothing.
            send(begin("t0", business.toByteArray().size, 2))
            send(chunk("t0", 0, business.substring(0, cut)))
            send(end("t0"))
            // Transfer t1 sends chunk 1 first, wrapped in a valid encrypted envelope, and then
            // chunk 0 in plain form; the two must be reassembled by index.
            send(begin("t1", business.toByteArray().size, 2))
            send(envelope(JSONObject().put("data", chunk("t1", 1, business.substring(cut))).toString()))
            send(chunk("t1", 0, business.substring(0, cut)))
            send(end("t1"))
            await { guides.isNotEmpty() }
            // single() proves that none of the rejected frames produced a guide.
            val g = guides.single()
            // The timestamp `at` is copied from the result because it cannot be predicted.
            assertEquals(AmapLinkNav.Guide("左转", 2, 300, 5200, 600, "", "中山路", 1, g.at), g)
            val (head, tail) = AmapLinkNav.lines(g)
            assertEquals("左转 300米", head)
            // 5200 m shows as 5.2 km and 600 s as 10 minutes; only the prefix is checked because
            // an arrival clock time follows.
            assertTrue(tail.toString(), tail.startsWith("距目的地 5.2 km · 10 分钟 · 预计 "))
            // arrival passes the one-second throttle and clears the maneuver
            send("""{"bizType":113,"datas":[{"type":200,"data":{"isArrived":true}}]}""")
            await { guides.size == 2 }
            // State 2 with no maneuver is the arrival guide.
            assertEquals(2, guides[1].state)
            assertNull(guides[1].maneuver)
        } finally {
            AmapLinkNav.onUpdate = null
            AmapLinkNav.stop()
        }
    }

    @Test
    fun hookFunctionFromTheModuleEntryRunsAfterAndLetsBeforeSkipTheOriginal() {
        val t = HookTarget()
        // With no hook function set, hookAll hooks nothing and returns 0.
        Hooks.INSTANCE.setHookFn(null)
        assertEquals(0, Hooks.hookAll(HookTarget::class.java, "greet") { })
        // Loading the module entry installs the hook function, so hookAll then reports both greet
        // overloads.
        IslandXposedEntry().onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {})
        val seen = mutableListOf<String>()
        assertEquals(2, Hooks.hookAll(HookTarget::class.java, "greet") { p ->
            seen += "${p.thisObject === t} ${p.args.toList()} -> ${p.result}"
        })
        // XposedModule.call goes through the hook chain, so the after-callback sees the receiver,
        // the arguments and the original's result.
        assertEquals("hi Ann", XposedModule.call(HookTarget::class.java.getMethod("greet", String::class.java), t, "Ann"))
        assertEquals("n=3", XposedModule.call(HookTarget::class.java.getMethod("greet", Int::class.java), t, 3))
        assertEquals(listOf("true [Ann] -> hi Ann", "true [3] -> n=3"), seen)
        var hide = true
        val draw = Hooks.findMethodExact(HookTarget::class.java, "draw")!!
        // The before-hook sets a null result and marks it set, so the original is skipped and
        // originalRuns stays at 2 from the two greet calls.
        assertTrue(Hooks.hookMethodBefore(draw) { p -> if (hide) { p.result = null; p.resultSet = true } })
        assertNull(XposedModule.call(draw, t))
        assertEquals(2, t.originalRuns)
        hide = false
        // Once hide is false the before-hook leaves the result alone, so draw runs and the count
        // reaches 3.
        assertEquals("drawn", XposedModule.call(draw, t))
        assertEquals(3, t.originalRuns)
    }

    @Test
    fun capsuleTimerEventsReachTheCountdownThroughTheProvider() {
        var closed = 0
        // CapsuleCountdown keeps process-wide state, so its relay fields are cleared and any shown
        // panel is collapsed first.
        CapsuleCountdown.closeVisible = null
        CapsuleCountdown.fireRelay = null
        CapsuleCountdown.remoteCollapse()
        CapsuleCountdown.showPanel(action = { closed++ }, durationMs = 3000)
        IslandBridge.capsuleTimer(ctx, 2, 3000, false)          // touch down pauses
        // 5 s is well past the 3000 ms duration, so the close not firing shows the pause held.
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(0, closed)
        // The deadline is 500 ms ahead, so nothing closes after 400 ms and the close fires by 600
        // ms.
        IslandBridge.capsuleTimer(ctx, 3, 3000, false, SystemClock.uptimeMillis() + 500)   // touch up: close at the deadline
        main.idleFor(Duration.ofMillis(400))
        assertEquals(0, closed)
        main.idleFor(Duration.ofMillis(200))
        assertEquals(1, closed)
        CapsuleCountdown.showPanel(action = { closed++ }, durationMs = 8000)
        // The 1500 ms deadline overrides the 8000 ms duration, so the close falls between 1400 and
        // 1600 ms.
        IslandBridge.capsuleTimer(ctx, 1, 8000, false, SystemClock.uptimeMillis() + 1500)  // show: the sender's deadline wins
        main.idleFor(Duration.ofMillis(1400))
        assertEquals(1, closed)
        main.idleFor(Duration.ofMillis(200))
        assertEquals(2, closed)
        CapsuleCountdown.showPanel(action = { closed++ }, durationMs = 8000)
        IslandBridge.capsuleTimer(ctx, 4, 3000, false)          // collapse now
        // A single idle is enough: the collapse needs no timer.
        main.idle()
        assertEquals(3, closed)
    }

    @Test
    fun stackProbeCountsRowsAndCountBadgesAndKeepsTheRichestSnapshot() {
        val root = FrameLayout(ctx)
        // Each row is attached to root, so the probe finds it while walking the window.
        fun row(vararg texts: String) = ExpandableNotificationRow(ctx).apply {
            texts.forEach { addView(TextView(ctx).apply { text = it }) }
            root.addView(this)
        }
        row("Alice", "×3")
        // The root is added as a window so that the probe's scan can reach it.
        ctx.getSystemService(WindowManager::class.java)!!.addView(root, WindowManager.LayoutParams(2038))
        main.idle()
        // The next scan is recorded as a forced snapshot, which best() marks.
        IslandStackProbe.forceNextSnapshot()
        IslandStackProbe.scanNow()
        val best = IslandStackProbe.best()
        // One row whose "×3" text counts as a badge hit, with the hit traced to its TextView's
        // parent row type.
        assertTrue(best, best.contains("（手动抓帧）") && best.contains("通知行=1") && best.contains("×计数命中=1｜「×3」TextView<ExpandableNotificationRow"))
        root.removeAllViews()
        main.idle()
        IslandStackProbe.scanNow()
        // With no rows the current summary shows 0, yet best() keeps the richer earlier snapshot.
        assertTrue(IslandStackProbe.summary().contains("通知行=0"))
        assertEquals(best, IslandStackProbe.best())
        row("Bob", "2条")
        row("Carol")
        main.idle()
        IslandStackProbe.scanNow()
        // Two rows beat the single-row snapshot, so best() is replaced and loses the
        // forced-snapshot marker.
        assertTrue(IslandStackProbe.best(), IslandStackProbe.best().contains("通知行=2") && !IslandStackProbe.best().contains("手动"))
        // The window is removed so later tests do not scan it.
        ctx.getSystemService(WindowManager::class.java)!!.removeView(root)
    }
}
