/*
 * Starts a target app from a notification PendingIntent or from the package's launcher intent,
 * optionally asking for a small floating window. open() picks the route: with the SystemUI host
 * preference on, it hands off to IslandBridge and arms a 600 ms local fallback; otherwise it tries
 * a PendingIntent created by the target package, then the launcher intent, then any other
 * PendingIntent. makeOptions builds the launch bundle, preferring Flyme's start-window mode and
 * falling back to freeform bounds, and a successful window launch schedules the Flyme mark to be
 * cleared 3 s later. markMiniAck and the delayed check in hostedMiniJump share the three volatile
 * fields, so an acknowledgement must arrive within 600 ms to stop the local launch.
 */
package com.example.dynamicislandxposed

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

// 灵动岛启动管理类：负责应用的启动和小窗模式
object IslandLaunch {
    // 日志标签
    private const val TAG = "DynamicIsland"

    // 自由窗口模式模式常量
    private const val WINDOWING_MODE_FREEFORM = 5

    // 全屏模式模式常量
    private const val WINDOWING_MODE_FULLSCREEN = 1

    // 小窗确认时间戳
    @Volatile private var miniAckAt = 0L

    // 小窗是否已启动
    @Volatile private var miniStarted = false

    // 小窗启动结果原因
    @Volatile private var miniReason = ""

    // 构建启动选项：根据是否使用小窗模式返回不同的 ActivityOptions
    private fun makeOptions(context: Context, pkg: String, mini: Boolean): Bundle? {
        // A failing makeBasic yields null, and callers then start without any options.
        val opts = runCatching { ActivityOptions.makeBasic() }.getOrNull() ?: return null
        // The full-screen path also clears the package's Flyme start-window mark, so an earlier
        // window request does not carry over to this launch.
        if (!mini) {
            setWindowingMode(opts, WINDOWING_MODE_FULLSCREEN)
            backgroundStartMode(opts)
            clearFlymeMini(context, pkg)
            return opts.toBundle()
        }
        // When Flyme accepts the package, the bundle only gains the "start_windowmode" extra, and
        // no bounds or windowing mode are set.
        return if (prepareFlymeMini(context, pkg)) {
            backgroundStartMode(opts)
            opts.toBundle().apply { putBoolean("start_windowmode", true) }
        } else {
            val dm = context.resources.displayMetrics
            val width = dm.widthPixels.toFloat()
            val height = dm.heightPixels.toFloat()
            // A centred window 85% of the width and 65% of the height, e.g. 1080×2400 gives
            // Rect(81, 420, 999, 1980).
            val rect = Rect(
                Math.round(width * 0.075f),
                Math.round(height * 0.175f),
                Math.round(width * 0.925f),
                Math.round(height * 0.825f)
            )
            // If setting the bounds fails, the freeform windowing mode is still applied.
            runCatching { opts.setLaunchBounds(rect) }
            setWindowingMode(opts, WINDOWING_MODE_FREEFORM)
            backgroundStartMode(opts)
            opts.toBundle()
        }
    }

    // 设置窗口模式：通过反射调用 ActivityOptions.setLaunchWindowingMode
    private fun setWindowingMode(opts: ActivityOptions, mode: Int) {
        // Uses reflection, and any failure leaves the options unchanged.
        runCatching {
            ActivityOptions::class.java
                .getMethod("setLaunchWindowingMode", Int::class.javaPrimitiveType)
                .invoke(opts, mode)
        }
    }

    // 设置 Flyme 小窗为启动模式
    private fun prepareFlymeMini(context: Context, pkg: String): Boolean {
        // Returns true only if the class lookup, getInstance and setStartWindowMode all succeed.
        // Without the class it returns false, and makeOptions then uses freeform bounds.
        return runCatching {
            val ext = Class.forName("flyme.view.WindowManagerExt")
            val instance = ext.getMethod("getInstance", Context::class.java).invoke(null, context)
            ext.getMethod("setStartWindowMode", String::class.java).invoke(instance, pkg)
            true
        }.getOrElse { false }
    }

    // 清除 Flyme 小窗配置
    private fun clearFlymeMini(context: Context, pkg: String) {
        // The outer runCatching makes this a no-op where WindowManagerExt cannot be loaded.
        runCatching {
            val ext = Class.forName("flyme.view.WindowManagerExt")
            val instance = ext.getMethod("getInstance", Context::class.java).invoke(null, context)
            // The two-argument overload is tried first. The one-argument form marks the package
            // it is given, so the fallback clears the mark by passing no package.
            runCatching {
                ext.getMethod(
                    "setStartWindowMode",
                    String::class.java,
                    Boolean::class.javaPrimitiveType
                ).invoke(instance, pkg, false)
            }.onFailure { ext.getMethod("setStartWindowMode", String::class.java).invoke(instance, null) }
        }
    }

    // 设置后台启动模式：允许应用在后台启动 Activity
    private fun backgroundStartMode(opts: ActivityOptions) {
        // From API 34 the method is called directly. Older levels look it up by reflection, and if
        // it is absent the options are left as they were.
        when {
            Build.VERSION.SDK_INT >= 34 ->
                runCatching { opts.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED) }
            else ->
                runCatching {
                    ActivityOptions::class.java
                        .getMethod("setPendingIntentBackgroundActivityStartMode", Int::class.javaPrimitiveType)
                        .invoke(opts, ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                }
        }
    }

