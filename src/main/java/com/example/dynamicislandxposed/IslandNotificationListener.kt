package com.example.dynamicislandxposed

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * 通知监听：消息交给 IslandOverlayService，音乐 / 通话 / 导航 / 下载喂给大胶囊面板，
 * 并维护 Flyme 实况胶囊与 Live 避让行数。与 IslandOverlayService 同进程，状态经 companion 读取。
 */
class IslandNotificationListener : NotificationListenerService() {
    val pollHandler = Handler(Looper.getMainLooper())

    private val msm: MediaSessionManager get() = getSystemService(MediaSessionManager::class.java)!!
    private val sessionsChanged = MediaSessionManager.OnActiveSessionsChangedListener { pollHandler.post { refreshFromSessions() } }
    // 每个会话一个回调，按 token 记着，会话消失时注销
    private val watched = HashMap<MediaSession.Token, Pair<MediaController, WatchControllersCallback>>()
    private var playingToken: MediaSession.Token? = null
    // 各行对应的源通知 key
    private var callKey: String? = null
    private var navKey: String? = null
    private var downloadKey: String? = null
    private var flymeKey: String? = null
    private var lastSig = ""
    private var lastSigAt = 0L
    private val recentByKey = HashMap<String, String>()

    override fun onListenerConnected() {
        instance = this
        connected = true
        LiveReserve.INSTANCE.refresh(this, activeNotifications)
        runCatching { msm.addOnActiveSessionsChangedListener(sessionsChanged, ComponentName(this, javaClass), pollHandler) }
        refreshFromSessions()
        // 已在进行的通话 / 导航 / 下载补回各自的行，不重发消息
        activeNotifications?.forEach { handle(it, false) }
    }

