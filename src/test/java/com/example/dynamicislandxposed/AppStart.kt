package com.example.dynamicislandxposed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start command (run on demand: `mvn -B test -Dtest=AppStart`): MainActivity through its
 * lifecycle with every page opened, then both position screens, each drawn with real pixels into
 * a PNG under the build dir's screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class AppStart {
    // test-classes/ (which holds robolectric.properties) sits in the build dir: target/ or -Dbuild.dir.
    private val out = File(ClassLoader.getSystemResource("robolectric.properties")?.let { File(it.toURI()).parentFile.parentFile }
        ?: File("target"), "screens")

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shoot(a: Activity, name: String) {
        idle(50)
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // Something besides the page background must have been drawn.
        val bg = 0xFFF4F5F9.toInt()
        assertTrue(name, (0 until bmp.height step 8).any { y -> (0 until bmp.width step 8).any { x -> bmp.getPixel(x, y) != bg } })
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${File(out, "$name.png")}")
    }

    @Test
    fun start() {
        out.mkdirs()
        // Two launchable apps on this host, so the apps page has a list to show.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("com.tencent.mm" to "微信", "com.autonavi.minimap" to "高德地图"))
            shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
            })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        shoot(a, "home")
        val pages = listOf("应用" to "apps", "通知" to "notify", "媒体" to "media", "导航" to "nav",
            "外观" to "appearance", "系统" to "system", "工具" to "tools")
        for ((title, name) in pages) {
            texts(a.pageContent).first { it.text == title }.let { (it.parent.parent as View).performClick() }
            idle()
            var wait = 0
            while (texts(a.pageContent).any { it.text.startsWith("正在读取") } && wait++ < 500) { Thread.sleep(10); idle() }
            assertTrue(name, texts(a.pageContent).size > 2)
            shoot(a, name)
            @Suppress("DEPRECATION") a.onBackPressed()
        }
        // The appearance page's two rows open the position screen for each section.
        for (section in listOf(IslandPositionActivity.SECTION_FLOWER, IslandPositionActivity.SECTION_CAPSULE)) {
            a.showAppearance()
            texts(a.pageContent).first { it.text == if (section == "flower") "胶囊盒" else "胶囊" }
                .let { (it.parent.parent as View).performClick() }
            val pos = Robolectric.buildActivity(IslandPositionActivity::class.java, shadowOf(a).nextStartedActivity).setup()
            shoot(pos.get(), "position-$section")
            pos.pause().stop().destroy()
        }
        main.pause().stop().destroy()
    }
}
