package com.example.dynamicislandxposed

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Авто-сворачивание эфемерных стадий. Таймер вешается ТОЛЬКО при показе message/music/panel.
 *
 * fire() сам определяет по ФАКТУ «сейчас ещё что-то показано»: если контент появлялся недавно,
 * коллапс откладывается до lastContentAt + MIN_DWELL_MS, но не дальше hardCap.
 */
object CapsuleCountdown {

    /** Минимальное время показа после последнего контента */
    private const val MIN_DWELL_MS = 1200L

    private val handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null
    private var messageAction: (() -> Unit)? = null
    private var messageOwner: Any? = null
    private var musicAction: (() -> Unit)? = null
    private var panelAction: (() -> Unit)? = null
    private var panelOwner: Any? = null
    var closeVisible: (() -> Unit)? = null
    var fireRelay: (() -> Unit)? = null
    private var durationMs: Long = CapsuleSwipe.AUTO_COLLAPSE_MS
    private var paused = false

    /** Начало текущей группы показов, от него считается hardCap. 0 — группы нет */
    private var groupStartAt = 0L
    /** Момент последнего контента (сообщение/панель/noteContent). 0 — нет */
    private var lastContentAt = 0L
    /** Последний коллапс был принудительным (по hardCap)? */
    @Volatile
    var lastFireAtHardCap = false
        private set

    private fun restartAt(absoluteTime: Long, preferSession: Boolean = true) {
        cancelTimer()
        if (paused) return
        // With nothing shown there is nothing to collapse, so no timer is posted.
        if (messageAction == null && musicAction == null && panelAction == null) return
        val run = Runnable { fire() }
        runnable = run
        val delayMs = durationMs.coerceIn(1_000L, 10_000L)
        val nowUp = SystemClock.uptimeMillis()
        // The group start is set only once and reset by fire, remoteCollapse and cancelAll, so
        // later restarts cannot push hardCap back.
        if (groupStartAt == 0L) {
            groupStartAt = nowUp
            lastFireAtHardCap = false
        }
        val triggerAt = when {
            absoluteTime > 0L -> absoluteTime
            // deadline сессии, если он ещё действителен, иначе от текущего момента
            preferSession -> {
                val sessionDeadline = sessionDeadlineMs
                if (sessionDeadline > 0 && nowUp <= sessionValidUntil) sessionDeadline
                else nowUp + delayMs
            }
            else -> nowUp + delayMs
        }
        val hardCap = hardCapMs()
        // The trigger never goes beyond hardCap, and a time already in the past fires right away.
        val untilWithCap = if (triggerAt > hardCap) hardCap else triggerAt
        val finalTriggerAt = if (untilWithCap < nowUp) nowUp else untilWithCap
        handler.postAtTime(run, finalTriggerAt)
    }

    /** Максимум «от начала группы», после которого fire() коллапсит безусловно */
    private fun hardCapMs(): Long {
        val delayMs = durationMs.coerceIn(1_000L, 10_000L)
        // With durationMs 3000 the cap is max(6000, 6000) = 6000 ms. With 5000 it is 10000 ms.
        // With 500 the delay is clamped to 1000, so the cap is 6000 ms.
        return groupStartAt + maxOf(2 * delayMs, 6_000L)//basically 2 * 3 = 6s
    }
    /** Фиксируем логический контент */
    private fun markContent() {
        lastContentAt = SystemClock.uptimeMillis()
    }

    /**
     * Коллапс-таймер истёк. Если контент появлялся меньше MIN_DWELL_MS назад и hardCap ещё не
     * достигнут — продлеваем до lastContentAt + MIN_DWELL_MS (но не дальше hardCap).
     * Иначе закрываем все стадии.
     */
    private fun fire() {
        runnable = null
        val nowUp = SystemClock.uptimeMillis()
        val hasContent = messageAction != null || musicAction != null || panelAction != null
        // Without a group there is no cap, and the collapse can keep being postponed by recent
        // content.
        val hardCap = if (groupStartAt > 0) hardCapMs() else Long.MAX_VALUE
        // A fire within 50 ms of hardCap counts as forced, so a timer posted at hardCap is never
        // extended again.
        val force = hardCap != Long.MAX_VALUE && nowUp >= hardCap - 50L
        // Recent content postpones the collapse to lastContentAt + MIN_DWELL_MS, but never past
        // hardCap.
        if (hasContent && lastContentAt > 0 && nowUp < lastContentAt + MIN_DWELL_MS && !force) {
            val earliest = lastContentAt + MIN_DWELL_MS
            val until = if (earliest > hardCap) hardCap else earliest
            if (until > nowUp) {
                val later = Runnable { fire() }
                runnable = later
                handler.postAtTime(later, until)
                return
            }
        }
        lastFireAtHardCap = force
        val pendingMessage = messageAction
        val pendingMusic = musicAction
        val pendingPanel = panelAction
        // Сначала сбрасываем состояние, потом вызываем колбэки
        messageAction = null
        messageOwner = null
        musicAction = null
        panelAction = null
        panelOwner = null
        groupStartAt = 0L
        lastContentAt = 0L
        pendingPanel?.invoke()
        pendingMessage?.invoke()
        pendingMusic?.invoke()
        closeVisible?.invoke()
        fireRelay?.invoke()
    }

