/*
 * Runs the module once outside a device and prints what it did instead of asserting it. After the
 * entry is loaded for both process names, four host entry points are driven through call(): a
 * notification post, a status bar inflate, a clock attach and click, and a cutout draw onto a
 * canvas that only records circles. The main looper is drained before anything is read, because
 * the module's work runs as posted tasks.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import com.android.systemui.DisplayCutoutBaseView
import com.android.systemui.statusbar.NotificationListener
import com.android.systemui.statusbar.phone.PhoneStatusBarView
import com.android.systemui.statusbar.policy.Clock
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The module's start (`mvn -B test -Dtest=ModuleStart`; the normal test run skips it): does the Xposed framework's
 * part — IslandXposedEntry loaded into SystemUI and system_server — then calls the host's hooked methods once
 * and prints what the module did.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val entry = IslandXposedEntry()
        entry.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {})
        for (name in listOf("com.android.systemui", "android")) entry.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = name
            override fun getDefaultClassLoader() = ModuleStart::class.java.classLoader!!
        })
        // Picks the single declared method of that name on the target's own class, so inherited
        // methods are not found, and an absent or overloaded name makes single throw.
        fun call(target: Any, method: String, vararg args: Any?) =
            XposedModule.call(target.javaClass.declaredMethods.single { it.name == method }, target, *args)
        // One line per view, indented two more spaces per level, with any view that is not VISIBLE
        // tagged hidden; a bar with one hidden child prints the bar at two spaces and the child at
        // four.
        fun tree(v: View, indent: String = "  "): String = indent + v.javaClass.simpleName +
            (if (v.visibility == View.VISIBLE) "" else " (hidden)") + "\n" +
            (if (v is ViewGroup) (0 until v.childCount).joinToString("") { tree(v.getChildAt(it), "$indent  ") } else "")

        val wechat = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Alice").setContentText("Lunch at noon?").build()
        call(NotificationListener(), "onNotificationPosted", StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1,
            null, 10100, 0, wechat, Process.myUserHandle(), null, System.currentTimeMillis()), null)
        val bar = PhoneStatusBarView(app, null)
        call(bar, "onFinishInflate")
        val clock = Clock(app, null)
        call(clock, "onAttachedToWindow")
        clock.performClick()
        var cutoutDrawn = false
        call(DisplayCutoutBaseView(app), "drawCutouts", object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { cutoutDrawn = true }
        })
        shadowOf(Looper.getMainLooper()).idle()

        // nextStartedService hands back the first service start and removes it from the queue, or
        // null when none was started, which the ?. chains below allow for.
        val service = shadowOf(app).nextStartedService
        println("\n== what the module did ==")
        println("service started: ${service?.component?.flattenToShortString()} ${service?.action}")
        // Keys are sorted so the printed extras come out in a stable order.
        service?.extras?.let { e -> println("  " + e.keySet().sorted().joinToString { "$it=${e.get(it)}" }) }
        println("broadcasts sent: " + shadowOf(app).broadcastIntents.joinToString { it.action!!.substringAfterLast('.') })
        println("island in the status bar: attached=${StatusBarIsland.isAttachedTo(bar)} ${StatusBarIsland.styleDiag()}")
        print(tree(bar))
        println("clock clickable: ${clock.isClickable}; camera cutout drawn: $cutoutDrawn")
    }
}