    // 打开应用：通过 PendingIntent 或包名启动
    fun open(context: Context, pending: PendingIntent?, pkg: String, mini: Boolean = false): Boolean {
        // The stored preference, not the mini argument, decides which window mode the options
        // request. If the preference cannot be read, small window is assumed.
        val wantMini = runCatching { IslandPrefs.jumpSmallWindow(context) }.getOrDefault(true)
        IslandTapDiag.record(context, "open pkg=$pkg mini=$wantMini pending=${pending != null}")
        // The SystemUI hand-off returns true as soon as the request is sent, and its outcome is
        // checked later.
        if (wantMini && pkg.isNotBlank() && hostedMiniJump(context, pkg, pending)) return true
        // Reading the creator is guarded; a null PendingIntent or a failure gives null, which
        // never equals pkg.
        val creator = runCatching { pending?.creatorPackage }.getOrNull()
        val creatorOk = creator == pkg
        if (creatorOk && pending != null && sendPending(context, pending, pkg, wantMini)) return true
        // The mini argument only decides whether the launcher intent is tried before a
        // PendingIntent from another creator.
        if (mini && launchPackage(context, pkg, wantMini)) return true
        // A PendingIntent whose creator differs from the package or is unknown is tried last
        // before the plain launcher launch.
        if (pending != null && creator != pkg) {
            if (sendPending(context, pending, pkg, wantMini)) return true
            Log.d(TAG, "pending send failed for $pkg, fallback to launch")
        }
        return launchPackage(context, pkg, wantMini)
    }

    // 打开 URL
    fun openUrl(context: Context, url: String): Boolean {
        // A blank URL returns false without starting anything.
        if (url.isBlank()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as no activity handling the URI, returns false.
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    // 发送 PendingIntent：使用启动选项发送
    private fun sendPending(context: Context, pending: PendingIntent, pkg: String, mini: Boolean): Boolean {
        val options = runCatching { makeOptions(context, pkg, mini) }.getOrNull()
        // Success only means send did not throw. If the options failed to build, a plain send() is
        // used.
        val ok = runCatching { if (options != null) pending.send(context, 0, null, null, null, null, options) else pending.send() }.isSuccess
        if (ok) scheduleClearFlymeMini(context, pkg, mini)
        return ok
    }

    // 调度清除 Flyme 小窗配置（延迟 3 秒）
    private fun scheduleClearFlymeMini(context: Context, pkg: String, mini: Boolean) {
        // Only window launches with a package schedule a clear, and it runs on the main looper
        // whatever thread called.
        if (!mini || pkg.isBlank()) return
        Handler(Looper.getMainLooper()).postDelayed({ clearFlymeMini(context, pkg) }, 3_000L)
    }

    // 通过包名启动应用
    fun launchPackage(context: Context, pkg: String, mini: Boolean = true): Boolean {
        if (pkg.isBlank()) return false
        val intent = runCatching { context.packageManager.getLaunchIntentForPackage(pkg) }.getOrNull() ?: return false
        // NEW_TASK is needed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val bundle = runCatching { makeOptions(context, pkg, mini) }.getOrNull()
        return runCatching {
            if (bundle != null) context.startActivity(intent, bundle) else context.startActivity(intent)
            // The clear is scheduled only after startActivity did not throw.
            scheduleClearFlymeMini(context, pkg, mini)
            true
        }.getOrElse { ex ->
            Log.d(TAG, "launch $pkg failed: ${ex.message}")
            // Retries without the options bundle so that a rejected bundle does not block the
            // launch.
            runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
        }
    }

    // 宿主环境下的小窗跳转：尝试交给 SystemUI 处理，超时未成功则本地跳转
    private fun hostedMiniJump(context: Context, pkg: String, pending: PendingIntent?): Boolean {
        // Only active when the SystemUI host preference is on; a read failure counts as off.
        if (!runCatching { IslandPrefs.systemUiHost(context) }.getOrDefault(false)) return false
        // Reset before the hand-off so an acknowledgement from an earlier jump cannot satisfy this
        // check.
        miniAckAt = 0L
        IslandTapDiag.record(context, "交给 SystemUI 小窗 $pkg")
        IslandBridge.miniJump(context, pkg, pending)
        // After 600 ms, a missing acknowledgement or one reporting failure triggers a local
        // launch.
        Handler(Looper.getMainLooper()).postDelayed({
            val stillNotAcked = miniAckAt == 0L
            if (stillNotAcked || !miniStarted) {
                val why = if (stillNotAcked) "宿主无回执" else "宿主启动失败($miniReason)"
                IslandTapDiag.record(context, "$why，本地跳转 $pkg")
                // Passes mini=false so the fallback is full screen and clears the Flyme mark; a
                // plain PendingIntent send is the last resort.
                if (!launchPackage(context, pkg, false) &&
                    !(pending != null && runCatching { pending.send() }.isSuccess)
                ) {
                    IslandTapDiag.record(context, "本地跳转也失败 $pkg")
                }
            }
        }, 600L)
        return true
    }

    // SystemUI/宿主回执入口：登记小窗启动结果
    fun markMiniAck(miniStarted: Boolean = true, reason: String = "") {
        this.miniStarted = miniStarted
        miniReason = reason
        // The timestamp is written last. The delayed check reads it first, so a non-zero value
        // guarantees it also sees this call's miniStarted and reason.
        miniAckAt = SystemClock.elapsedRealtime()
    }
}
