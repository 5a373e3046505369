/*
 * Keeps a binder link to the navigation service in MAP_PKG and turns its callbacks into Guide
 * snapshots for the onUpdate listener. ensureStarted calls bind, which creates a ServiceConnection
 * tagged with the current generation. On connect, the worker thread runs register, which
 * authenticates with transaction 1 and hands over the callback binder with transaction 3. Incoming
 * callbacks pass through handleRaw: decodeEnvelope unwraps or decrypts, payload.accept reassembles
 * multi-frame transfers, and handleBusiness updates the shared guide field and publishes it on the
 * main looper. Most failures go through retry, which bumps generation so stale connections and
 * timeouts are ignored, then schedules another bind with a growing delay.
 */
package com.example.dynamicislandxposed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 高德地图互联导航服务（ILinkSdkControl / ILinkSdkCallback）的导航数据通道：
 * 绑定服务、认证、注册回调，把回调里的导航报文解析为 [Guide]。
 * 连续失败达到 [MAX_ATTEMPTS] 次后转入 30s 慢速重试，状态写入 diag 供排障。 */
object AmapLinkNav {

    private const val TAG = "IslandNavLink"
    private const val MAP_PKG = "com.autonavi.minimap"
    private const val SERVICE = "com.amap.bundle.wearable.connect.glass.AmapLinkService"
    private const val ACTION = "com.autonavi.minimap.service.NAVIGATION_SERVICE"
    /**
     * CONTROL is written as the interface token of every outgoing call and compared with the
     * service's descriptor; CALLBACK is what the local callback binder reports and enforces.
     */
    private const val CONTROL = "com.amap.linksdk.aidldefine.ILinkSdkControl"
    private const val CALLBACK = "com.amap.linksdk.aidldefine.ILinkSdkCallback"
    /**
     * Key in the "island_prefs" SharedPreferences where writeDiag stores the latest status line
     * and diagText reads it back.
     */
    private const val DIAG_KEY = "link_nav_diag"
    /** 连续失败达到此次数后转入慢速重试。 */
    private const val MAX_ATTEMPTS = 8
    /**
     * An in-progress Guide older than this is treated as absent by current(); ended or arrived
     * guides do not expire.
     */
    private const val STALE_MS = 15_000L
    /** 慢速重试间隔。 */
    private const val SLOW_RETRY_MS = 30_000L

    /** 导航业务码。 */
    private const val BIZ_NAV = 113

    /**
     * Shared cap for the declared size of a multi-frame transfer and for readAll on
     * file-descriptor payloads.
     */
    private const val MAX_BYTES = 4 * 1024 * 1024

    /** 转向码 → 文案。 */
    private val maneuvers = mapOf(
        2 to "左转", 3 to "右转", 4 to "向左前方行驶", 5 to "向右前方行驶",
        6 to "向左后方转弯", 7 to "向右后方转弯", 8 to "掉头", 9 to "直行",
        11 to "进入环岛", 12 to "驶出环岛", 19 to "掉头", 20 to "顺行"
    )

    /** @param state 0 结束 1 导航中 2 到达；@param at elapsedRealtime 毫秒（过期判定用） */
    data class Guide(
        val maneuver: String?,
        /** 当前转向码。*/
        val maneuverId: Int?,
        /** 距下一动作距离（m）。*/
        val segmentMeters: Long?,
        /** 全程剩余（m）。*/
        val remainMeters: Long?,
        /** 全程剩余时间（秒）。*/
        val remainSec: Long?,
        /** 当前路名。*/
        val curRoad: String,
        /** 下一路名。*/
        val nextRoad: String,
        val state: Int,
        val at: Long
    )

    /**
     * Invoked on the main looper by publish; while null, updates are dropped without error.
     */
    var onUpdate: ((Guide) -> Unit)? = null