    override fun onListenerDisconnected() = release()

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        connected = false
        if (instance === this) instance = null
        runCatching { msm.removeOnActiveSessionsChangedListener(sessionsChanged) }
        watched.values.forEach { (c, cb) -> c.unregisterCallback(cb) }
        watched.clear()
        pollHandler.removeCallbacksAndMessages(null)
        AmapLinkNav.onUpdate = null
        LiveMediaCapsule.clear(this)
        LiveNavCapsule.clear(this)
        AmapLinkNav.stop()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        LiveReserve.INSTANCE.refresh(this, activeNotifications)
        handle(sbn, true)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        LiveReserve.INSTANCE.refresh(this, activeNotifications)
        runCatching {
            endRow(sbn.key)
            if (sbn.key == flymeKey) {
                flymeKey = null
                FlymeLiveCapsule.cancel(this)
            }
            if (MediaIslandView.isMedia(sbn.notification)) pollHandler.post { refreshFromSessions() }
        }.onFailure { Log.d(TAG, "listener removed failed: ${it.message}") }
    }

    private fun handle(sbn: StatusBarNotification, withMessage: Boolean) = runCatching {
        val pkg = sbn.packageName
        if (pkg == packageName || pkg == "android" || pkg == "com.android.systemui") return@runCatching
        if (!IslandPrefs.moduleEnabled(this)) return@runCatching
        if (MediaIslandView.isMedia(sbn.notification)) pollHandler.post { refreshFromSessions() }
        else if (!rows(sbn) && withMessage) message(sbn)
    }.onFailure { Log.d(TAG, "listener posted failed: ${it.message}") }

    /** 重读媒体会话：挂回调、选会话、刷音乐胶囊；没有会话就收起。 */
    fun refreshFromSessions() {
        val list = sessions()
        watchControllers(list)
        val best = best(list)
        if (IslandPrefs.liveMedia(this)) LiveMediaCapsule.sync(this, best) else LiveMediaCapsule.clear(this)
        if (best == null) {
            playingToken = null
            BigCapsulePanelHost.peek()?.takeIf { it.controller != null }?.let {
                it.controller = null
                it.hide()
                DockBus.musicLive = false
            }
            return
        }
        val view = BigCapsulePanelHost.obtain(this)
        if (view.controller?.sessionToken != best.sessionToken) view.bindControllerDirect(best)
        val playing = best.playbackState?.state == PlaybackState.STATE_PLAYING
        // 新开始播放才按“开始播放时自动弹出”弹一次，其余只重绘
        if (playing && playingToken != best.sessionToken) view.showFromSession(best, best.packageName, IslandPrefs.load(this), false)
        playingToken = if (playing) best.sessionToken else null
        view.renderFromSession(best, best.packageName)
    }

    private fun sessions(): List<MediaController> =
        runCatching { msm.getActiveSessions(ComponentName(this, javaClass)) }.getOrDefault(emptyList())

    private fun watchControllers(list: List<MediaController>) {
        val live = list.associateBy { it.sessionToken }
        (watched.keys - live.keys).forEach { t -> watched.remove(t)?.let { (c, cb) -> c.unregisterCallback(cb) } }
        (live - watched.keys).forEach { (t, c) ->
            val cb = WatchControllersCallback(Ref.ObjectRef(), this, Ref.ObjectRef())
            c.registerCallback(cb, pollHandler)
            watched[t] = c to cb
        }
    }

    /** 通话、导航、下载各占大胶囊一行；接住就返回 true，不再当消息发。 */
    private fun rows(sbn: StatusBarNotification): Boolean {
        val n = sbn.notification
        val pkg = sbn.packageName
        val key = sbn.key
        val open: () -> Unit = { IslandLaunch.open(this, n.contentIntent, pkg) }
        if (IslandPrefs.callIslandEnabled(this) && CallNotify.INSTANCE.matches(n, pkg)) {
            callKey = key
            val view = BigCapsulePanelHost.obtain(this)
            view.showCall(n, pkg)
            return true
        }
        if (NavNotify.INSTANCE.matches(n, pkg)) {
            nav(sbn, open)
            return true
        }
        // 聊天里提到“下载”不算：要有进度、常驻或来自下载器
        val downloading = DownloadNotify.isDownloader(pkg) || DynamicIslandHook.isPersistent(n) || DynamicIslandHook.isProgressNotification(n)
        if (IslandPrefs.downloadIslandEnabled(this) && downloading && DownloadNotify.hasSignal(pkg, n.channelId, n) && !DownloadNotify.isComplete(n)) {
            val pct = DownloadNotify.pctOf(n)
            val b = DownloadNotify.bytesOf(n)
            val (left, right) = DownloadNotify.normalize(
                DownloadNotify.title(n), DownloadNotify.text(n), pct, b?.get(0) ?: -1, b?.get(1) ?: -1,
                DownloadNotify.speedOf(n), DownloadNotify.etaSec(n), DownloadNotify.isPaused(n)
            )
            if (key != downloadKey) DownloadNotify.log("$pkg " + n.extras.keySet().joinToString(" ", transform = DumpExtrasFormatter(n.extras)))
            downloadKey = key
            val view = BigCapsulePanelHost.obtain(this)
            view.showDownload(pkg, left, right, pct, open)
            // 横滑取消：有“取消”按钮就按它
            val cancel = n.actions?.firstOrNull { CANCEL_WORD.containsMatchIn(it?.title ?: "") }?.actionIntent
            view.downloadCancelAction = if (cancel == null) null else ({ runCatching { cancel.send() } })
            return true
        }
        // 同一通知不再是通话 / 导航 / 下载（挂断、导航结束、下载完成）：收起对应行
        if (key == callKey || key == navKey || key == downloadKey) {
            endRow(key)
            return true
        }
        return false
    }

    private fun nav(sbn: StatusBarNotification, open: () -> Unit) {
        val n = sbn.notification
        val pkg = sbn.packageName
        val (l1, l2) = NavNotify.INSTANCE.lines(n)
        val on = IslandPrefs.navIslandEnabled(this)
        if (on) {
            navKey = sbn.key
            val view = BigCapsulePanelHost.obtain(this)
            // 有高德联动数据时按它刷实况胶囊与导航行；导航不在进行就整个收起
            AmapLinkNav.onUpdate = { g ->
                LiveNavCapsule.sync(this, g)
                if (g.state != 1) endRow(navKey)
                else AmapLinkNav.lines(g).let { (a, b) -> view.showNav(pkg, a.toString(), b.toString(), NavNotify.INSTANCE.pctOf(n), open) }
            }
            AmapLinkNav.ensureStarted(this)
            if (AmapLinkNav.current() == null) {
                LiveNavCapsule.syncLines(this, l1, l2)
                view.showNav(pkg, l1, l2, NavNotify.INSTANCE.pctOf(n), open)
            }
        }
        // 实况胶囊贴不出（鸿蒙、发布失败）：导航改成岛内单条导航消息
        if ((on || RomCompat.isHarmonyOS()) && !LiveNavCapsule.isPosted()) send(sbn, l1, l2, nav = true)
    }

    private fun endRow(key: String?) {
        val view = BigCapsulePanelHost.peek()
        when (key ?: return) {
            callKey -> {
                callKey = null
                view?.hideCall("通话结束")
            }
            navKey -> {
                navKey = null
                LiveNavCapsule.clear(this)
                AmapLinkNav.stop()
                view?.hideNav("导航结束")
            }
            downloadKey -> {
                downloadKey = null
                view?.hideDownload("下载结束")
            }
        }
    }

    /** 与 hook 相同的过滤（DynamicIslandHook.handleNotification），过了就发给 IslandOverlayService。 */
    private fun message(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        val n = sbn.notification
        val e = n.extras ?: return
        if (pkg in IslandPrefs.blockedPackages(this) || pkg !in IslandPrefs.allowedPackages(this)) return
        if (sbn.isGroup && e.getCharSequence(Notification.EXTRA_TEXT) == null) return
        if (!IslandPrefs.handleOngoing(this) && DynamicIslandHook.isPersistent(n)) return
        if (DynamicIslandHook.isProgressNotification(n)) return
        val title = e.getCharSequence(Notification.EXTRA_TITLE)?.let(TrimLine)?.toString().orEmpty()
        val text = e.getCharSequence(Notification.EXTRA_TEXT)?.let(TrimLine)?.toString().orEmpty()
        if (title.isBlank() && text.isBlank()) return
        // 同一内容 1.2 秒内重发、同一 key 内容未变的更新都只收一次
        val sig = "$pkg|$title|$text"
        val now = SystemClock.elapsedRealtime()
        if (sig == lastSig && now - lastSigAt < 1200L) return
        lastSig = sig
        lastSigAt = now
        val content = "\u0001$title\u0001$text"
        if (recentByKey[sbn.key] == content) return
        if (recentByKey.size > 60) recentByKey.clear()
        recentByKey[sbn.key] = content
        send(sbn, title, text)
        if (IslandPrefs.flymeLive(this) && FlymeLiveCapsule.post(this, title, text, pkg, n.contentIntent)) flymeKey = sbn.key
    }

    private fun send(sbn: StatusBarNotification, title: String, text: String, nav: Boolean = false) {
        val n = sbn.notification
        // 先看正文：短信标题常是发送方号码（如 95588）
        val code = "$text $title".takeIf { CODE_WORD.containsMatchIn(it) }?.let { CODE.find(it)?.value }
        val avatar = IslandAvatarCache.INSTANCE.extract(this, n)?.let { bmp ->
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        // PendingIntent 不是来源包自己建的（推送 / 代发）：跳转时先拉起来源包
        val push = n.contentIntent?.creatorPackage?.let { it != sbn.packageName } ?: false
        val intent = Intent(this, IslandOverlayService::class.java).setAction(IslandOverlayService.ACTION_SHOW_ISLAND)
            .putExtra(IslandOverlayService.EXTRA_TITLE, title)
            .putExtra(IslandOverlayService.EXTRA_TEXT, text)
            .putExtra(IslandOverlayService.EXTRA_PKG, sbn.packageName)
            .putExtra(IslandOverlayService.EXTRA_PENDING_INTENT, n.contentIntent)
            .putExtra(IslandOverlayService.EXTRA_NOTIF_KEY, sbn.key)
            // UserHandle.hashCode() 即 user id
            .putExtra(IslandOverlayService.EXTRA_USER, sbn.user.hashCode())
            .putExtra(IslandOverlayService.EXTRA_NAV, nav)
            .putExtra(IslandOverlayService.EXTRA_PUSH, push)
            .putExtra(IslandOverlayService.EXTRA_CODE, code)
            .putExtra(IslandOverlayService.EXTRA_AVATAR, avatar)
        runCatching { startService(intent) }.onFailure { Log.d(TAG, "listener start service failed: ${it.message}") }
    }

    companion object {
        private const val TAG = "DynamicIsland"
        private val CODE_WORD = Regex("验证码|校验码|动态码|verification code", RegexOption.IGNORE_CASE)
        private val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
        private val CANCEL_WORD = Regex("取消|cancel", RegexOption.IGNORE_CASE)

        @Volatile private var instance: IslandNotificationListener? = null

        /** 监听器在线期间，IslandOverlayService 丢弃 hook 发来的副本。 */
        @Volatile var connected = false
            private set

        private fun best(list: List<MediaController>) =
            list.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: list.firstOrNull()

        /** 有播放器会话就强制展开音乐胶囊（点花、点收起尾巴）；没有监听器或会话返回 false。 */
        fun ensureMediaVisible(): Boolean {
            val listener = instance ?: return false
            val c = best(listener.sessions()) ?: return false
            val view = BigCapsulePanelHost.obtain(listener)
            view.showFromSession(c, c.packageName, IslandPrefs.load(listener), true)
            view.bindControllerDirect(c)
            view.renderFromSession(c, c.packageName)
            return true
        }

        /** 消息没存 PendingIntent 时取仍在的源通知的 contentIntent：先按 key，再取该包最新一条。 */
        fun livePending(notifKey: String, pkg: String): PendingIntent? {
            val listener = instance ?: return null
            return runCatching {
                notifKey.takeIf { it.isNotBlank() }
                    ?.let { listener.getActiveNotifications(arrayOf(it))?.firstOrNull()?.notification?.contentIntent }
                    ?: listener.activeNotifications?.filter { it.packageName == pkg && it.notification.contentIntent != null }
                        ?.maxByOrNull { it.postTime }?.notification?.contentIntent
            }.getOrNull()
        }

        /** 点消息跳转后只收叠在音乐上的消息行，音乐留着。 */
        fun hideMessageOnMedia() {
            runCatching { BigCapsulePanelHost.peek()?.takeIf { it.messageShowing }?.hideMessage("点击跳转") }
        }

        /** 按设置清掉消息的源通知。 */
        fun cancelFrom(context: Context, notifKey: String) {
            val listener = instance ?: return
            val ok = runCatching { listener.cancelNotification(notifKey) }.isSuccess
            IslandTapDiag.record(context, "清源通知 ok=$ok key=${notifKey.take(18)}")
        }
    }
}