    /** Deadline сессии и момент, до которого он действителен */
    private var sessionDeadlineMs: Long = 0L
    private var sessionValidUntil: Long = 0L

    /**
     * Планируем закрытие по deadline сессии
     */
    fun beginSession(sessionDeadlineMs: Long, sessionValidUntil: Long) {
        this.sessionDeadlineMs = sessionDeadlineMs
        this.sessionValidUntil = sessionValidUntil
        restart()
    }

    /** deadline для нового сообщения */
    fun deadlineFor(delayMs: Long): Long {
        val nowUp = SystemClock.uptimeMillis()
        val sessionDeadline = sessionDeadlineMs
        // With no valid session, a delay of 20000 is clamped to 10000, giving now + 10000.
        return if (sessionDeadline > 0 && nowUp <= sessionValidUntil) sessionDeadline
        else nowUp + delayMs.coerceIn(1_000L, 10_000L)
    }

    fun hasSession(): Boolean =
        sessionDeadlineMs > 0 && SystemClock.uptimeMillis() <= sessionValidUntil

    /** Перезапуск таймера */
    fun restart() {
        restartAt(0L)
    }

    /** Немедленный коллапс всех стадий со сбросом сессии */
    fun remoteCollapse() {
        cancelTimer()
        val pendingMessage = messageAction
        val pendingMusic = musicAction
        val pendingPanel = panelAction
        messageAction = null
        messageOwner = null
        musicAction = null
        panelAction = null
        panelOwner = null
        sessionDeadlineMs = 0L
        sessionValidUntil = 0L
        paused = false
        groupStartAt = 0L
        lastContentAt = 0L
        pendingPanel?.invoke()
        pendingMessage?.invoke()
        pendingMusic?.invoke()
        // Unlike fire, this does not invoke fireRelay and leaves lastFireAtHardCap unchanged.
        closeVisible?.invoke()
    }

    /** Видимость панели */
    fun showPanel(owner: Any? = null, action: () -> Unit, durationMs: Long) {
        // Re-showing the same owner's panel, or any panel with a null owner, only swaps the action
        // and duration. The running timer and lastContentAt stay unchanged.
        val samePanel = panelAction != null && (owner == null || panelOwner == owner)
        panelAction = action
        panelOwner = owner
        this.durationMs = durationMs
        if (!samePanel) {
            // Новая панель: фиксируем контент и перезапускаем таймер
            markContent()
            restart()
        }
    }

    fun remoteShow(durationMs: Long, deadlineUptimeMs: Long = 0L) {
        this.durationMs = durationMs
        if (!paused) {
            restartAt(deadlineUptimeMs)
        }
    }

    fun remoteTouchDown() {
        // Касание: ставим таймер на паузу
        paused = true
        cancelTimer()
    }

    fun remoteTouchUp(durationMs: Long = CapsuleSwipe.AUTO_COLLAPSE_MS, deadlineUptimeMs: Long = 0L) {
        // An up without a matching down is ignored.
        if (!paused) return
        this.durationMs = durationMs
        paused = false
        restartAt(deadlineUptimeMs)
    }

    /**
     * By default the delay counts from now, not from the session deadline.
     */
    fun showMessage(owner: Any? = null, action: () -> Unit, durationMs: Long, preferSession: Boolean = false) {
        messageAction = action
        messageOwner = owner
        this.durationMs = durationMs
        // Marker нового сообщения
        markContent()
        restartAt(0L, preferSession)
    }

    fun hideMessage(owner: Any? = null) {
        // A non-null owner hides only its own message. A null owner hides any message.
        if (owner != null && messageOwner != owner) return
        val hadMessage = messageAction != null
        messageAction = null
        messageOwner = null
        // Если ещё что-то видимо — перезапускаем таймер для оставшегося
        if (hadMessage && (panelAction != null || musicAction != null) && !paused) {
            restart()
        }
    }

    fun showMusic(action: () -> Unit, durationMs: Long) {
        musicAction = action
        this.durationMs = durationMs
        restart()
    }

    fun hideMusic() {
        val hadMusic = musicAction != null
        musicAction = null
        if (hadMusic && (messageAction != null || panelAction != null) && !paused) {
            restart()
        }
    }

    fun hidePanel(owner: Any? = null) {
        if (owner != null && panelOwner != owner) return
        val hadPanel = panelAction != null
        panelAction = null
        panelOwner = null
        if (hadPanel && (messageAction != null || musicAction != null) && !paused) {
            restart()
        }
    }

    fun noteContent() = markContent()

    fun touchDown() {
        paused = true
        // Unlike remoteTouchDown, this also drops the session deadline, so the restart after
        // touchUp counts from the current moment.
        sessionDeadlineMs = 0
        sessionValidUntil = 0
        cancelTimer()
    }

    fun touchUp() {
        if (!paused) return
        paused = false
        // таймер запускается заново
        restart()
    }

    /**
     * Callbacks are not invoked, and the session deadline is kept.
     */
    fun cancelAll() {
        messageAction = null
        messageOwner = null
        panelAction = null
        panelOwner = null
        musicAction = null
        paused = false
        groupStartAt = 0
        lastContentAt = 0
        cancelTimer()
    }

    private fun cancelTimer() {
        runnable?.let(handler::removeCallbacks)
        runnable = null
    }
}
