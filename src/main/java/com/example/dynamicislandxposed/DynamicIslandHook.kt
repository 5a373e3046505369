/*
 * Runs inside the system server and the SystemUI main process. It hooks the methods through which
 * notifications are posted, filters each post, and sends the title and text of accepted posts to
 * IslandOverlayService on the main thread. A broadcast receiver registered in the same process
 * takes commands from the app: package lists, layout config, previews, host mode and others. These
 * commands update the volatile fields that the hook callbacks read on binder threads, or are
 * passed on to IslandSystemUiHost. Until that receiver is registered, the filter uses the initial
 * allow list and the default config, so the bootstrap and retry steps matter.
 */
package com.example.dynamicislandxposed

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.View
import java.io.File
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One instance holds the hook state for one process. In the system server only the notification
 * and systemReady hooks are installed; in SystemUI the listener, cutout, status bar, clock and
 * host bootstrap hooks are installed. Both paths end in handleNotification and share the same
 * receiver setup.
 */
@Suppress("DEPRECATION")
class DynamicIslandHook {
    /**
     * The candidate class tables and the stateless notification classifiers live here. clockHooked
     * also lives here, so every instance in a process shares it.
     */
    companion object {
        private const val TAG = "DynamicIsland"
        private const val PKG_SYSTEMUI = "com.android.systemui"

        /**
         * These are tried in order against the SystemUI class loader, and names that fail to
         * resolve are skipped. The escaped dollar sign keeps Kotlin from reading the nested class
         * name as a string template. Each class found can add up to MAX_HOOK_PER_CLASS hooks.
         */
        private val SYSTEMUI_LISTENER_CLASSES = arrayOf(
            "android.service.notification.NotificationListenerService\$NotificationListenerWrapper",
            "com.android.systemui.statusbar.NotificationListener",
            "com.android.systemui.statusbar.notification.NotificationListener",
            "com.android.systemui.statusbar.phone.NotificationListener",
            "com.meizu.systemui.statusbar.NotificationListener",
            "com.meizu.systemui.notification.NotificationListener",
        )

        /**
         * Each class here that resolves in the system server is scanned by hookServerClass.
         * Several names may resolve at once, and each then adds its own hooks.
         */
        private val SERVER_CLASSES = arrayOf(
            "com.android.server.notification.NotificationManagerService",
            "com.android.server.notification.FlymeNotificationManagerService",
            "com.meizu.server.notification.NotificationManagerService",
            "com.meizu.notification.NotificationManagerService",
        )

        /**
         * These are matched as case-insensitive substrings of method names. For example,
         * onNotificationPosted passes through "post", and a name containing none of these
         * fragments is never considered.
         */
        private val SERVER_KEYWORDS = arrayOf("enqueue", "post", "notify", "publish", "show", "dispatch")

        /**
         * Only successful hooks count toward this cap. The order of getDeclaredMethods is
         * unspecified, so when more than eight methods match, which ones get hooked can differ
         * between runs.
         */
        private const val MAX_HOOK_PER_CLASS = 8
        /**
         * Marks clock views that already have the tap listener, so the three hooked clock methods
         * do not install it again. The keys are weak, so a detached clock view can still be
         * collected.
         */
        private val clockHooked = WeakHashMap<View, Boolean>()

        /**
         * A post counts as persistent if either flag bit is set or the foreground-service extra is
         * true. handleNotification consults this only when handleOngoing is false.
         */
        internal fun isPersistent(n: Notification): Boolean {
            val flags = n.flags
            if (flags and Notification.FLAG_ONGOING_EVENT != 0) return true
            if (flags and Notification.FLAG_NO_CLEAR != 0) return true
            // When extras is null, the safe call gives null, which is not equal to true, so the
            // check is false and nothing is thrown.
            if (n.extras?.getBoolean("android.foregroundService", false) == true) return true
            return false
        }

        /**
         * Checks run cheapest first: the category, then the progress extras, then a keyword plus
         * number test on the text. Example: max 100 and progress 40 returns true; progress 100 is
         * outside 0 until 100, so it falls through to the text test.
         */
        internal fun isProgressNotification(n: Notification): Boolean {
            val extras = n.extras ?: return false
            // "progress" is the value of Notification.CATEGORY_PROGRESS. runCatching guards the
            // read against a field access that throws.
            val category = runCatching { n.category }.getOrNull()
            if (category == "progress") return true
            // Both progress extras default to -1, so a missing extra never looks like a valid
            // progress value. An indeterminate bar with no progress set returns true.
            val progressMax = extras.getInt(Notification.EXTRA_PROGRESS_MAX, -1)
            val progress = extras.getInt(Notification.EXTRA_PROGRESS, -1)
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false) && progress < 0) return true
            if (progressMax > 0 && progress in 0 until progressMax) return true
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
            val joined = "$title $text $big"
            // A transfer keyword alone is not enough; a percentage or a speed must appear as well.
            val keywords = listOf("下载", "安装", "更新中", "传输", "备份", "复制中", "同步中")
            // With no keyword present, the method returns false even if the text contains a
            // percentage.
            if (keywords.none { joined.contains(it) }) return false
            // The lookbehind stops a match from starting inside a longer number: "45%" matches,
            // but "1234%" does not. The speed pattern accepts forms like "1.5 MB/s" or "800kb/s",
            // because case is ignored.
            return Regex("(?<!\\d)\\d{1,3}%").containsMatchIn(joined) ||
                Regex("\\d+(\\.\\d+)?\\s*(B|KB|MB|GB)/s", RegexOption.IGNORE_CASE).containsMatchIn(joined)
        }
    }

    /**
     * The context of the process this hook bound to. handleNotification and the receiver branches
     * fall back to it when the broadcast context or resolveContext gives nothing. It is written
     * from hook threads and read on the main thread, hence the volatile.
     */
    @Volatile private var appContext: Context? = null
    /**
     * This is set only after registerReceiver succeeds. It stops the bootstrap retries and is the
     * flag checked twice in ensureReceiverRegistered.
     */
    @Volatile private var isReceiverRegistered: Boolean = false
    /**
     * Written once, after the SystemUI listener scan. Only hostDiag reads it.
     */
    @Volatile private var hookedListenerCount: Int = 0
    /**
     * Set once DisplayCutoutBaseView resolves and the hook block finishes, even when drawCutouts
     * itself was not found. A second hookCutout call then does nothing.
     */
    @Volatile private var cutoutHooked: Boolean = false
    /**
     * Starts false. dispatchToHost ignores SHOW_TO_HOST until a HOST_MODE broadcast enables it.
     */
    @Volatile private var hostMode: Boolean = false
    /**
     * Counts status bar classes that resolved, including ones whose hook then failed. It is only
     * reported in hostDiag.
     */
    @Volatile private var statusBarCandidateCount: Int = 0

    /**
     * Holds one default package until the first UPDATE_PACKAGES broadcast replaces its contents. A
     * copy-on-write set lets binder threads read it while the receiver clears it and adds to it.
     */
    private val allowedPackages = CopyOnWriteArraySet(listOf("com.tencent.mm"))
    private val blockedPackages = CopyOnWriteArraySet<String>()
    /**
     * Shared by the server scan and the SystemUI scan, so a method reached through two class names
     * is hooked only once.
     */
    private val hookedSignatures = CopyOnWriteArraySet<String>()
    /**
     * All overlay starts and host UI calls are posted through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The whole object is replaced, never changed in place, by the CONFIG, PREVIEW, SHOW_TO_HOST
     * and HOST_FLOWER branches. startFallback reads whichever snapshot is current when it runs.
     */
    @Volatile private var config = IslandPrefs.Snapshot(yDp = IslandPrefs.DEFAULT_Y_DP, xDp = IslandPrefs.DEFAULT_X_DP, widthPercent = IslandPrefs.DEFAULT_WIDTH_PERCENT)
    /**
     * When false, posts that isPersistent accepts are dropped. UPDATE_PACKAGES sets it and
     * defaults to true when the extra is absent.
     */
    @Volatile private var handleOngoing = true
    /**
     * The drawCutouts hook reads this on every draw, so a HOST_MODE change applies from the next
     * draw without hooking again.
     */
    @Volatile private var hideCutout = true

    /**
     * Holds the key and time of the last accepted post across all packages. Only the synchronized
     * handleNotification touches these two fields.
     */
    private var lastKey: String? = null
    private var lastKeyAt: Long = 0L

    /**
     * Maps a notification key to the title and text last shown for it. This plain HashMap is safe
     * here only because handleNotification is synchronized.
     */
    private val recentByNotificationKey = HashMap<String, String>()

    /**
     * Entry point for each loaded package. "android" is the system server; any other package apart
     * from SystemUI is ignored.
     */
    fun onPackageLoaded(packageName: String, cl: ClassLoader) {
        log("onPackageLoaded $packageName")
        when (packageName) {
            "android" -> hookSystemServer(cl)
            PKG_SYSTEMUI -> {
                // SystemUI can run in more than one process, and only the main one gets hooks, so
                // the island is not driven twice.
                val mainProcess = isSystemUiMainProcess()
                if (mainProcess) hookSystemUi(cl)
                else log("skip systemui subprocess")
            }
        }
    }

    // Subprocesses of SystemUI carry a ":suffix" in their command line.
    private fun isSystemUiMainProcess(): Boolean {
        // cmdline is NUL-terminated, so the trim removes the trailing NULs. "com.android.systemui"
        // counts as main and "com.android.systemui:screenshot" does not. If the read fails, the
        // string is empty and is treated as main.
        val cmd = runCatching { File("/proc/self/cmdline").readText().trim('\u0000', '\n', ' ') }.getOrNull().orEmpty()
        return !cmd.contains(':') || cmd.isBlank()
    }

    private fun hookSystemServer(cl: ClassLoader) {
        // systemReady is hooked first so the receiver can be registered in the system server once
        // its context exists. The notification method scan follows.
        hookSystemReady(cl)
        var count = 0
        for (className in SERVER_CLASSES) {
            val clazz = Hooks.findClass(className, cl) ?: continue
            log("server: found $className")
            count += hookServerClass(clazz)
        }
        log("server hooks: $count")
    }

    private fun hookSystemReady(cl: ClassLoader) {
        runCatching {
            // The return inside this inline runCatching block leaves hookSystemReady when
            // ActivityManagerService cannot be found.
            val amsClass = Hooks.findClass("com.android.server.am.ActivityManagerService", cl) ?: return
            Hooks.hookAll(amsClass, "systemReady") { param ->
                val ams = param.thisObject
                // resolveContext looks for a Context in the ActivityManagerService fields
                // mContext, context and mSystemContext before it tries the current application.
                val ctx = resolveContext(ams)
                if (ctx != null) ensureReceiverRegistered(ctx)
            }
        }.onFailure { log("hook systemReady failed: ${it.message}") }
    }

    /**
     * Hooks non-abstract, non-native methods whose names contain a SERVER_KEYWORDS fragment and
     * that take a Notification, a StatusBarNotification or a type whose name ends in
     * NotificationRecord. Returns how many hooks succeeded in this class.
     */
    private fun hookServerClass(clazz: Class<*>): Int {
        val methods = runCatching { clazz.declaredMethods }.getOrNull() ?: return 0
        var count = 0
        for (m in methods) {
            if (count >= MAX_HOOK_PER_CLASS) break
            if (Modifier.isAbstract(m.modifiers) || Modifier.isNative(m.modifiers)) continue
            val name = m.name
            if (SERVER_KEYWORDS.none { name.contains(it, ignoreCase = true) }) continue
            val params = m.parameterTypes
            val hasNotif = params.any { it == Notification::class.java || it == StatusBarNotification::class.java || it.name.endsWith("NotificationRecord") }
            if (!hasNotif) continue

            // The key is the class, the method name and the parameter types as formatted by
            // serverClassSignature, so overloads get distinct keys.
            val sig = "${clazz.name}#${name}${params.joinToString(",", transform = serverClassSignature)}"
            // add returns false if the key is already present, so the method is skipped.
            if (!hookedSignatures.add(sig)) continue

            runCatching {
                // The callback runs on whatever thread calls the hooked method, which is why
                // handleNotification is synchronized.
                Hooks.hookMethod(m) { param -> onServerNotification(param) }
                log("server hooked $sig")
                count++
            }.onFailure { log("server hook failed $sig -> ${it.message}") }
        }
        return count
    }

    /**
     * No StatusBarNotification is passed on this path, so handleNotification gets null for sbn.
     * The group check and the per-key dedup do not apply here. A post is also dropped when no
     * package-like string is found in the arguments.
     */
    private fun onServerNotification(param: HookParam) {
        runCatching {
            val pkg = resolvePackage(param.args) ?: return
            val n = resolveNotification(param.args) ?: return
            handleNotification(pkg, n, null)
        }.onFailure { log("server handle failed: ${it.message}") }
    }

    private fun hookSystemUi(cl: ClassLoader) {
        var count = 0
        for (className in SYSTEMUI_LISTENER_CLASSES) {
            val clazz = Hooks.findClass(className, cl) ?: continue
            log("systemui: found $className")
            count += hookPostedMethods(clazz)
        }
        // Written only after all listener classes are scanned, so hostDiag reports the total.
        hookedListenerCount = count
        log("systemui hooks: $count")
        // The cutout, status bar, clock and bootstrap hooks are installed even when no listener
        // class was found.
        hookCutout(cl)
        hookStatusBarInject(cl)
        hookClockTap(cl)
        installHostBootstrap(cl)
    }

    private fun installHostBootstrap(cl: ClassLoader) {
        // Binding is tried from three sources: resolveContext right away,
        // ActivityThread.currentApplication loaded through the SystemUI class loader, and the
        // Application.onCreate hook.
        tryBindHost(resolveContext(null), "direct")
        runCatching {
            val atClass = Hooks.findClass("android.app.ActivityThread", cl)
            val cur = atClass?.getMethod("currentApplication")?.invoke(null) as? Context
            if (cur != null) tryBindHost(cur, "currentApplication")
        }.onFailure { log("currentApplication failed: ${it.message}") }
        hookApplicationCreate(cl)
        // Retry binding with growing delays until the receiver is registered.
        var delay = 0L
        // The gaps 1, 1, 2, 3, 5 are multiplied by 500 ms and added up, so retries fire at 500,
        // 1000, 2000, 3500 and 6000 ms.
        intArrayOf(1, 1, 2, 3, 5).forEach { s ->
            delay += s * 500L
            // The running total is copied because the lambda captures delay by reference. Without
            // the copy, every retry label would read 6000 by the time it ran.
            val at = delay
            handler.postDelayed({
                // Once the receiver is registered, the remaining scheduled retries do nothing.
                if (!isReceiverRegistered) {
                    val c = appContext ?: resolveContext(null) ?: currentApplication()
                    tryBindHost(c, "retry@${at}ms")
                }
            }, at)
        }
    }

    private fun currentApplication(): Context? =
        runCatching { Hooks.currentApplication() }.getOrNull()

    private fun tryBindHost(ctx: Context?, from: String) {
        if (ctx == null) return
        // Nothing happens only when both the receiver and appContext are set. Otherwise each call
        // overwrites appContext with the newest context.
        if (isReceiverRegistered && appContext != null) return
        // applicationContext can be null early in an Application's life, so the given context
        // itself is used then.
        val host = ctx.applicationContext ?: ctx
        appContext = host
        ensureReceiverRegistered(host)
        // A failure in IslandSystemUiHost.ensure is swallowed, so the bind is still logged and the
        // receiver stays registered.
        runCatching { IslandSystemUiHost.ensure(host) }
        log("host bootstrap from $from, receiver=$isReceiverRegistered")
    }

    private fun hookApplicationCreate(cl: ClassLoader) {
        runCatching {
            val appClass = Hooks.findClass("android.app.Application", cl) ?: return
            Hooks.hookAll(appClass, "onCreate") { param ->
                val ctx = param.thisObject as? Context ?: return@hookAll
                tryBindHost(ctx, "Application.onCreate")
                log("application onCreate captured, context ready")
            }
        }.onFailure { log("hook Application#onCreate failed: ${it.message}") }
    }

    /**
     * Three clock methods are hooked so that whichever runs first on a clock view installs the tap
     * listener.
     */
    private fun hookClockTap(cl: ClassLoader) {
        val clockClasses = arrayOf(
            "com.android.systemui.statusbar.policy.Clock",
            "com.flyme.systemui.statusbar.policy.Clock",
            "com.flyme.systemui.statusbar.policy.FlymeClock",
            "com.flyme.systemui.statusbar.phone.Clock",
            "com.flyme.systemui.statusbar.phone.FlymeClock",
        )
        // One callback serves all hooked methods. installClockClick guards against installing the
        // listener twice on the same view.
        val methodHook: (HookParam) -> Unit = { param ->
            val view = param.thisObject as? View
            if (view != null) installClockClick(view)
        }
        for (name in clockClasses) {
            val c = Hooks.findClass(name, cl) ?: continue
            runCatching {
                Hooks.hookAll(c, "onAttachedToWindow", methodHook)
                Hooks.hookAll(c, "updateClock", methodHook)
                Hooks.hookAll(c, "refreshClock", methodHook)
                log("clock tap hooked: $name")
            }.onFailure { log("clock tap hook failed $name: ${it.message}") }
        }
    }

    private fun installClockClick(view: View) {
        val ctx = view.context ?: return
        // The check and the put happen on the calling thread, and each view gets the listener once
        // until it is collected.
        if (clockHooked[view] == true) return
        clockHooked[view] = true
        view.isClickable = true
        // setOnClickListener replaces any listener the clock view already had. The captured
        // context is the view's context at install time.
        view.setOnClickListener {
            log("clock tapped, open control panel")
            IslandBridge.openPanel(ctx)
        }
    }

    /**
     * Hooks drawCutouts before it runs. While hideCutout is true, the callback presets a null
     * result and flags resultSet. When hideCutout is false, the callback leaves the call
     * untouched.
     */
    private fun hookCutout(cl: ClassLoader) {
        if (cutoutHooked) return
        runCatching {
            val cls = Hooks.findClass("com.android.systemui.DisplayCutoutBaseView", cl)
            if (cls == null) { log("cutout: DisplayCutoutBaseView not found"); return }
            val draw = Hooks.findMethodExact(cls, "drawCutouts", Canvas::class.java)
            if (draw != null) {
                Hooks.hookMethodBefore(draw) { param ->
                    if (hideCutout) {
                        param.result = null
                        param.resultSet = true
                    }
                }
            }
            cutoutHooked = true
            log("cutout: drawCutouts hooked")
        }.onFailure { log("cutout hook failed: ${it.message}") }
    }

    /**
     * statusBarInjectCallback is attached to both onFinishInflate and onAttachedToWindow of each
     * status bar class that resolves. Each class found raises statusBarCandidateCount even if
     * hooking it fails.
     */
    private fun hookStatusBarInject(cl: ClassLoader) {
        val candidates = arrayOf(
            "com.android.systemui.statusbar.phone.StatusBarWindowView",
            "com.flyme.systemui.statusbar.phone.FlymeStatusBarWindowView",
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.statusbar.phone.CentralSurfacesPhoneStatusBarView",
            "com.flyme.systemui.statusbar.phone.FlymePhoneStatusBarView",
            "com.flyme.systemui.statusbar.FlymePhoneStatusBarView",
        )
        for (c in candidates) {
            val cls = Hooks.findClass(c, cl) ?: continue
            statusBarCandidateCount++
            runCatching {
                Hooks.hookAll(cls, "onFinishInflate", statusBarInjectCallback)
                Hooks.hookAll(cls, "onAttachedToWindow", statusBarInjectCallback)
                log("statusbar inject hooked: $c")
            }.onFailure { log("statusbar inject hook failed $c: ${it.message}") }
        }
    }

    /**
     * Builds one line of label=value pairs for PING_HOST. It draws on the receiver state,
     * IslandSystemUiHost, StatusBarIsland, IslandView and IslandWindowDiag. The window failure
     * text is added only when it is not blank. The timestamp is the HH:mm:ss time of this call.
     */
    private fun hostDiag(): String {
        val inj = if (statusBarCandidateCount > 0) "状态栏类=${statusBarCandidateCount}" else "状态栏类=未命中"
        val recv = if (isReceiverRegistered) "已注册" else "未注册"
        val win = IslandSystemUiHost.windowType()
        val ready = if (StatusBarIsland.isReady()) "是" else "否"
        val flower = if (StatusBarIsland.flowerVisible) "在" else "无"
        val err = IslandWindowDiag.lastFailure?.takeIf { it.isNotBlank() }?.let { "｜建窗失败=$it" } ?: ""
        val ctxState = if (appContext != null) "有Context" else "无Context"
        val now = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val flowerSize = StatusBarIsland.sizeDiag()
        val touch = StatusBarIsland.touchPadDiag()
        val cutoutPad = StatusBarIsland.cutoutPadDiag()
        val lastTouch = StatusBarIsland.touchDiag()
        val build = "代码=291(1.03.23)｜进程=${moduleProc()}｜模块=${moduleApkDiag()}"
        return "监听钩子=$hookedListenerCount｜$inj｜接收器=$recv｜窗口类型=$win｜注入就绪=$ready｜注入花=$flower$err｜宿主=$ctxState｜${IslandView.windowStat()}｜${IslandSystemUiHost.miniDiag()}｜${IslandSystemUiHost.flowerDiag()}｜注入花px=$flowerSize｜触碰板=$touch｜挖孔板=$cutoutPad｜触摸=$lastTouch｜自检=$now｜$build"
    }

    /**
     * Finds this pid's entry in runningAppProcesses and gives a value such as
     * "com.android.systemui(1234)". It gives "?" for the name when appContext is null or no entry
     * matches.
     */
    private fun moduleProc(): String {
        val pid = android.os.Process.myPid()
        val name = runCatching {
            val am = appContext?.getSystemService(ActivityManager::class.java)
            am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        }.getOrNull()
        return "${name ?: "?"}($pid)"
    }

    /**
     * Reports where the module code came from. The first choice is the class's code source path
     * plus the version code parsed from that file. Otherwise it gives the fixed fallback label,
     * the file name of the first mapped .apk line that contains "dynamicisland", and the class
     * loader chain.
     */
    private fun moduleApkDiag(): String {
        val cs = runCatching { DynamicIslandHook::class.java.protectionDomain?.codeSource?.location?.path }.getOrNull()
        val map = runCatching {
            // substringAfter(' ') drops the address range of each maps line.
            // substringAfterLast('/') later keeps only the file name.
            File("/proc/self/maps").readLines().map { it.substringAfter(' ').trim() }
                .firstOrNull { it.contains(".apk") && it.contains("dynamicisland") }
        }.getOrNull()
        val loaderChain = runCatching {
            var c: ClassLoader? = DynamicIslandHook::class.java.classLoader
            var depth = 0
            val sb = StringBuilder()
            // Walks at most three loaders up the parent chain, and each simple name ends with '|'.
            while (c != null && depth < 3) {
                sb.append(c.javaClass.simpleName).append('|')
                c = c.parent
                depth++
            }
            sb.toString()
        }.getOrNull()
        val path = cs?.takeIf { it.isNotBlank() } ?: return "内存/未知" + (map?.let { "｜maps=" + it.substringAfterLast('/') } ?: "｜maps=无") + "｜cl=" + (loaderChain ?: "?")
        // Parses the module archive to get its version code, and gives "?" when appContext is null
        // or parsing fails.
        val vc = runCatching { appContext?.packageManager?.getPackageArchiveInfo(path, 0)?.longVersionCode?.toString() }.getOrNull() ?: "?"
        return "$path@vc$vc" + "｜cl=" + (loaderChain ?: "?")
    }

    /**
     * Takes the first StatusBarNotification argument and passes it on. With it, the group check
     * and the per-key dedup in handleNotification apply.
     */
    private fun onStatusBarNotification(param: HookParam) {
        runCatching {
            val args = param.args ?: return
            val sbn = args.filterIsInstance<StatusBarNotification>().firstOrNull() ?: return
            handleNotification(sbn.packageName, sbn.notification, sbn)
        }.onFailure { log("systemui handle failed: ${it.message}") }
    }

    // Posts come in on several binder threads: one post at a time reads and writes the dedup
    // fields below.
    @Synchronized
    private fun handleNotification(pkg: String, n: Notification, sbn: StatusBarNotification?) {
        // The gates run in order: empty package, then system, own app or SystemUI, then blocked,
        // then not allowed. A package in both sets is dropped because blocked is checked first.
        if (pkg.isEmpty()) return
        if (pkg == "android" || pkg == BuildConfig.APPLICATION_ID || pkg == PKG_SYSTEMUI) return
        if (blockedPackages.contains(pkg)) return
        if (!allowedPackages.contains(pkg)) return
        // A group post whose text extra is null is skipped. This applies only on the SystemUI
        // path, where sbn is known.
        if (sbn?.isGroup == true && n.extras?.getCharSequence(Notification.EXTRA_TEXT) == null) return
        if (!handleOngoing && isPersistent(n)) return
        // Progress and media posts never reach the overlay from this method.
        if (isProgressNotification(n)) return
        if (MediaIslandView.isMedia(n)) return
        val extras = n.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (title.isBlank() && text.isBlank()) return

        // Drop identical content posted again within a short window.
        val globalKey = "$pkg|$title|$text"
        val nowGlobal = SystemClock.elapsedRealtime()
        // The window is measured from the last accepted post, because dropped posts do not update
        // lastKeyAt. Repeats at 0, 1000 and 2000 ms: the one at 1000 is dropped (1000 < 1200) and
        // the one at 2000 is shown (2000 ≥ 1200).
        if (globalKey == lastKey && nowGlobal - lastKeyAt < 1200L) return
        lastKey = globalKey
        lastKeyAt = nowGlobal

        // Drop updates of the same notification key whose content did not change.
        val nkey: String = sbn?.key.orEmpty()
        // The separator keeps title "ab" with text "c" distinct from title "a" with text "bc".
        val contentSig = "\u0001$title\u0001$text"
        if (nkey.isNotEmpty() && recentByNotificationKey[nkey] == contentSig) return
        if (nkey.isNotEmpty()) {
            // The size is checked before the insert, so the map holds at most 61 keys before it is
            // cleared. After a clear, an unchanged update to an older key can be shown again.
            if (recentByNotificationKey.size > 60) recentByNotificationKey.clear()
            recentByNotificationKey[nkey] = contentSig
        }

        // A freshly resolved context is preferred over appContext. The post is dropped if neither
        // exists.
        val ctx = resolveContext(null) ?: appContext ?: return
        ensureReceiverRegistered(ctx)
        // The post's contentIntent is forwarded so the overlay can open the source. The preview
        // flag is false for real posts.
        showOnMain(ctx, title, text, pkg, n.contentIntent, false)
    }

    /**
     * Mirrors hookServerClass for SystemUI. A method must take a StatusBarNotification parameter
     * and have a name containing Posted, notify or enqueue, ignoring case. A failed method read is
     * logged and counts as zero hooks.
     */
    private fun hookPostedMethods(clazz: Class<*>): Int {
        val methods = runCatching { clazz.declaredMethods }.getOrElse {
            log("systemui: read methods failed on ${clazz.name}: ${it.message}")
            return 0
        }
        var count = 0

        for (m in methods) {
            if (count >= MAX_HOOK_PER_CLASS) break
            if (Modifier.isAbstract(m.modifiers) || Modifier.isNative(m.modifiers)) continue
            val params = m.parameterTypes
            if (params.none { it == StatusBarNotification::class.java }) continue
            if (listOf("Posted", "notify", "enqueue").none { m.name.contains(it, ignoreCase = true) }) continue

            val signature = "${clazz.name}#${m.name}${params.joinToString(",", transform = postedMethodsSignature)}"
            if (!hookedSignatures.add(signature)) continue

            runCatching {
                Hooks.hookMethod(m) { param -> onStatusBarNotification(param) }
                log("systemui hooked $signature")
                count++
            }.onFailure {
                log("systemui hook failed $signature -> ${it.message}")
            }
        }
        return count
    }

    /**
     * Returns the first string argument that is in the allow list, or else the first one that
     * looks like a package. Example: ("tag", "com.foo.bar") gives "com.foo.bar". A package picked
     * by the fallback may still be rejected in handleNotification.
     */
    private fun resolvePackage(args: Array<Any?>?): String? {
        val all = args?.filterIsInstance<String>().orEmpty()
        return all.firstOrNull { allowedPackages.contains(it) }
            ?: all.firstOrNull { it.looksLikePackage() }
    }

    private fun resolveNotification(args: Array<Any?>?): Notification? {
        args ?: return null
        // Arguments are checked in order. For each one: a Notification itself, then a
        // StatusBarNotification's notification, then an sbn field, then an mNotification field on
        // the wrapper object.
        for (arg in args) {
            if (arg is Notification) return arg
            if (arg is StatusBarNotification) return arg.notification
            if (arg != null) {
                // The return inside the inline lambda leaves resolveNotification. A missing field
                // throws, and runCatching swallows it.
                runCatching {
                    (Hooks.getObjectField(arg, "sbn") as? StatusBarNotification)?.notification?.let { return it }
                }
                runCatching {
                    (Hooks.getObjectField(arg, "mNotification") as? Notification)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Tries, in order: thisObject itself as a Context, three common context fields,
     * Hooks.currentApplication, and finally ActivityThread.currentApplication by reflection. Gives
     * null when all of them fail.
     */
    private fun resolveContext(thisObject: Any?): Context? {
        (thisObject as? Context)?.let { return it }
        thisObject?.let {
            val fromFields = arrayOf("mContext", "context", "mSystemContext")
                .firstNotNullOfOrNull { name -> runCatching { Hooks.getObjectField(it, name) as? Context }.getOrNull() }
            if (fromFields != null) return fromFields
        }
        runCatching { Hooks.currentApplication() }.getOrNull()?.let { return it }
        return runCatching {
            val atClass = Class.forName("android.app.ActivityThread")
            val method = atClass.getMethod("currentApplication")
            method.invoke(null) as? Context
        }.getOrNull()
    }

    /**
     * Example: "a.b.c" has length 5, no whitespace and two dots, so it passes. "com.example" has
     * only one dot, so it fails.
     */
    private fun String.looksLikePackage(): Boolean =
        this.length in 3..120 && !this.any { it.isWhitespace() } && this.count { it == '.' } >= 2

    private fun showOnMain(ctx: Context, title: String, text: String, pkg: String, pendingIntent: PendingIntent?, preview: Boolean) {
        // Hook callbacks run on binder threads, so the service start is moved onto the main
        // looper.
        handler.post { startFallback(ctx, title, text, pkg, pendingIntent, preview) }
    }

    /**
     * Sends an explicit intent to IslandOverlayService with the content and the current layout
     * config. If startService throws, as background start limits can cause, it sends the same
     * intent through a PendingIntent instead.
     */
    private fun startFallback(ctx: Context, title: String, text: String, pkg: String, pendingIntent: PendingIntent?, preview: Boolean) {
        val i = Intent().apply {
            setClassName(BuildConfig.APPLICATION_ID, IslandOverlayService::class.java.name)
            action = "com.example.dynamicislandxposed.SHOW_ISLAND_FALLBACK"
            putExtra("extra_title", title)
            putExtra("extra_text", text)
            putExtra("extra_pkg", pkg)
            putExtra("extra_pending_intent", pendingIntent)
            putExtra("extra_preview", preview)
            putExtra("extra_y_dp", config.yDp)
            putExtra("extra_x_dp", config.xDp)
            putExtra("extra_width_percent", config.widthPercent)
            putExtra("extra_from_hook", true)
        }
        val started = runCatching { ctx.startService(i) }
        if (started.isSuccess) return
        runCatching {
            // The fixed request code together with FLAG_UPDATE_CURRENT reuses one PendingIntent,
            // and each use replaces its extras.
            val pi = PendingIntent.getService(
                ctx, 1001, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            pi.send()
        }.onFailure { log("fallback dispatch failed: ${it.message}") }
    }

    /**
     * Double-checked registration. The volatile flag lets the fast path skip the lock. The lock is
     * the instance monitor that handleNotification also holds, and it is re-entered when called
     * from there.
     */
    private fun ensureReceiverRegistered(ctx: Context) {
        if (isReceiverRegistered) return
        synchronized(this) {
            if (isReceiverRegistered) return

            // Every action added here has a matching branch in onReceive.
            val filter = IntentFilter().apply {
                addAction("com.example.dynamicislandxposed.UPDATE_PACKAGES")
                addAction("com.example.dynamicislandxposed.CONFIG")
                addAction("com.example.dynamicislandxposed.PREVIEW")
                addAction("com.example.dynamicislandxposed.HIDE_ISLAND")
                addAction("com.example.dynamicislandxposed.HIDE_PREVIEW")
                addAction("com.example.dynamicislandxposed.HOST_MODE")
                addAction("com.example.dynamicislandxposed.SHOW_TO_HOST")
                addAction("com.example.dynamicislandxposed.PING_HOST")
                addAction("com.example.dynamicislandxposed.MINI_JUMP")
                addAction("com.example.dynamicislandxposed.HOST_FLOWER")
                addAction("com.example.dynamicislandxposed.REMOVE_MESSAGE")
                addAction("com.example.dynamicislandxposed.CAPSULE_TIMER")
                addAction("com.example.dynamicislandxposed.CALL_SPEAKER")
                addAction("com.example.dynamicislandxposed.MEDIA_LAYOUT")
            }
            val receiver = object : BroadcastReceiver() {
                // A receiver registered with a null scheduler runs on the main thread, so the
                // handler.post calls below run after the current broadcast returns.
                override fun onReceive(context: Context?, intent: Intent?) {
                    intent ?: return
                    when (intent.action) {
                        "com.example.dynamicislandxposed.UPDATE_PACKAGES" -> {
                            // Without the list extra, nothing changes, not even handleOngoing. The
                            // app's own package is never allowed, and blank entries are left out
                            // of the blocked list.
                            val addPackages = intent.getStringArrayListExtra("extra_package_list") ?: return
                            handleOngoing = intent.getBooleanExtra("extra_handle_ongoing", true)
                            allowedPackages.clear()
                            val imPackages = addPackages.filter { it != BuildConfig.APPLICATION_ID }
                            allowedPackages.addAll(imPackages)
                            blockedPackages.clear()
                            val blocked = intent.getStringArrayListExtra("extra_blocked_list").orEmpty()
                            blockedPackages.addAll(blocked.filter { it.isNotBlank() })
                            log("updated packages: $allowedPackages blocked=$blockedPackages handleOngoing=$handleOngoing")
                        }
                        "com.example.dynamicislandxposed.CONFIG" -> {
                            // Extras that are missing keep their previous config values, because
                            // the current snapshot is the fallback.
                            config = intent.toSnapshot(config)
                            val topPkgs = intent.getStringArrayExtra("top_pkgs")?.toList().orEmpty()
                            handler.post { IslandSystemUiHost.updateConfig(config, topPkgs) }
                            log("config updated: $config")
                        }
                        "com.example.dynamicislandxposed.PREVIEW" -> {
                            // A preview carries no PendingIntent and has the preview flag set. It
                            // uses the layout values from this intent.
                            val ctx = context ?: Hooks.currentApplication() ?: return
                            config = intent.toSnapshot(config)
                            val title = intent.getStringExtra("extra_title").orEmpty()
                            val text = intent.getStringExtra("extra_text").orEmpty()
                            val pkg = intent.getStringExtra("extra_pkg").orEmpty()
                            showOnMain(ctx, title, text, pkg, null, true)
                        }
                        "com.example.dynamicislandxposed.HIDE_ISLAND" -> {
                            // Asks the overlay service to hide the island. A start failure is only
                            // logged.
                            val ctx = context ?: return
                            handler.post {
                                runCatching {
                                    val i = Intent().apply {
                                        setClassName(
                                            BuildConfig.APPLICATION_ID,
                                            IslandOverlayService::class.java.name
                                        )
                                        action = "com.example.dynamicislandxposed.HIDE_ISLAND_FALLBACK"
                                    }
                                    ctx.startService(i)
                                }.onFailure { log("hide dispatch failed: ${it.message}") }
                            }
                        }
                        "com.example.dynamicislandxposed.HIDE_PREVIEW" -> {
                            handler.post { runCatching { IslandSystemUiHost.hidePreview() }.onFailure { log("hide preview failed: ${it.message}") } }
                        }
                        "com.example.dynamicislandxposed.CAPSULE_TIMER" -> {
                            // Missing extras default to a 3000 ms duration and a deadline of 0. An
                            // event value that matches no constant is ignored.
                            val event = intent.getIntExtra("extra_capsule_event", 0)
                            val duration = intent.getLongExtra("extra_capsule_duration", 3000L)
                            val deadline = intent.getLongExtra("extra_capsule_deadline", 0L)
                            when (event) {
                                IslandBridge.CAPSULE_EVENT_SHOW -> CapsuleCountdown.remoteShow(duration, deadline)
                                IslandBridge.CAPSULE_EVENT_DOWN -> CapsuleCountdown.remoteTouchDown()
                                IslandBridge.CAPSULE_EVENT_UP -> CapsuleCountdown.remoteTouchUp(duration, deadline)
                                IslandBridge.CAPSULE_EVENT_COLLAPSE -> CapsuleCountdown.remoteCollapse()
                            }
                        }
                        "com.example.dynamicislandxposed.MEDIA_LAYOUT" -> {
                            val expanded = intent.getBooleanExtra("extra_media_expanded", false)
                            handler.post { runCatching { IslandSystemUiHost.onMediaLayout(expanded) }.onFailure { log("media layout failed: ${it.message}") } }
                        }
                        "com.example.dynamicislandxposed.HOST_FLOWER" -> {
                            val ctx = context ?: appContext ?: currentApplication() ?: return
                            val badge = intent.getIntExtra("extra_badge", 0)
                            val apps = intent.getStringArrayExtra("top_pkgs")?.toList().orEmpty()
                            // The config is replaced only when the dock extra is present;
                            // otherwise it is left untouched.
                            if (intent.hasExtra("extra_dock_dp")) config = intent.toSnapshot(config)
                            handler.post {
                                // lastIconPkgs is set before updateConfig, so the flower draws
                                // with this broadcast's apps.
                                IslandSystemUiHost.lastIconPkgs = apps
                                runCatching {
                                    IslandSystemUiHost.updateConfig(config, apps)
                                    IslandSystemUiHost.showFlowerOnly(
                                        ctx, badge,
                                        intent.getBooleanExtra("extra_media_docked", false),
                                        intent.getBooleanExtra("extra_media_live", false)
                                    )
                                }
                            }
                        }
                        "com.example.dynamicislandxposed.PING_HOST" -> {
                            val ctx = context ?: appContext ?: currentApplication() ?: return
                            val type = IslandSystemUiHost.windowType()
                            handler.post {
                                // A forced capture resets the stack probe, scans, and sends its
                                // best snapshot, or the summary when that is blank, before the
                                // pong.
                                if (intent.getBooleanExtra("extra_force_capture", false)) {
                                    IslandStackProbe.forceNextSnapshot()
                                    runCatching { IslandStackProbe.scanNow() }.onFailure { log("stack probe failed: ${it.message}") }
                                    val snap = IslandStackProbe.best().ifBlank { IslandStackProbe.summary() }
                                    runCatching { IslandBridge.stackProbe(ctx, snap, true) }
                                }
                                // hostDiag is built twice, once for the pong and once for the log,
                                // so the two timestamps can differ.
                                runCatching { IslandBridge.pongHost(ctx, type, true, hostDiag()) }
                                log("host ping -> pong type=$type diag=${hostDiag()}")
                            }
                        }
                        "com.example.dynamicislandxposed.HOST_MODE" -> {
                            // hideCutout defaults to true when the extra is missing. Turning host
                            // mode off tears the SystemUI host down straight away.
                            hostMode = intent.getBooleanExtra("extra_host_enabled", false)
                            hideCutout = intent.getBooleanExtra("extra_hide_cutout", true)
                            log("host mode=$hostMode hideCutout=$hideCutout")
                            if (!hostMode) IslandSystemUiHost.destroy()
                        }
                        "com.example.dynamicislandxposed.MINI_JUMP" -> {
                            val ctx = context ?: appContext ?: currentApplication() ?: return
                            // getSentFromUid and getSentFromPackage exist only on newer Android
                            // releases. Where a call throws, -1 and null are passed on.
                            val senderUid = runCatching { getSentFromUid() }.getOrDefault(-1)
                            val caller = runCatching { getSentFromPackage() }.getOrNull()
                            handler.post {
                                runCatching {
                                    IslandSystemUiHost.handleMiniJump(ctx, intent, senderUid, caller)
                                }.onFailure { log("mini jump failed: ${it.message}") }
                            }
                        }
                        "com.example.dynamicislandxposed.SHOW_TO_HOST" -> {
                            // A SHOW_TO_HOST broadcast with no context at all is only logged and
                            // dropped.
                            val ctx = context ?: appContext ?: Hooks.currentApplication()
                            if (ctx != null) {
                                handler.post { dispatchToHost(ctx, intent) }
                            } else log("host show skipped: no context")
                        }
                        "com.example.dynamicislandxposed.CALL_SPEAKER" -> {
                            val on = intent.getBooleanExtra("extra_speaker_on", false)
                            // When the broadcast context is null, a resolved context is used. The
                            // result is only logged.
                            val ok = CallAudioRoute.apply(context ?: resolveContext(null), on)
                            log("call speaker on=$on → $ok")
                        }
                        "com.example.dynamicislandxposed.REMOVE_MESSAGE" -> {
                            // The text may be null; IslandSystemUiHost.removeMessage gets it as
                            // is.
                            val pkg = intent.getStringExtra("extra_pkg").orEmpty()
                            val text = intent.getStringExtra("extra_text")
                            handler.post { IslandSystemUiHost.removeMessage(pkg, text) }
                        }
                    }
                }
            }
            runCatching {
                // 只收持有本应用签名权限的发送方（即本应用）的指令
                if (Build.VERSION.SDK_INT >= 33) {
                    // The receiver has to be exported so the app process can reach it.
                    // IslandBridge.PERMISSION limits who can send, and from API 33 the export flag
                    // must be given explicitly.
                    ctx.registerReceiver(receiver, filter, IslandBridge.PERMISSION, null, Context.RECEIVER_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    ctx.registerReceiver(receiver, filter, IslandBridge.PERMISSION, null)
                }
                // The flag is set only after registration succeeds. A failure leaves it false, so
                // later bind attempts try again.
                isReceiverRegistered = true
                log("bridge receiver registered")
                // Announces the host and its window type to the app as soon as commands can be
                // received.
                runCatching { IslandBridge.pongHost(ctx, IslandSystemUiHost.windowType(), true) }
            }.onFailure {
                log("registerReceiver failed: ${it.message}")
            }
        }
    }

    // Layout values come from the intent; the remaining fields keep the Snapshot defaults.
    private fun Intent.toSnapshot(fallback: IslandPrefs.Snapshot): IslandPrefs.Snapshot =
        IslandPrefs.Snapshot(
            yDp = getIntExtra("extra_y_dp", fallback.yDp),
            xDp = getIntExtra("extra_x_dp", fallback.xDp),
            widthPercent = getIntExtra("extra_width_percent", fallback.widthPercent),
            dockDp = getIntExtra("extra_dock_dp", fallback.dockDp),
            dockXDp = getIntExtra("extra_dock_x_dp", fallback.dockXDp),
            dockYDp = getIntExtra("extra_dock_y_dp", fallback.dockYDp),
            flowerInCutout = getBooleanExtra("extra_flower_cutout", fallback.flowerInCutout),
            animationsEnabled = getBooleanExtra("extra_animations_enabled", fallback.animationsEnabled),
        )

    /**
     * Does nothing until host mode is on. It stores the intent's layout values as the new config,
     * then shows the island in SystemUI with that snapshot and acknowledges it to the app.
     */
    private fun dispatchToHost(ctx: Context, intent: Intent) {
        if (!hostMode) return
        runCatching {
            val snapshot = intent.toSnapshot(config)
            config = snapshot
            // The typed getParcelableExtra exists from API 33; older releases use the untyped
            // form.
            val pi: PendingIntent? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra("extra_pending_intent", PendingIntent::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra("extra_pending_intent")
            }
            val title = intent.getStringExtra("extra_title").orEmpty()
            val text = intent.getStringExtra("extra_text").orEmpty()
            val pkg = intent.getStringExtra("extra_pkg").orEmpty()
            IslandSystemUiHost.show(ctx, title, text, pkg, pi, intent.getBooleanExtra("extra_preview", false), snapshot)
            IslandSystemUiHost.ackNow(ctx)
            log("host: island shown in systemui")
        }.onFailure { log("host show failed: ${it.message}") }
    }

    /**
     * All diagnostic messages go through Hooks.log.
     */
    private fun log(message: String) {
        Hooks.log(message)
    }

}