    /**
     * Main-looper handler used for retry delays, the registration timeout and listener posts.
     */
    private val main = Handler(Looper.getMainLooper())
    /** 绑定后的注册与回调解析放在后台线程。 */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "island-amap-link").apply { isDaemon = true } }

    /**
     * Latest snapshot, replaced on the worker by acceptGuide, acceptManeuver and endGuide, and
     * cleared by stop.
     */
    private var guide: Guide? = null
    /**
     * Application context stored by ensureStarted; until it is set, bind returns at once and
     * writeDiag only updates lastDiag.
     */
    private var app: Context? = null
    /**
     * Non-null while a bind is pending or live; ensureStarted checks it together with bound so
     * that it never starts a second bind.
     */
    private var conn: ServiceConnection? = null
    /**
     * True from ensureStarted until stop; scheduled retries re-check it, so nothing rebinds after
     * stop.
     */
    private var wanting = false
    private var bound = false
    /**
     * Set only when transaction 3 replies with a non-zero int; the 12s timeout in bind reads it.
     */
    private var registered = false
    private var stopping = false
    /** 代次：每次新绑定+1，迟到的回调/注册对旧连接作废。 */
    private var generation = 0L
    /**
     * Bind attempts since the last successful connection or registration; it sets the backoff
     * delay in retry and triggers slow mode at MAX_ATTEMPTS.
     */
    private var attempts = 0
    /** 慢速重试模式：累计失败达上限后置位，定期重试不放弃。 */
    private var slowMode = false
    /**
     * Time of the latest bind attempt, used by ensureStarted to throttle binds in slow mode.
     */
    private var lastAttemptAt = 0L
    /**
     * Time of the latest listener post, used by publish to limit in-progress updates to one per
     * second.
     */
    private var lastNotifyAt = 0L
    /** 高德包 uid：仅接受此 uid 的回调。 */
    private var mapUid = -1
    /**
     * Count of handleRaw calls, shown only in the envelope-failure diagnostic.
     */
    private var callbacks = 0

    /**
     * Reflects a connected service only; registration can still be pending or rejected.
     */
    val isBound: Boolean get() = bound

    /**
     * Prefers the stored preference text and falls back to lastDiag when there is no context or no
     * stored value; e.g. with attempts 3 in slow mode while wanting, the suffix reads "｜ 轮内第 3
     * 次·慢速中·在追".
     */
    fun diagText(context: Context?): String {
        val base = (if (context != null)
            context.getSharedPreferences("island_prefs", Context.MODE_PRIVATE).getString(DIAG_KEY, null)
        else null) ?: lastDiag
        return "$base ｜ 轮内第 $attempts 次" + (if (slowMode) "·慢速中" else "") +
            (if (wanting) "·在追" else "")
    }

    /**
     * In-memory copy of the last writeDiag message, kept even before app is set.
     */
    private var lastDiag = "未开始"

    /** 有在途导航且未过期就返回，否则 null。 */
    fun current(now: Long = SystemClock.elapsedRealtime()): Guide? {
        val g = guide ?: return null
        // Only state 1 expires, and a timestamp in the future also fails the range; e.g. at=10_000
        // and now=26_000 gives an age of 16_000, outside 0..15_000, so null.
        return if (g.state == 1 && now - g.at !in 0..STALE_MS) null else g
    }

    /**
     * Can be called repeatedly: each call refreshes app and wanting, but a bind starts only when
     * no connection is live or pending.
     */
    fun ensureStarted(context: Context) {
        // 鸿蒙系统不启用此通道
        if (RomCompat.isHarmonyOS()) return
        app = context.applicationContext
        wanting = true
        // Returning here still leaves wanting true, so an already scheduled retry goes ahead.
        if (bound || conn != null) return
        val now = SystemClock.elapsedRealtime()
        // 慢速模式下距上次尝试不足 5s 不再发起绑定
        if (slowMode && now - lastAttemptAt < 5000L) return
        bind()
    }

    /**
     * Tears down the link synchronously and resets the counters, so the next ensureStarted begins
     * a fresh cycle of attempts.
     */
    fun stop() {
        stopping = true
        unregister()
        val c = app
        val sc = conn
        conn = null
        bound = false
        registered = false
        // unbindService can throw for a connection the system no longer holds; runCatching ignores
        // that.
        if (c != null && sc != null) runCatching { c.unbindService(sc) }
        generation++   // 作废所有在途回调与注册
        guide = null
        attempts = 0
        slowMode = false
        wanting = false
        writeDiag("已停止（导航行收起）")
        stopping = false
    }

    /**
     * Makes one bind attempt, or, once attempts reaches MAX_ATTEMPTS, switches to slow mode and
     * schedules a single retry 30s later instead of binding now.
     */
    private fun bind() {
        val c = app ?: return
        if (!wanting) return
        // This branch runs once per failure cycle, because slowMode stays set; e.g. after the
        // eighth failure attempts is 8, so the next bind waits 30s, and later binds proceed with
        // retry using the 30s delay.
        if (!slowMode && attempts >= MAX_ATTEMPTS) {
            slowMode = true
            writeDiag("连续失败 $attempts 次，转入 ${SLOW_RETRY_MS / 1000}s 慢速重试（不再放弃）")
            main.postDelayed({ if (wanting && !bound && conn == null) bind() }, SLOW_RETRY_MS)
            return
        }
        attempts++
        lastAttemptAt = SystemClock.elapsedRealtime()
        // The generation is captured before the connection exists, so callbacks and timeouts from
        // this attempt can be matched against it.
        val gen = ++generation
        // The uid is looked up once and cached; the callback binder rejects every caller with
        // another uid, and a failed lookup is tried again on the next bind.
        if (mapUid < 0) {
            mapUid = runCatching { c.packageManager.getApplicationInfo(MAP_PKG, 0).uid }.getOrDefault(-1)
        }
        // Returns without scheduling a retry and with conn still null, so only a later
        // ensureStarted tries again.
        if (mapUid < 0) {
            writeDiag("高德地图未安装")
            return
        }
        val newConn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // A connection from an older generation is ignored and bound stays false.
                if (service == null || gen != generation) return
                bound = true
                attempts = 0
                slowMode = false   // 连上了清零失败计数与慢速状态
                // register makes blocking binder calls, so it runs on the worker instead of the
                // main thread where onServiceConnected arrives.
                worker.execute { register(service, gen) }
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                retry(gen, "服务断开")
            }
            override fun onBindingDied(name: ComponentName?) {
                retry(gen, "绑定失效")
            }
            override fun onNullBinding(name: ComponentName?) {
                retry(gen, "空绑定")
            }
        }
        // conn is set before bindService, so ensureStarted sees a pending attempt.
        conn = newConn
        val intent = Intent(ACTION).setComponent(ComponentName(MAP_PKG, SERVICE))
        // bindService 可能同步抛异常（如 SecurityException），需兜住。
        val bindRes = runCatching { c.bindService(intent, newConn, Context.BIND_AUTO_CREATE) }
        val bindErr = bindRes.exceptionOrNull()
        val bindMsg = bindErr?.let { "${it.javaClass.simpleName}:${it.message}" }.orEmpty()
        if (bindErr != null) Log.d(TAG, "bind failed: $bindMsg")
        // A thrown exception is counted as a refused bind.
        val ok = bindRes.getOrDefault(false)
        writeDiag("bind=$ok 第 $attempts 次${if (bindMsg.isNotEmpty()) " 异常=$bindMsg" else ""}（可能需要地图正在运行 / 关联启动权限）")
        if (!ok) {
            retry(gen, "bind 被拒")
            return
        }
        // 绑定成功后 12s 内仍未注册完成则重试
        main.postDelayed({
            // The timeout covers a connection that never arrives as well as authentication or
            // registration that stalls, and it fires only if this generation is still current.
            if (gen == generation && !registered) retry(gen, "认证/注册超时")
        }, 12_000L)
    }

    /**
     * Runs on the worker. Any exception here, including a JSON parse failure, ends in retry for
     * this generation.
     */
    private fun register(service: IBinder, gen: Long) {
        // A newer attempt has started since this task was queued.
        if (gen != generation) return
        try {
            // The remote descriptor is checked before any call carrying the CONTROL token is sent.
            if (service.interfaceDescriptor != CONTROL) {
                writeDiag("接口描述符不符：${service.interfaceDescriptor}")
                retry(gen, "接口不符")
                return
            }
            // 1. 认证
            val authReply = call(service, 1)
            val auth = try {
                // A null reply string becomes "", which JSONObject rejects with an exception that
                // the outer catch turns into a retry.
                JSONObject(authReply.readString() ?: "")
            } finally {
                authReply.recycle()
            }
            // Only the exact status "success" counts.
            val authOk = auth.optString("status") == "success"
            writeDiag("authenticate=${if (authOk) "success" else auth.optString("status")}")
            if (!authOk) { retry(gen, "认证未通过"); return }
            // 2. 注册导航回调
            val registerReply = call(service, 3) { it.writeStrongBinder(callback) }
            val registerOk = try {
                registerReply.readInt() != 0
            } finally {
                registerReply.recycle()
            }
            registered = registerOk
            writeDiag("registered=$registerOk")
            if (!registerOk) { retry(gen, "注册被拒"); return }
            attempts = 0   // 注册成功才清零
            slowMode = false
            // 3. 有 token 时查询一次当前状态（cmd 7、5），结果只记日志
            val token = auth.optJSONObject("data")?.optString("token") ?: ""
            if (token.isEmpty()) return
            for (cmd in intArrayOf(7, 5)) {
                // requestId is a six-digit number for a non-negative nanoTime; e.g. 1_234_567_890
                // % 900000 = 667_890, plus 100000 gives 767_890. sessionId ties the query to this
                // generation.
                val req = JSONObject().put("cmd", cmd).put("requestId", (System.nanoTime() % 900000 + 100000).toInt())
                    .put("token", token).put("sessionId", "island-$gen")
                // A failed query is only skipped and never triggers a retry.
                runCatching {
                    val rep = call(service, 2) { it.writeString(req.toString()) }
                    try {
                        Log.d(TAG, "query cmd=$cmd status=" + JSONObject(rep.readString() ?: "").optString("status"))
                    } finally {
                        rep.recycle()
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is recorded.
            writeDiag("注册异常：${e.javaClass.simpleName}")
            retry(gen, "注册异常")
        }
    }

    /** 执行一次 ILinkSdkControl 调用，返回已读过异常头的回复 Parcel，由调用方回收。 */
    private fun call(service: IBinder, code: Int, write: (Parcel) -> Unit = {}): Parcel {
        // Both parcels come from the pool. data is recycled on every path, and reply is recycled
        // here only on failure.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(CONTROL)
            write(data)
            // transact returning false means the remote side did not handle the code, which is
            // treated as an error.
            if (!service.transact(code, data, reply, 0)) throw IllegalStateException("transact $code 返回 false")
            // Rethrows a remote exception written in the reply header, so callers start reading at
            // the payload.
            reply.readException()
        } catch (e: Exception) {
            reply.recycle()   // 异常路径回收回复
            throw e
        } finally {
            data.recycle()
        }
        return reply
    }

    /**
     * One-line diagnostic of the stored guide, marked stale when current() would drop it.
     */
    fun snapshotText(): String {
        val g = guide ?: return "无数据"
        val fresh = current() != null
        return "maneuver=${g.maneuver ?: "-"}(${g.maneuverId ?: "-"}) 段距=${g.segmentMeters ?: "-"}m 全程=${g.remainMeters ?: "-"}m 剩=${g.remainSec ?: "-"}s 状态=${g.state}${if (fresh) "" else "（已过期）"} 下一段=${g.nextRoad.ifEmpty { "-" }}"
    }

    /**
     * Builds the two display lines. E.g. maneuver 左转, segment 1500, remain 800 m and 61 s gives
     * head "左转 1.5 km" and tail "距目的地 800m · 2 分钟 · 预计 HH:mm 到达".
     */
    fun lines(g: Guide): Pair<CharSequence, CharSequence> {
        // 到达时刻 = 当前 + 剩余时间
        val eta = g.remainSec?.takeIf { it > 0 }?.let { SimpleDateFormat("HH:mm", Locale.US).format(Date(System.currentTimeMillis() + it * 1000)) }
        // 有动作时显示「动作 距离」；否则显示预计到达时刻，再否则显示下一路名。
        val maneuver = g.maneuver?.let { m ->
            val segDist = g.segmentMeters
            // Without a segment distance only the maneuver text is shown.
            if (segDist == null) m
            else if (segDist >= 1000L) "$m ${fmtKm(segDist)}"
            else "$m ${segDist}米"
        }
        // Falls back from maneuver to ETA to the next road name, then to the placeholder.
        val head: CharSequence = maneuver
            ?: eta?.let { "预计 $it 到达" }
            ?: g.nextRoad.ifEmpty { "正在导航" }
        val parts = ArrayList<String>(3)
        g.remainMeters?.let { parts.add("距目的地 ${distance(it)}") }
        // Minutes are rounded up: 61 s gives 2, 60 s gives 1.
        g.remainSec?.takeIf { it > 0 }?.let { parts.add("${(it + 59) / 60} 分钟") }
        // 头部已是动作时，预计到达时刻放到第二行。
        if (maneuver != null && eta != null) parts.add("预计 $eta 到达")
        // When no distance or time is known, the tail shows the next road, then the current road,
        // then the placeholder.
        val tail = parts.joinToString(" · ").ifEmpty {
            g.nextRoad.ifEmpty { g.curRoad }.ifEmpty { "正在导航" }
        }
        return head to tail
    }

    /** 米数格式化为「x.x km」。 */
    private fun fmtKm(m: Long): String = String.format(Locale.US, "%.1f km", m / 1000.0)
    /**
     * Below 1000 the value is shown as whole meters, e.g. 999 gives "999m" and 1000 gives "1.0
     * km".
     */
    private fun distance(m: Long): String = if (m >= 1000L) fmtKm(m) else "${m}m"

    /**
     * Resets the flag so the bind timeout and later checks treat the link as unregistered.
     */
    private fun unregister() {
        registered = false
    }

    /**
     * Called from the main, worker and binder-fed paths; it updates memory first, and the log,
     * preference and tap-diagnostic writes need app.
     */
    private fun writeDiag(msg: String) {
        lastDiag = msg
        val c = app ?: return
        Log.d(TAG, msg)
        runCatching {
            // apply() writes to disk asynchronously, so diagnostics never block the caller.
            c.getSharedPreferences("island_prefs", Context.MODE_PRIVATE).edit().putString(DIAG_KEY, msg).apply()
        }
        IslandTapDiag.recordEvent(c, "LINK", "高德导航链路", "AmapLinkNav", msg)
    }

    /** 共用失败/断开处理：作废代次、解绑、按退避或慢速间隔排一次重试。 */
    @Synchronized private fun retry(gen: Long, reason: String) {
        if (gen != generation) return
        // Bumping the generation first makes this run once per connection. A later disconnect,
        // binding-died or timeout report for the same `gen`, from the worker or the main thread,
        // returns at the check above.
        generation++
        registered = false
        // Clearing bound lets the guard in the scheduled bind pass.
        bound = false
        val c = app
        val sc = conn
        conn = null
        // The old connection is released; any late callback from it fails the generation check.
        if (c != null && sc != null) runCatching { c.unbindService(sc) }
        // Backoff is 2s per attempt, capped at 15s: attempts 3 gives 6000 ms, 8 gives 15000, and 0
        // (reset by a successful connect) gives 2000. Slow mode uses 30s.
        val delay = if (slowMode) SLOW_RETRY_MS
            else (2000L * attempts.coerceAtLeast(1)).coerceAtMost(15000L)
        writeDiag("$reason，${delay}ms 后重试（第 $attempts 次）")
        // Conditions are re-checked when the delay fires, so a stop or a newer bind in between
        // cancels this one.
        main.postDelayed({
            if (wanting && !bound && conn == null) bind()
        }, delay)
    }

    /** 业务 JSON：bizType + datas（子类型列表）。 */
    private fun handleBusiness(json: String) {
        val root = runCatching { JSONObject(json) }.getOrNull()
        if (root == null) { writeDiag("业务报文不是 JSON（${json.take(24)}）"); return }
        val bizType = root.optInt("bizType")
        if (bizType != BIZ_NAV) { writeDiag("非导航业务 bizType=$bizType"); return }
        // optString then reparsing accepts datas both as a real array and as a string holding an
        // array.
        val datas = runCatching { JSONArray(root.optString("datas")) }.getOrNull() ?: return
        // Several segments in one message lead to a single publish.
        var dirty = false
        val now = SystemClock.elapsedRealtime()
        for (i in 0 until datas.length()) {
            val seg = datas.optJSONObject(i) ?: continue
            val type = seg.optInt("type", -1)
            // data 可能直接是 JSONObject，也可能是 JSON 字符串，两种都要认。
            val d = seg.opt("data") as? JSONObject
                ?: (seg.opt("data") as? String)?.let(::objValue)
            // Each accept call sits before the || so it runs even when dirty is already true;
            // swapping the operands would skip later segments.
            dirty = when (type) {
                4 -> acceptGuide(d, now) || dirty
                5 -> acceptManeuver(d, now) || dirty
                100 -> endGuide(false, now) || dirty
                // Arrival needs an explicit true; a missing data object records an ordinary end
                // (state 0).
                200 -> endGuide(d?.optBoolean("isArrived") == true, now) || dirty
                // Lane events are only logged and never mark a change.
                14 -> { writeDiag("车道事件 lanes=${d?.optInt("laneCount")}（行内暂不展示）"); dirty }
                else -> dirty
            }
        }
        if (dirty) publish(now)
    }

    /** 全程导航信息（子类型 4）：转向码、段距、全程剩余距离/时间、当前与下一路名。 */
    private fun acceptGuide(d: JSONObject?, now: Long): Boolean {
        if (d == null) return false
        // A missing or negative maneuver id becomes null.
        val mid = d.optInt("curManeuverID", -1).takeIf { it >= 0 }
        val segDist = d.number("segmentRemainDist")
        val routeDist = d.number("routeRemainDist")
        val routeTime = d.number("routeRemainTime")
        // NUL characters become spaces, and road names are trimmed and capped at 60 characters.
        val nextRoad = d.optString("nextRouteName").replace('\u0000', ' ').trim().take(60)
        val curRoad = d.optString("curRouteName").replace('\u0000', ' ').trim().take(60)
        // An unknown code leaves the text null, so lines falls back to the ETA or road name.
        val action = mid?.let { maneuvers[it] }
        // Replaces the whole snapshot with state 1, so guide data arriving after an end resumes
        // navigation.
        guide = Guide(action, mid, segDist, routeDist, routeTime, curRoad, nextRoad, 1, now)
        writeDiag("type4 maneuver=${mid ?: "-"}(${action ?: "未知"}) 段距=${segDist ?: "-"}m 全程=${routeDist ?: "-"}m 剩=${routeTime ?: "-"}s 下一段=${nextRoad.ifEmpty { "-" }}")
        return true
    }

    /** 转向变化（子类型 5）：换转向码与文案，清空段距和下一路名，保留全程剩余与当前路名。
     * 转向码与当前相同时不更新。 */
    private fun acceptManeuver(d: JSONObject?, now: Long): Boolean {
        // A missing data object or a missing or negative id is ignored.
        val id = d?.optInt("maneuverID", -1)?.takeIf { it >= 0 } ?: return false
        val prev = guide
        if (prev?.maneuverId == id) return false
        // Without a previous guide the remaining distance and time are null and the road names
        // empty.
        guide = Guide(maneuvers[id], id, null, prev?.remainMeters, prev?.remainSec, prev?.curRoad ?: "", "", 1, now)
        writeDiag("type5 转向变化 maneuver=$id(${maneuvers[id] ?: "未知"})")
        return true
    }

    /** 导航结束/到达：清转向数据（保留剩余），状态改 2(到达)/0(结束)。返回是否变更。 */
    private fun endGuide(arrived: Boolean, now: Long): Boolean {
        // With no guide there is nothing to end, and no publish follows.
        val prev = guide ?: return false
        // Roads and remaining values are kept; only the maneuver fields, state and timestamp
        // change.
        guide = prev.copy(maneuver = null, maneuverId = null, segmentMeters = null,
            state = if (arrived) 2 else 0, at = now)
        writeDiag(if (arrived) "已到达目的地" else "导航停止")
        return true
    }

    /**
     * States other than 1 are posted at once and reset the throttle. In-progress updates within 1s
     * of the last post are dropped without a later resend: posts at 10_000, then 10_600 (dropped),
     * then 11_000 (posted).
     */
    private fun publish(now: Long) {
        val g = guide ?: return
        if (g.state != 1) {
            lastNotifyAt = now
            // The captured g is posted, so the listener gets the snapshot taken when the message
            // was handled.
            main.post { onUpdate?.invoke(g) }
            return
        }
        if (now - lastNotifyAt < 1000L) return   // 导航中每秒最多通知一次
        lastNotifyAt = now
        main.post { onUpdate?.invoke(g) }
    }

    /** 取非负有限数值字段为 Long，否则 null。 */
    private fun JSONObject.number(key: String): Long? = (opt(key) as? Number)
        ?.takeUnless { val v = it.toDouble(); v.isNaN() || v.isInfinite() || v < 0 }?.toLong()

    /** data 字符串可能是 JSON、URL 编码的 JSON 或再包一层的 JSON 字符串；最多解三层。 */
    private fun objValue(raw: String): JSONObject? = runCatching {
        // Each pass URL-decodes text that starts with an encoded brace, quote or bracket, then
        // tokenizes it.
        var text = raw.trim()
        var depth = 0
        // Up to three string layers are unwrapped; e.g. a quoted string holding an object yields a
        // String on the first pass and the JSONObject on the second.
        while (depth < 3) {
            if (text.startsWith("%7B", ignoreCase = true) || text.startsWith("%22", ignoreCase = true)
                || text.startsWith("%5B", ignoreCase = true)) {
                text = URLDecoder.decode(text, "UTF-8")
            }
            val v = JSONTokener(text).nextValue()
            if (v is JSONObject) return@runCatching v
            // Requiring a changed string stops a value that decodes to itself from looping.
            if (v is String && v != text) {
                text = v.trim()
                depth++
                continue
            }
            // Arrays, numbers and unchanged strings end with null.
            break
        }
        null
    }.getOrNull()

    // ---- payload：多帧传输（begin_transfer/chunk_data/end_transfer + Base64 分片）----
    object payload {
        // size is the declared byte total, chunks has one slot per index, started drives the
        // timeout, and bytes sums the stored chunks.
        class Transfer(val size: Int, val chunks: Array<ByteArray?>, val started: Long) {
            var bytes = 0
        }

        private const val TRANSFER_TIMEOUT_MS = 10_000L
        private const val MAX_TRANSFERS = 2
        private const val MAX_CHUNKS = 128
        private const val MAX_CHUNK_BYTES = 32 * 1024
        // Keyed by transferId; begin_transfer keeps it at MAX_TRANSFERS entries at most.
        private val transfers = LinkedHashMap<String, Transfer>()

        /** 分帧报文拼齐后返回完整业务串，未完成或无效返回 null；非分帧报文原样返回。 */
        @Synchronized fun accept(raw: String, now: Long): String? = runCatching {
            // Expired transfers are purged on each call, so an abandoned one is freed only when
            // another message arrives.
            transfers.entries.removeAll { now - it.value.started > TRANSFER_TIMEOUT_MS }
            // Non-JSON input passes through as a complete business string.
            val frame = runCatching { JSONObject(raw) }.getOrNull() ?: return@runCatching raw  // 非 JSON 原样透传
            val type = frame.optString("type")
            // JSON frames of other types also pass through unchanged.
            if (type !in listOf("begin_transfer", "chunk_data", "end_transfer")) return@runCatching raw
            // Frames with an empty or overlong transfer id are dropped.
            val id = frame.optString("transferId").takeIf { it.length in 1..100 } ?: return@runCatching null
            when (type) {
                "begin_transfer" -> {
                    // Restarting an id discards any earlier partial data under it.
                    transfers.remove(id)
                    // When the limit is reached the new transfer is refused and nothing is stored.
                    if (transfers.size >= MAX_TRANSFERS) return@runCatching null
                    // Both key spellings are accepted. E.g. totalSize 5000 with totalChunks 3
                    // creates three empty slots.
                    val total = frame.optLong("totalSize", frame.optLong("total_size", -1))
                    val chunks = frame.optLong("totalChunks", -1)
                    if (total !in 1..MAX_BYTES || chunks !in 1..MAX_CHUNKS) return@runCatching null
                    transfers[id] = Transfer(total.toInt(), arrayOfNulls(chunks.toInt()), now)
                    null
                }
                "chunk_data" -> {
                    val t = transfers[id] ?: return@runCatching null   // 无会话丢弃
                    val index = frame.optLong("chunkIndex", -1)
                    val data = frame.optString("data")
                    // A bad index or an overlong Base64 string drops the whole transfer.
                    if (index !in 0 until t.chunks.size || data.length > MAX_CHUNK_BYTES * 2) {
                        transfers.remove(id); return@runCatching null
                    }
                    // Invalid Base64 throws; the outer runCatching returns null and the transfer
                    // stays as it was.
                    val payload = Base64.decode(data, Base64.DEFAULT)
                    val existing = t.chunks[index.toInt()]
                    if (existing != null) {   // 重复分片：内容相同忽略，内容不同则丢弃整个传输
                        if (!existing.contentEquals(payload)) transfers.remove(id)
                    } else if (payload.size <= MAX_CHUNK_BYTES && t.bytes + payload.size <= t.size) {
                        t.chunks[index.toInt()] = payload
                        t.bytes += payload.size
                    } else transfers.remove(id)   // 分片过大或总字节超出声明大小
                    null
                }
                else -> {   // end_transfer：须 success 且分片齐全
                    // The transfer is removed whether or not it completes, so a failed end
                    // discards it.
                    val t = transfers.remove(id) ?: return@runCatching null
                    // The byte count must equal the declared size exactly, and every slot must be
                    // filled.
                    if (frame.optString("status") != "success" || t.bytes != t.size
                        || t.chunks.any { it == null }) return@runCatching null
                    val out = ByteArrayOutputStream(t.size)
                    // Chunks are joined in index order, whatever their arrival order.
                    for (c in t.chunks) out.write(c!!)
                    // Decoding the joined buffer keeps multi-byte characters that were split
                    // across chunks intact.
                    out.toByteArray().toString(Charsets.UTF_8)
                }
            }
        }.getOrNull()
    }

    /** ILinkSdkCallback 实现：code 1 为字符串报文，code 2 为文件描述符传递的报文。 */
    private val callback = object : Binder() {
        // Runs on a binder thread, so payload work is handed to the worker and the call returns
        // quickly.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Answers the descriptor query, so the remote side sees this binder as CALLBACK.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(CALLBACK)
                return true
            }
            // Any other code returns false, which reports an unknown transaction.
            if (code !in 1..2) return false
            // 只收高德包进程的回调，防其他应用伪造导航报文。
            if (Binder.getCallingUid() != mapUid) return false
            // This check sits before the try, so a mismatched token never reaches the parsing
            // below.
            data.enforceInterface(CALLBACK)
            try {
                if (code == 1) {
                    // A null string is acknowledged with no further work.
                    val json = data.readString() ?: return true
                    // Strings longer than 131072 characters are dropped without notice.
                    if (json.length <= 131072) worker.execute { handleRaw(json) }
                } else {
                    // Code 2 carries a metadata string, then an int flag, then a
                    // ParcelFileDescriptor when the flag is non-zero.
                    val htmlTag = data.readString()
                    val fd = if (data.readInt() != 0)
                        ParcelFileDescriptor.CREATOR.createFromParcel(data) else null
                    if (fd != null) {
                        // Reading the descriptor happens on the worker, so the binder thread is
                        // not held by I/O.
                        worker.execute {
                            try {
                                // AutoCloseInputStream closes the descriptor; the extra close in
                                // finally is wrapped in runCatching.
                                ParcelFileDescriptor.AutoCloseInputStream(fd).use { stream ->
                                    val payload = readAll(stream)
                                    if (payload.isNotEmpty()) {
                                        // The metadata is parsed only for the log line.
                                        val meta = runCatching { JSONObject(htmlTag ?: "") }.getOrNull()
                                        Log.d(TAG, "fd payload chars=${payload.length} meta=${meta?.optLong("dataLength", -1L)}")
                                        handleRaw(payload)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d(TAG, "fd payload error: ${e.message}")
                            } finally {
                                runCatching { fd.close() }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "callback parse error: ${e.message}")
            }
            // Accepted transactions are acknowledged even when the queued work later fails.
            reply?.writeNoException()
            return true
        }
    }

    /** 回调报文入口：解信封 → 多帧拼装 → 业务解析。 */
    private fun handleRaw(data: String) {
        callbacks++
        val decrypted = decodeEnvelope(data)
        if (decrypted == null) { writeDiag("回调解封装失败（$callbacks）"); return }
        // null means a partial transfer or a dropped frame, so nothing happens until more frames
        // arrive.
        val logical = payload.accept(decrypted, SystemClock.elapsedRealtime()) ?: return
        handleBusiness(logical)
    }

    /** 报文信封：以 { 开头时为 JSON 包裹，encrypted 为 false 则原样返回，否则取 content；
     * content 经 Base64 解码后布局为 aadLen(4) + aad + keyLen(4) + key + iv(12) + 密文，
     * 用 AES-GCM 解密；若明文是只含字符串 data 字段的 JSON 对象则取 data，否则返回整段明文。 */
    private fun decodeEnvelope(data: String): String? = runCatching {
        var b64 = data.trim()
        // Input starting with "{" is a JSON envelope; any other input is treated as bare Base64.
        if (b64.startsWith("{")) {
            val root = JSONObject(b64)
            if (!root.optBoolean("encrypted", false)) return@runCatching b64   // 明文：原样透传
            b64 = root.optString("content")
            if (b64.isEmpty()) return@runCatching null
        }
        // Invalid Base64 or any failed require below makes runCatching return null.
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        require(bytes.size in 36..8 * 1024 * 1024)
        val buf = ByteBuffer.wrap(bytes)
        // ByteBuffer reads big-endian by default.
        val aadLen = buf.int
        // Beyond the range, there must be room for the AAD and the following 4-byte key length.
        require(aadLen in 1..99 && buf.remaining() >= aadLen + 4)
        val aad = ByteArray(aadLen).also { buf.get(it) }
        val keyLen = buf.int
        // The key must have an AES length, and what remains must hold the key, the 12-byte IV and
        // the 16-byte GCM tag. E.g. aadLen 8 and keyLen 16 put the ciphertext at offset 44.
        require(keyLen in setOf(16, 24, 32) && buf.remaining() >= keyLen + 28)
        val baseKey = ByteArray(keyLen).also { buf.get(it) }
        val iv = ByteArray(12)
        buf.get(iv)
        val ciphertext = ByteArray(buf.remaining()).also { buf.get(it) }
        val plaintext = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(baseKey, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
            }
            // doFinal checks the GCM tag; a mismatch throws and the whole call yields null.
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } finally {
            // The key bytes are zeroed even when decryption throws.
            baseKey.fill(0)
        }
        val decrypted = runCatching { JSONObject(plaintext) }.getOrNull()
        // A JSON object whose only field is a string data is unwrapped to that string; any other
        // plaintext is returned whole.
        if (decrypted != null && decrypted.length() == 1 && decrypted.has("data") && decrypted.opt("data") is String) decrypted.getString("data") else plaintext
    }.getOrNull()

    /**
     * Reads until end of stream or until the next read would pass MAX_BYTES, then decodes what was
     * read as UTF-8.
     */
    private fun readAll(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            // The read that would cross the cap is discarded, so the returned text can be cut
            // short and can then fail parsing downstream.
            if (n < 0 || out.size() + n > MAX_BYTES) break
            out.write(buf, 0, n)
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }
}
