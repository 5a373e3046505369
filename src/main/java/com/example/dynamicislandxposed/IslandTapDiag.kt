/*
 * Keeps a diagnostic trail of tap handling in the app's island_prefs SharedPreferences and mirrors
 * each entry to Logcat. record keeps only the latest free-form line under one key. recordEvent
 * appends structured entries to a JSON array capped at MAX_EVENTS and drops the oldest ones.
 * readEvents parses that array back into Entry objects in stored order, formatTimeline and
 * formatCompact render it as a fixed-width table or short lines, and clearEvents removes it. All
 * timestamp formatting goes through one shared SimpleDateFormat guarded by lock.
 */
package com.example.dynamicislandxposed

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 点击链路诊断：小窗时间线用于「事件 → 对象 → 绘制元素/方法」，区别具体组件。
 *
 * <p>Logcat 过滤：DynamicIsland。</p>
 */
object IslandTapDiag {
    /**
     * Holds only the most recent record line, because each call overwrites it.
     */
    private const val KEY = "tap_diag"
    private const val KEY_TIMELINE = "tap_diag_timeline"
    /**
     * When an append brings the list to 81 items, the oldest one is removed to leave 80.
     */
    private const val MAX_EVENTS = 80

    /**
     * One timeline event: at is epoch milliseconds from System.currentTimeMillis, and the string
     * fields are free text passed in by callers.
     */
    data class Entry(
        val at: Long,
        val kind: String,
        val target: String,
        val painter: String,
        val detail: String,
    )

    /**
     * Also serializes the read-modify-write of the timeline in recordEvent, so two concurrent
     * appends in one process cannot overwrite each other's entry.
     */
    private val lock = Any()
    // SimpleDateFormat is not thread-safe: every use holds lock.
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun record(context: Context?, message: String) {
        /**
         * A null context skips both the Logcat line and storage.
         */
        context ?: return
        val line = "${synchronized(lock) { timeFormat.format(Date()) }} $message"
        Log.d("DynamicIsland", line)
        /**
         * Storage failures are swallowed, and the Logcat line has already been written by then.
         */
        runCatching {
            context.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
                .edit().putString(KEY, line).apply()
        }
    }

    /** 记录一条链路事件。 */
    fun recordEvent(
        context: Context?,
        kind: String,
        target: String,
        painter: String,
        detail: String = "",
    ) {
        context ?: return
        // The timestamp is taken once, so the log line and the stored entry show the same time.
        val entry = Entry(System.currentTimeMillis(), kind, target, painter, detail)
        Log.d(
            "DynamicIsland",
            "链路 ${synchronized(lock) { timeFormat.format(Date(entry.at)) }} ${entry.kind} ${entry.target} [${entry.painter}] ${entry.detail}",
        )
        runCatching {
            synchronized(lock) {
                val prefs = context.getSharedPreferences(
                    "island_prefs",
                    Context.MODE_PRIVATE,
                )
                // Missing or corrupt stored text falls back to an empty array, so the history
                // restarts instead of the append failing.
                val arr = runCatching {
                    JSONArray(prefs.getString(KEY_TIMELINE, "[]") ?: "")
                }.getOrDefault(JSONArray())
                val items = mutableListOf<JSONObject>().apply {
                    for (i in 0 until arr.length()) {
                        // Elements that are not JSON objects are silently dropped on rewrite.
                        arr.optJSONObject(i)?.let { add(it) }
                    }
                }
                items.add(JSONObject().apply {
                    // The short keys t and k must match the names readEvents looks up.
                    put("t", entry.at)
                    put("k", entry.kind)
                    put("target", entry.target)
                    put("painter", entry.painter)
                    put("detail", entry.detail)
                })
                // Trims from the front, which holds the oldest entries, so append order is kept.
                while (items.size > MAX_EVENTS) items.removeAt(0)
                prefs.edit().putString(
                    KEY_TIMELINE,
                    JSONArray().apply { items.forEach { put(it) } }.toString(),
                ).apply()
            }
        }
    }

    fun clearEvents(context: Context) {
        runCatching {
            context.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
                .edit().remove(KEY_TIMELINE).apply()
        }
    }

    fun readEvents(context: Context): List<Entry> {
        val raw = runCatching {
            context.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
                .getString(KEY_TIMELINE, "[]") ?: ""
        }.getOrDefault("[]")
        // Text that cannot be parsed gives an empty list.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Entry(
                    at = o.optLong("t", 0L),
                    kind = o.optString("k", "?"),
                    target = o.optString("target", ""),
                    painter = o.optString("painter", ""),
                    detail = o.optString("detail", ""),
                ),
            )
        }
        return out
    }

    /** 按记录顺序取前 limit 条，排成表格。 */
    fun formatTimeline(context: Context, limit: Int = 24): String {
        // Storage is in append order, so this returns the oldest limit entries, for example the
        // first 24 of 80.
        val events = readEvents(context).take(limit)
        if (events.isEmpty()) return "（暂无链路记录）"
        val sb = StringBuilder()
        sb.appendLine("时间          │事件     │对象           │绘制/动作              │备注")
        events.forEach { e ->
            val time = synchronized(lock) { timeFormat.format(Date(e.at)) }
            // Padding and then cutting gives fixed widths: "tap" gains five spaces, while a
            // 10-character kind is cut to 8.
            val kind = e.kind.padEnd(8).take(8)
            val target = e.target.padEnd(14).take(14)
            val painter = e.painter.padEnd(22).take(22)
            sb.append(time).append(" │").append(kind)
                .append(" │").append(target)
                .append(" │").append(painter)
                .append(" │").append(e.detail.take(40))
                .append('\n')
        }
        // trim removes the final newline left by the last row.
        return sb.toString().trim()
    }

    fun formatCompact(context: Context, limit: Int = 8): String {
        val events = readEvents(context).take(limit)
        if (events.isEmpty()) return "（暂无链路记录）"
        // The detail column and its separator appear only when detail is not blank.
        return events.joinToString("\n") { e ->
            val time = synchronized(lock) { timeFormat.format(Date(e.at)) }
            "$time ${e.kind} ${e.target}｜${e.painter}${if (e.detail.isNotBlank()) "｜${e.detail}" else ""}"
        }
    }

    /**
     * Returns null when record has never stored a line.
     */
    fun read(context: Context): String? =
        context.getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
            .getString(KEY, null)
}
