/*
 * Robolectric tests drive MainActivity by clicking page rows found by their bold title text, then
 * check that each choice lands in IslandPrefs and leaves as IslandBridge broadcasts, service
 * starts, started activities or dialogs. The helpers rely on a fixed row layout: the title
 * TextView sits two levels below its row, a row's switch is child 2, and the page header is the
 * first child of pageContent's parent. IslandPositionActivity is launched from the intent
 * MainActivity started and is driven by synthetic touches on its slider tracks. The main looper is
 * advanced by hand after each click, so posted work runs only then. One test swaps in a
 * ContextImpl shadow that refuses every service start.
 */
package com.example.dynamicislandxposed

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same prefs file IslandPrefs reads, so a test can seed values before the activity starts.
     */
    private val sp get() = app.getSharedPreferences(IslandPrefs.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Advances the paused main looper by ms and runs whatever falls due; the default of 0 runs
     * only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first list of label TextViews; Switch is a TextView subclass, so it is excluded first
     * to keep switch text out of the labels.
     */
    private fun textViews(v: View): List<TextView> = when (v) {
        is Switch -> emptyList()
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun MainActivity.texts() = textViews(pageContent).map { it.text.toString() }
    private fun MainActivity.title() = textViews((pageContent.parent as ViewGroup).getChildAt(0)).last().text.toString()
    /** The row (or slider row) whose bold title is [title]. */
    private fun MainActivity.row(title: String) = textViews(pageContent).first { it.text.toString() == title }.parent.parent as ViewGroup
    /**
     * Idling after the click lets handlers the click posted to the main looper run before the next
     * assertion.
     */
    private fun MainActivity.click(title: String) { row(title).performClick(); idle() }
    private fun MainActivity.switch(title: String) = row(title).getChildAt(2) as Switch
    /**
     * The third TextView in the row's depth-first order, which the status rows use for their state
     * line.
     */
    private fun MainActivity.subtitle(title: String) = textViews(row(title))[2].text.toString()
    /**
     * Goes back only once, so it reaches a page from home or from one page deep; "气泡胶囊" is the
     * home title.
     */
    private fun MainActivity.open(page: String) { @Suppress("DEPRECATION") if (title() != "气泡胶囊") onBackPressed(); click(page) }

    /**
     * Reads the application's recorded broadcasts, which pile up until a test clears them.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }
    /**
     * Tests compare this by identity to tell whether a new dialog has appeared.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun waitFor(cond: () -> Boolean) {
        // Polls up to 1500 times with a 10 ms sleep, about 15 s, because root actions and the app
        // list run on other threads that idling the looper alone does not finish.
        repeat(1500) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** A user drag on the slider's track to step [p] (down, then up unless [release] is false). */
    private fun drag(row: Ui.SliderRow, p: Int, release: Boolean = true) {
        val bar = row.bar
        val pad = Ui.dp(app, 14)
        // Targets the centre of step p on a track inset 14dp on each side; for example, with 300
        // px between the pads and a max of 30, step 16 lands at pad + 300 × 16.5 / 30 = pad + 165.
        val x = pad + (bar.width - 2 * pad) * (p + 0.5f) / bar.max
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // With release false the finger stays down, which lets a test check the live preview that
        // runs while dragging.
        if (release) bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10f, 0))
    }

    @Test
    fun homeShowsPermissionsAndOpensEachPageAndBackReturns() {
        // The controller is kept so the test can pause and resume the activity later.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Opening the app tells the hook the package list, host mode and config.
        assertEquals(arrayListOf(IslandPrefs.DEFAULT_PACKAGE),
            broadcasts(IslandBridge.ACTION_UPDATE_PACKAGES).single().getStringArrayListExtra(IslandBridge.EXTRA_PACKAGE_LIST))
        // Exactly one host-mode and one config broadcast is sent at start, no repeats.
        assertEquals(1, broadcasts(IslandBridge.ACTION_HOST_MODE).size)
        assertEquals(1, broadcasts(IslandBridge.ACTION_CONFIG).size)
        assertEquals("气泡胶囊", a.title())
        // Robolectric grants neither permission at first, so both rows show the not-granted state.
        assertEquals(listOf("未开启，点此开启", "未开启，点此开启"), listOf(a.subtitle("通知使用权"), a.subtitle("悬浮窗权限")))

        // Granted in Settings, then back to the app: the status rows say so.
        app.getSystemService(android.app.NotificationManager::class.java)!!
            .setNotificationListenerAccessGranted(ComponentName(app, IslandNotificationListener::class.java), true)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming makes the activity read both permission states again.
        c.pause().resume()
        assertEquals(listOf("已开启", "已开启"), listOf(a.subtitle("通知使用权"), a.subtitle("悬浮窗权限")))

        a.click("通知使用权")
        // nextStartedActivity removes the intent from the queue, so each check reads the intent
        // the click just fired.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.click("悬浮窗权限")
        shadowOf(a).nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The overlay settings screen is opened for this package through a "package:" URI.
            assertEquals("package:${app.packageName}", it.dataString)
        }

        // Each page's title mapped to a row text that must be on that page.
        val pages = mapOf("应用" to "全部接管", "通知" to "清除通知栏原通知", "媒体" to "收起延时", "导航" to "导航胶囊（实况）",
            "外观" to "胶囊盒", "系统" to "重启作用域", "工具" to "通知诊断")
        for ((page, firstRow) in pages) {
            a.click(page)
            assertEquals(page, a.title())
            // The page name is passed as the failure message, so a failure names the page.
            assertTrue(page, firstRow in a.texts())
            @Suppress("DEPRECATION") a.onBackPressed()
            assertEquals("气泡胶囊", a.title())
        }
        // The header "‹" also goes home; back on home leaves the app.
        a.click("工具")
        // The first TextView in the header is the back control.
        textViews((a.pageContent.parent as ViewGroup).getChildAt(0)).first().performClick()
        assertEquals("气泡胶囊", a.title())
        @Suppress("DEPRECATION") a.onBackPressed()
        // Back on the home page finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun restartComponentsRestartsTheServiceAndResendsSettings() {
        val a = start()
        // Cleared so the counts below hold only what the restart sent.
        shadowOf(app).clearBroadcastIntents()
        a.click("重启组件")
        assertEquals(IslandOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The overlay service is stopped and then started again.
        assertEquals(IslandOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        for (action in listOf(IslandBridge.ACTION_UPDATE_PACKAGES, IslandBridge.ACTION_HOST_MODE, IslandBridge.ACTION_CONFIG))
            // Each of the three setting broadcasts is resent exactly once.
            assertEquals(action, 1, broadcasts(action).size)
    }

    @Test
    fun appsPageTakesOverAndBlocksAppsAndSendsBothListsToTheHook() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("com.tencent.mm" to "微信", "com.b" to "Beta", "com.a" to "Alpha"))
            // Three launcher apps are registered with labels set through nonLocalizedLabel, so no
            // resources are needed.
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        // com.b is seeded as blocked before start, so the page reads it on load.
        sp.edit().putStringSet(IslandPrefs.KEY_BLOCKED, setOf("com.b")).commit()
        val a = start()
        a.click("应用")
        // The app list is not in place right after the click, so the test polls until "Alpha"
        // shows.
        waitFor { "Alpha" in a.texts() }
        // Taken over first, then blocked, then by name; this app itself is not listed.
        val listed = a.texts().filter { it.startsWith("com.") || it.startsWith(app.packageName) }
        assertEquals(listOf("com.tencent.mm", "com.b", "com.a"), listed)
        // In app rows child 2 is a LinearLayout holding the take-over switch first and the block
        // switch second.
        fun toggles(title: String) = (a.row(title).getChildAt(2) as LinearLayout).let { it.getChildAt(0) as Switch to it.getChildAt(1) as Switch }
        assertEquals(true to false, toggles("微信").let { it.first.isChecked to it.second.isChecked })
        assertEquals(false to true, toggles("Beta").let { it.first.isChecked to it.second.isChecked })

        fun lastPackages() = broadcasts(IslandBridge.ACTION_UPDATE_PACKAGES).last().let {
            // Every package update is expected to carry the handle-ongoing flag set to true.
            assertTrue(it.getBooleanExtra(IslandBridge.EXTRA_HANDLE_ONGOING, false))
            it.getStringArrayListExtra(IslandBridge.EXTRA_PACKAGE_LIST)!!.toSet() to it.getStringArrayListExtra(IslandBridge.EXTRA_BLOCKED_LIST)!!.toSet()
        }
        shadowOf(app).clearBroadcastIntents()
        toggles("Alpha").first.performClick()
        assertEquals(setOf("com.tencent.mm", "com.a"), IslandPrefs.allowedPackages(app))
        assertEquals(setOf("com.tencent.mm", "com.a") to setOf("com.b"), lastPackages())
        // A single toggle sends exactly one host-mode broadcast.
        assertEquals(1, broadcasts(IslandBridge.ACTION_HOST_MODE).size)

        toggles("Alpha").second.performClick()
        assertEquals(setOf("com.b", "com.a"), IslandPrefs.blockedPackages(app))
        // Blocking Alpha leaves it in the allowed set as well; the two lists are independent.
        assertEquals(setOf("com.tencent.mm", "com.a") to setOf("com.b", "com.a"), lastPackages())

        a.click("全部接管")
        // Taking over all apps also adds com.b, even though it stays blocked.
        assertEquals(setOf("com.tencent.mm", "com.a", "com.b"), IslandPrefs.allowedPackages(app))
        assertEquals(setOf("com.tencent.mm", "com.a", "com.b"), lastPackages().first)
        assertTrue(listOf("微信", "Alpha", "Beta").all { toggles(it).first.isChecked })

        a.click("还原成只接管微信")
        assertEquals(setOf("com.tencent.mm"), IslandPrefs.allowedPackages(app))
        assertEquals(setOf("com.tencent.mm"), lastPackages().first)
        assertEquals(listOf(true, false, false), listOf("微信", "Alpha", "Beta").map { toggles(it).first.isChecked })
        // The sample package follows the reset back to the default package.
        assertEquals("com.tencent.mm", IslandPrefs.samplePackage(app))
    }

    @Test
    fun positionScreensPreviewLiveThenSaveAndSendConfig() {
        val a = start()
        a.click("外观")
        a.click("胶囊盒")
        // Robolectric does not launch the started activity, so its intent is reused to build the
        // position screen.
        val flowerIntent = shadowOf(a).nextStartedActivity
        assertEquals(IslandPositionActivity.SECTION_FLOWER, flowerIntent.getStringExtra(IslandPositionActivity.EXTRA_SECTION))
        val flower = Robolectric.buildActivity(IslandPositionActivity::class.java, flowerIntent).setup()
        shadowOf(app).clearBroadcastIntents()
        // Diameter 14 + 16 = 30dp: released, it is saved, sent, and the dock flower is drawn at that size.
        drag(flower.get().sliders().first(), 16)
        assertEquals(30, IslandPrefs.load(app).dockDp)
        assertEquals(30, broadcasts(IslandBridge.ACTION_CONFIG).last().getIntExtra(IslandBridge.EXTRA_DOCK_DP, 0))
        // Among all windows added to the WindowManager, the dock is the single FrameLayout whose
        // first child is a FlowerView.
        val dock = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<FrameLayout>().single { it.getChildAt(0) is FlowerView }
        assertEquals(Ui.dp(app, 30), dock.getChildAt(0).layoutParams.width)
        // The flower screen is paused before the capsule screen opens.
        flower.pause()

        a.click("胶囊")
        val capsuleIntent = shadowOf(a).nextStartedActivity
        assertEquals(IslandPositionActivity.SECTION_CAPSULE, capsuleIntent.getStringExtra(IslandPositionActivity.EXTRA_SECTION))
        val capsule = Robolectric.buildActivity(IslandPositionActivity::class.java, capsuleIntent).setup()
        // Cleared so the next started service is the preview.
        shadowOf(app).clearStartedServices()
        // Vertical position -60 + 100 = 40dp; while the finger is down the preview follows (throttled).
        drag(capsule.get().sliders().first(), 100, release = false)
        // 150 ms lets the throttled preview fire while the finger is still down.
        idle(150)
        shadowOf(app).nextStartedService.let {
            assertEquals(IslandOverlayService.ACTION_SHOW_ISLAND, it.action)
            assertTrue(it.getBooleanExtra(IslandOverlayService.EXTRA_PREVIEW, false))
            assertEquals(40, it.getIntExtra(IslandBridge.EXTRA_Y_DP, 0))
        }
        assertEquals(40, broadcasts(IslandBridge.ACTION_CONFIG).last().getIntExtra(IslandBridge.EXTRA_Y_DP, 0))
        // The value is already sent and saved before the finger lifts.
        assertEquals(40, IslandPrefs.load(app).yDp)
        // Released at -60 + 40 = -20dp: above the default, and kept.
        drag(capsule.get().sliders().first(), 40)
        assertEquals(-20, broadcasts(IslandBridge.ACTION_CONFIG).last().getIntExtra(IslandBridge.EXTRA_Y_DP, 0))
        // Cleared so the service started by pause can be read next.
        shadowOf(app).clearStartedServices()
        // Leaving the screen hides the preview; opened again, it shows the saved height.
        capsule.pause()
        assertEquals(1, broadcasts(IslandBridge.ACTION_HIDE_PREVIEW).size)
        // Besides the broadcast, pause starts a service with the fallback hide action.
        assertEquals("com.example.dynamicislandxposed.HIDE_PREVIEW_FALLBACK", shadowOf(app).nextStartedService.action)
        val again = Robolectric.buildActivity(IslandPositionActivity::class.java, capsuleIntent).setup().get()
        // The last TextView in the slider row is its value label, read back from the saved value.
        assertEquals("垂直位置 -20dp", textViews(again.sliders().first()).last().text.toString())
    }

    /** Android refusing to start the app's service, as it may for an app in the background. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class NoServiceStarts : ShadowContextImpl() {
        @Implementation
        override fun startService(service: Intent?): ComponentName = throw IllegalStateException("Not allowed to start service")
    }

    @Test
    @Config(shadows = [NoServiceStarts::class])
    fun leavingThePreviewingCapsuleScreenSavesWhenTheServiceCannotStart() {
        // An explicit intent built by hand, since this test never opens MainActivity.
        val intent = Intent(app, IslandPositionActivity::class.java).putExtra(IslandPositionActivity.EXTRA_SECTION, IslandPositionActivity.SECTION_CAPSULE)
        val capsule = Robolectric.buildActivity(IslandPositionActivity::class.java, intent).setup()
        drag(capsule.get().sliders().first(), 100, release = false)
        idle(150)
        capsule.pause()
        // The test passes only if the failed preview start does not stop pause from saving the
        // dragged value.
        assertEquals(40, IslandPrefs.load(app).yDp)
    }

    private fun IslandPositionActivity.sliders(): List<Ui.SliderRow> {
        // Stops at each SliderRow without looking inside it and keeps layout order, so first() is
        // the topmost slider.
        fun walk(v: View): List<Ui.SliderRow> = when (v) {
            is Ui.SliderRow -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(window.decorView)
    }

    @Test
    fun appearanceSwitchesSaveAndReachTheirReadersAndTheHook() {
        val a = start()
        a.click("外观")
        shadowOf(app).clearBroadcastIntents()
        a.switch("花自动贴进摄像头").performClick()
        // Both the direct reader and the loaded config follow the switch.
        assertTrue(IslandPrefs.flowerInCutout(app) && IslandPrefs.load(app).flowerInCutout)
        assertTrue(broadcasts(IslandBridge.ACTION_CONFIG).last().getBooleanExtra(IslandBridge.EXTRA_FLOWER_CUTOUT, false))

        // Hide-cutout travels only in HOST_MODE; the switch starts off and its reader follows it.
        assertFalse(a.switch("隐藏摄像头挖孔黑边").isChecked)
        a.switch("隐藏摄像头挖孔黑边").performClick()
        assertTrue(IslandPrefs.hideCutout(app))
        assertTrue(broadcasts(IslandBridge.ACTION_HOST_MODE).last().getBooleanExtra(IslandBridge.EXTRA_HIDE_CUTOUT, false))
        a.switch("隐藏摄像头挖孔黑边").performClick()
        assertFalse(IslandPrefs.hideCutout(app))
        assertFalse(broadcasts(IslandBridge.ACTION_HOST_MODE).last().getBooleanExtra(IslandBridge.EXTRA_HIDE_CUTOUT, true))

        a.switch("胶囊动画").performClick()
        // The switch drives the saved preference and CapsuleSwipe's shared flag, and the config
        // broadcast carries it.
        assertFalse(IslandPrefs.animationsEnabled(app) || CapsuleSwipe.animationsEnabled)
        assertFalse(broadcasts(IslandBridge.ACTION_CONFIG).last().getBooleanExtra(IslandBridge.EXTRA_ANIMATIONS_ENABLED, true))
        a.switch("胶囊动画").performClick()
        // A second click restores the shared flag.
        assertTrue(CapsuleSwipe.animationsEnabled)

        a.switch("黑色控制面板").performClick()
        // The control-panel switch starts on, so one click turns it off.
        assertFalse(IslandPrefs.controlPanelEnabled(app))
    }

    @Test
    fun notifyMediaAndNavSettingsSaveUnderTheKeysTheirReadersRead() {
        val a = start()
        // Each entry gives the page, the switch title and a reader for the value the switch should
        // set.
        val switches = listOf<Triple<String, String, (Context) -> Boolean>>(
            Triple("通知", "清除通知栏原通知") { IslandPrefs.load(it).clearNotifOnDismiss },
            Triple("通知", "点消息跳应用用小窗", IslandPrefs::jumpSmallWindow),
            Triple("通知", "下载任务胶囊", IslandPrefs::downloadIslandEnabled),
            Triple("通知", "通话胶囊", IslandPrefs::callIslandEnabled),
            Triple("媒体", "开始播放时自动弹出") { IslandPrefs.load(it).mediaAutoPop },
            Triple("媒体", "上滑回缩 / 左右滑暂停") { IslandPrefs.load(it).mediaSwipe },
            Triple("媒体", "接管原生媒体面板", IslandPrefs::mediaHostPanel),
            Triple("导航", "导航胶囊（实况）", IslandPrefs::navIslandEnabled),
        )
        for ((page, title, reader) in switches) {
            a.open(page)
            val s = a.switch(title)
            // The switch shows the reader's default, and each flip reaches the reader.
            assertEquals(title, reader(app), s.isChecked)
            // Two flips leave each switch at its default, so later entries and tests start from
            // known values.
            repeat(2) { s.performClick(); assertEquals(title, s.isChecked, reader(app)) }
        }

        // Collapse delay: step 9 is 10 s.
        a.open("媒体")
        idle(20)
        // row() returns the title's grandparent, which for a slider is the SliderRow itself.
        val delay = a.row("收起延时") as Ui.SliderRow
        assertEquals("3 秒", textViews(delay).last().text)
        drag(delay, 9)
        assertEquals(10_000L, IslandPrefs.load(app).mediaCollapseMs)
        assertEquals("10 秒", textViews(delay).last().text)

        // Avoid margin: step 10 is 40dp, and live capsules are told to move.
        var told = 0
        val observer = { told++; Unit }
        // A counter is registered with LiveReserve and removed in finally, so the shared registry
        // does not carry it into other tests.
        LiveReserve.observe(observer)
        try {
            a.open("导航")
            idle(20)
            val avoid = a.row("避让原生灵动岛") as Ui.SliderRow
            // The avoid slider starts at 76dp.
            assertEquals("76dp", textViews(avoid).last().text)
            drag(avoid, 10)
            assertEquals(40, IslandPrefs.liveAvoidDp(app))
            assertTrue(told > 0)
        } finally { LiveReserve.unobserve(observer) }
    }

    @Test
    fun systemAndToolsReachHostRootServiceAndDiagnostics() {
        val a = start()
        a.click("系统")
        shadowOf(app).clearBroadcastIntents()
        a.switch("接管状态栏").performClick()
        assertTrue(IslandPrefs.systemUiHost(app))
        // Turning the host on sends exactly one host-mode broadcast, and it carries the enabled
        // flag.
        assertTrue(broadcasts(IslandBridge.ACTION_HOST_MODE).single().getBooleanExtra(IslandBridge.EXTRA_HOST_ENABLED, false))
        a.switch("接管状态栏").performClick()

        // Root actions run RootShell off the UI thread and show what it returned: the build's tests see a phone
        // without root (no su on the PATH), so each ends in RootShell's failure. Cancel runs nothing.
        fun result(open: () -> Unit): String {
            val before = dialog()
            open()
            waitFor { dialog() !== before }
            return shadowOf(dialog()).message.toString()
        }
        for (row in listOf("重启作用域", "重启 Zygote")) {
            a.click(row)
            val confirm = dialog()
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            Thread.sleep(300); idle()
            // After Cancel, waiting and idling still show the same confirm dialog, so no command
            // ran and no result appeared.
            assertTrue(dialog() === confirm)
            a.click(row)
            val failed = result { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            // The message starts with RootShell's failure text for exit code -1, then the
            // exception text.
            assertTrue(failed, failed.startsWith("失败（退出码：-1）\n\nCannot run program \"su\""))
        }
        val check = result { a.click("root 自检") }
        assertEquals("root 自检", shadowOf(dialog()).title)
        assertTrue(check, check.startsWith("退出码：-1\n\nCannot run program \"su\""))

        a.open("工具")
        // Test bubble: the service gets it and it lands in the inbox as a real message.
        shadowOf(app).clearStartedServices()
        a.click("测试气泡胶囊")
        val bubble = shadowOf(app).nextStartedService
        assertEquals(IslandOverlayService.ACTION_SHOW_ISLAND, bubble.action)
        IslandInbox.clear()
        // The captured intent is given to a real service so the bubble goes through its normal
        // command path into the inbox.
        Robolectric.buildService(IslandOverlayService::class.java, bubble).create().startCommand(0, 1)
        assertEquals("晚上一起吃饭吗？", IslandInbox.current()!!.text)
        assertEquals("com.tencent.mm", IslandInbox.current()!!.pkg)

        a.click("关于与支持")
        assertTrue(shadowOf(dialog()).message.startsWith("版本 1.03.23"))

        // Check takeover: ping, SystemUI's answer reaches the running service, the row shows it after 800 ms.
        assertTrue(a.row("检测接管").let { textViews(it)[2].text.contains("未注入") })
        shadowOf(app).clearBroadcastIntents()
        a.click("检测接管")
        assertEquals(1, broadcasts(IslandBridge.ACTION_PING).size)
        shadowOf(app).grantPermissions(Manifest.permission.STATUS_BAR_SERVICE)   // SystemUI holds it
        IslandBridge.pongHost(app, 9999, true, "diag-from-host")
        idle(800)
        assertTrue(a.row("检测接管").let { textViews(it)[2].text.contains("已注入") })

        a.click("通知诊断")
        idle(800)
        // The diagnostics dialog has a custom view holding exactly one TextView.
        fun diag() = textViews(shadowOf(dialog()).view).single().text.toString()
        assertTrue(diag(), "已注入" in diag() && "diag-from-host" in diag() && "通知使用权：未开启" in diag())
        // Grab a frame: the forced ping's stack probe lands in the diagnostics.
        a.click("抓一帧顶部结构")
        // The grab sends a ping with the force-capture flag set.
        assertTrue(broadcasts(IslandBridge.ACTION_PING).last().getBooleanExtra(IslandBridge.EXTRA_FORCE_CAPTURE, false))
        IslandBridge.stackProbe(app, "通知行=2", true)
        // 900 ms gives the probe result time to reach the diagnostics text.
        idle(900)
        assertTrue(diag(), "顶部结构：\n通知行=2" in diag())
    }
}
