/*
 * Classifies notifications as download or install activity and pulls progress, byte counts, speed
 * and remaining time out of their extras text and RemoteViews. title and text feed every matcher,
 * so each check sees the same trimmed title and the longest of the four body fields. pctOf merges
 * three progress sources by taking the largest. normalize takes the parsed values, where -1 means
 * unknown, and builds the left name and right status pair for display.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import java.util.Locale

/** 下载/安装通知的识别与文案解析 */
object DownloadNotify {

    private const val TAG = "IslandDownload"

    fun isDownloader(pkg: String): Boolean = pkg in DOWNLOADER_PKGS
    /**
     * True only for a listed package whose title plus text contains 安装 and none of the exclude
     * words.
     */
    fun isInstallSignal(pkg: String, n: Notification): Boolean {
        if (pkg !in DOWNLOADER_PKGS) return false
        val full = "${title(n)} ${text(n)}"
        return full.contains("安装") && EXCLUDE_WORDS.none { full.contains(it) }
    }
    /**
     * Both sides are lowercased, so "Download Complete" matches the English phrase; one complete
     * word anywhere is enough.
     */
    fun isComplete(n: Notification): Boolean {
        val full = "${title(n)} ${text(n)}".lowercase()
        return COMPLETE_WORDS.any { full.contains(it.lowercase()) }
    }
    fun isPaused(n: Notification): Boolean {
        val full = "${title(n)} ${text(n)}"
        return full.contains("已暂停") || full.contains("暂停中") || full.contains("等待中")
    }

    /** 是否为下载/安装通知（满足任一条件即可进入） */
    fun hasSignal(pkg: String, channelId: String?, n: Notification): Boolean {
        // Order matters: an exclude word rejects the notification even for a listed package or a
        // download channel, so a browser notification mentioning 同步 returns false.
        val title = title(n)
        val text = text(n)
        val full = "$title $text"

        // 命中排除词直接判定为非下载通知
        if (EXCLUDE_WORDS.any { full.contains(it) }) return false

        // 条件 1：标题或正文含"下载"
        if (full.contains("下载")) return true

        // 条件 2：channelId 含 "download"（不区分大小写）
        if (channelId?.lowercase()?.contains("download") == true) return true

        // 条件 3a：下载器包名 + 文案含"安装"
        if (isInstallSignal(pkg, n)) return true

        // 条件 3b：下载器包名
        if (pkg in DOWNLOADER_PKGS) return true

        return false
    }

    /** 解析百分比：取 progress、RemoteViews 进度条与文本 % 中的最大值 */
    fun pctOf(n: Notification): Int {
        @Suppress("DEPRECATION") val extras = n.extras
        var fromExtras = -1
        if (extras != null) {
            val max = extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0)
            @Suppress("DEPRECATION")
            val cur = extras.getInt(Notification.EXTRA_PROGRESS, 0)
            // The multiply is done in Long so cur * 100 cannot overflow Int; for example, 45 of
            // 180 gives 4500 / 180 = 25. A zero max means unknown (-1).
            fromExtras = if (max > 0 && cur >= 0) (cur.toLong() * 100 / max).toInt() else -1
        }

        // RemoteViews 里的进度条
        val fromRv = remoteViewsPct(n)
        // Keeps the larger of the RemoteViews and extras values; a null from reflection falls back
        // to the extras value.
        val fromProgress = fromRv?.let { if (it > fromExtras) it else fromExtras } ?: fromExtras

        // 先在正文中找 %，找不到再看标题
        val ratio = PERCENT.find(text(n))?.groupValues?.get(1)?.toFloatOrNull()
            ?: PERCENT.find(title(n))?.groupValues?.get(1)?.toFloatOrNull()
        // The body is searched before the title, and only the first match counts; 42.6% rounds to
        // 43.
        val fromText = ratio?.takeIf { it >= 0f }?.let { Math.round(it) } ?: -1

        // The largest source wins, so -1 comes back only when all three are missing; a parsed 120%
        // is clamped to 100.
        val result = if (fromText > fromProgress) fromText else fromProgress
        return if (result >= 0) result.coerceIn(0, 100) else -1
    }

    /** 速度（字节/秒），未解析出返回 -1 */
    fun speedOf(n: Notification): Long {
        val full = text(n)
        // Only the first match in the body text is used, and the title is not searched. Units are
        // binary: "2.5 MB/s" gives 2.5 × 1048576 = 2621440 bytes per second.
        SPEED.find(full)?.let {
            val v = it.groupValues[1].toDoubleOrNull() ?: return -1
            val unit = it.groupValues[2].uppercase()
            val factor = when (unit) {
                "GB" -> 1073741824.0
                "MB" -> 1048576.0
                "KB" -> 1024.0
                else -> 1.0
            }
            return (v * factor).toLong()
        }
        return -1
    }

    /** 格式化速度为 XX.XMB/s / XXKB/s */
    fun formatSpeed(bps: Long): String = when {
        // 2621440 formats as 2.5MB/s and 1536 as 2KB/s, because %.0f rounds.
        bps >= 1048576 -> "%.1fMB/s".format(bps / 1048576.0)
        bps >= 1024 -> "%.0fKB/s".format(bps / 1024.0)
        else -> "${bps}B/s"
    }

    // ── 解析工具 ─────────────────────────────────────────────────────────────

    fun title(n: Notification): String {
        @Suppress("DEPRECATION")
        val titleChar = n.extras?.getCharSequence(Notification.EXTRA_TITLE)
        // A missing extras bundle or title yields an empty string, never null.
        return titleChar?.toString()?.trim() ?: ""
    }

    fun text(n: Notification): String {
        // The longest non-blank field wins; on a tie, maxByOrNull keeps the earlier field in the
        // order bigText, text, subText, infoText.
        @Suppress("DEPRECATION") val extras = n.extras ?: return ""
        // 取 bigText/text/subText/infoText 中最长的非空文本
        return sequenceOf(
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString(),
        ).mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() }.maxByOrNull { it.length } ?: ""
    }

    /** 从 RemoteViews 反射提取进度（ReflectionAction setMax/setProgress/setProgressBar） */
    private fun remoteViewsPct(n: Notification): Int? {
        return try {
            // The collapsed contentView is preferred over bigContentView. Reading the private
            // mActions list reflectively means any missing field or access error reaches the catch
            // and yields null.
            val rv = n.contentView ?: n.bigContentView ?: return null
            val actionsField = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            val actions = actionsField.get(rv) as? ArrayList<*> ?: return null

            var max = -1
            var progress = -1
            for (action in actions) {
                if (action == null) continue
                val cls = action.javaClass
                // Entries are matched by simple class name, and every other action type is
                // skipped.
                if (cls.simpleName != "ReflectionAction") continue
                val methodField = cls.getDeclaredField("methodName").apply { isAccessible = true }
                val valueField = cls.getDeclaredField("value").apply { isAccessible = true }
                val methodName = methodField.get(action) as? String
                val value = valueField.get(action)
                if (methodName == null) continue
                // setMax and setProgress keep the last value seen, while setProgressBar keeps the
                // largest value seen.
                when (methodName) {
                    "setMax" -> if (value is Number) max = value.toInt()
                    "setProgress" -> if (value is Number) progress = value.toInt()
                    "setProgressBar" -> if (value is Number) {
                        val v = value.toInt()
                        if (v > progress) progress = v
                    }
                }
            }
            // For example, max 200 and progress 50 give 25. Without a positive max the result is
            // null, so pctOf relies on the other sources.
            if (max > 0 && progress >= 0) (progress.toLong() * 100 / max).toInt() else null
        } catch (e: Throwable) { null }
    }

    /** 当前进度 / 总进度 → 已下/总大小（字节） */
    fun bytesOf(n: Notification): LongArray? {
        val full = text(n)
        LEFT_RIGHT_BYTES.find(full)?.let { m ->
            val cur = m.groupValues[1].toDoubleOrNull() ?: return null
            val total = m.groupValues[3].toDoubleOrNull() ?: return null
            if (total <= 0) return null
            // Each number takes its own unit; one without a unit takes the total's, so "300/1.2GB"
            // treats both as GB and "500MB/1.2GB" reads 500 MB of 1.2 GB.
            val unitOf = { u: String -> when (u.uppercase()) { "GB" -> 1073741824.0; "MB" -> 1048576.0; "KB" -> 1024.0; else -> 1.0 } }
            val totalUnit = unitOf(m.groupValues[4])
            val curUnit = if (m.groupValues[2].isEmpty()) totalUnit else unitOf(m.groupValues[2])
            return longArrayOf((cur * curUnit).toLong(), (total * totalUnit).toLong())
        }
        return null
    }

    /** 文本中解析 "还剩 X 秒" → 秒数，-1 未找到 */
    fun etaSec(n: Notification): Long = ETA.find(text(n))?.groupValues?.get(1)?.toLongOrNull() ?: -1

    /** 格式化为 MB/GB/KB */
    fun formatBytes(bytes: Long): String = when {
        // Thresholds use the same binary units as the parsers, so 1.5 × 1073741824 bytes shows as
        // 1.50GB.
        bytes >= 1073741824 -> "%.2fGB".format(bytes / 1073741824.0)
        bytes >= 1048576 -> "%.1fMB".format(bytes / 1048576.0)
        bytes >= 1024 -> "%.0fKB".format(bytes / 1024.0)
        else -> "${bytes}B"
    }

    /** 应用商店/浏览器/下载器等下载类应用 */
    private val DOWNLOADER_PKGS: Set<String> = setOf(
        // 应用商店
        "com.meizu.mstore", "com.xiaomi.market", "com.huawei.appmarket",
        "com.oppo.market", "com.vivo.appstore", "com.bbk.appstore",
        "com.tencent.android.qqdownloader", "com.android.vending",
        // 浏览器
        "com.android.browser", "com.UCMobile", "com.tencent.mtt", "com.baidu.searchbox",
        "org.mozilla.firefox", "com.microsoft.emmx", "com.quark.browser", "com.qihoo.browser",
        "com.opera.browser",
        // 系统下载管理器
        "com.android.providers.downloads",
        // 下载管理
        "com.dv.adm",
    )

    /** 排除词：上传/备份/同步类通知不算下载 */
    private val EXCLUDE_WORDS = listOf("上传", "备份", "同步")
    /** 完成词 */
    private val COMPLETE_WORDS = listOf("下载完成", "安装完成", "已完成", "下载完毕", "已下载", "下载成功", "download complete")

    /**
     * Takes the number directly before the % sign, and decimals are allowed.
     */
    private val PERCENT = Regex("""(\d+(?:\.\d+)?)\s*%""")
    private val LEFT_RIGHT_BYTES = Regex("""(\d+(?:\.\d+)?)\s*(MB|KB|GB|B)?\s*/\s*(\d+(?:\.\d+)?)\s*(MB|KB|GB|B)""", RegexOption.IGNORE_CASE)
    /**
     * Only whole seconds after 还剩, 剩余 or 还有 are recognized; "还剩 2 分钟" does not match.
     */
    private val ETA = Regex("""(?:还剩|剩余|还有)\s*(\d+)\s*秒""")
    /**
     * The /s must follow the unit directly. IGNORE_CASE lets "mb/s" match, and speedOf uppercases
     * the unit before its lookup.
     */
    private val SPEED = Regex("""(\d+(?:\.\d+)?)\s*(MB|KB|GB|B)/s""", RegexOption.IGNORE_CASE)

    fun log(msg: String) = Log.d(TAG, msg)

    /**
     * 统一文案：返回 左（名称）/ 右（状态与进度）。
     */
    fun normalize(
        rawTitle: String,
        rawText: String,
        percent: Int,
        currentBytes: Long,
        totalBytes: Long,
        speedBps: Long,
        etaSec: Long,
        paused: Boolean = false
    ): Pair<String, String> {
        val title = rawTitle.trim()
        val text = rawText.trim()

        // Install mode is decided from the title alone; the body text is not consulted.
        val isInstall = title.contains("安装")
        var action = if (paused) "已暂停" else (if (isInstall) "正在安装" else "正在下载")

        val left = run {
            // The longer prefixes 正在下载 and 正在安装 are tested before 下载 and 安装, so each is removed
            // whole.
            val strippedTitle = when {
                title.startsWith("正在下载") -> title.substring("正在下载".length).trim()
                title.startsWith("下载") -> title.substring("下载".length).trim()
                title.startsWith("正在安装") -> title.substring("正在安装".length).trim()
                title.startsWith("安装") -> title.substring("安装".length).trim()
                else -> null
            }
            // The body text is used when it lacks 下载, 准备 and 安装, when the title is empty, or when
            // the title is only a bare action word; otherwise the title is kept. For example,
            // title 正在下载 with text 微信.apk gives left 微信.apk. A trailing " 45%" is then removed,
            // and an empty result falls back to the action.
            strippedTitle?.takeIf { it.isNotEmpty() }
                ?: if (text.isNotEmpty() && !text.contains("下载") && !text.contains("准备") && !text.contains("安装")
                    || title.isEmpty() || title in setOf("正在下载", "下载", "正在安装", "安装")
                ) text else title
        }.replace(Regex("""\s+\d+%$"""), "").trim()
            .ifEmpty { action }

        // 右：状态 + 百分比，再依次拼接已下/总大小、速度、剩余时间
        val parts = ArrayList<String>(4).apply {
            // Percent 45, 10 MB of 100 MB, 1 MB/s and eta 90 give "正在下载 45% · 10.0MB/100.0MB ·
            // 1.0MB/s · 还剩90秒".
            add(if (percent >= 0) "$action $percent%" else action)
            // The byte pair appears only with a known current value and a positive total, and a -1
            // speed or eta drops that part.
            if (currentBytes >= 0 && totalBytes > 0) {
                add("${formatBytes(currentBytes)}/${formatBytes(totalBytes)}")
            }
            if (speedBps >= 0) add(formatSpeed(speedBps))
            if (etaSec >= 0) add("还剩${etaSec}秒")
        }
        val right = parts.joinToString(" · ")

        return left to right
    }
}
