package com.example.dynamicislandxposed

import android.content.Context
import java.util.ArrayDeque

object IslandInbox {
    private const val MAX = 16
    private const val PREFS = "island_inbox"
    private const val KEY_ITEMS = "items"
    // Newest message sits at the tail of the queue.
    private val items = ArrayDeque<IslandMessage>()
    private val CHAT_PACKAGES = setOf("com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim", "com.tencent.wework")

    fun current(): IslandMessage? = items.peekLast()

    val size: Int
        get() = items.size

    fun add(message: IslandMessage) {
        // These checks run before the nav and key replacement below, so a dropped duplicate never
        // replaces anything.
        if (message.user != 0) {
            // A copy from another user profile replaces the same recent notification posted under the main user.
            val mirrorOfMain = items.firstOrNull {
                it.user == 0 && it.pkg == message.pkg && it.title == message.title &&
                    it.text == message.text && message.time - it.time < 5_000L
            }
            if (mirrorOfMain != null) items.remove(mirrorOfMain)
        } else {
            // Skip a main-user post that is already present as a recent copy from another profile.
            val mainHasPrivateMirror = items.any {
                it.user != 0 && it.pkg == message.pkg && it.title == message.title &&
                    it.text == message.text && message.time - it.time < 5_000L
            }
            if (mainHasPrivateMirror) return
        }
        // 导航更新：同 (包,用户) 只保留 1 条导航条，新内容替换旧条并移到队尾，继承旧条的置顶标记。
        if (message.nav) {
            val old = items.lastOrNull { it.nav && it.pkg == message.pkg && it.user == message.user }
            if (old != null) {
                // Remove then re-add keeps the size unchanged, so no trimming is needed on this
                // path.
                items.remove(old)
                items.addLast(
                    message.copy(time = message.time, pinned = old.pinned || message.pinned),
                )
                return
            }
        }
        // Non-chat apps with a notification key keep one slot per key: an update replaces the old entry
        // and keeps its pinned flag.
        if (message.notifKey.isNotEmpty() && message.pkg !in CHAT_PACKAGES) {
            val sameNotif = items.firstOrNull {
                it.notifKey == message.notifKey && it.pkg == message.pkg && it.user == message.user
            }
            if (sameNotif != null) {
                items.remove(sameNotif)
                items.addLast(
                    message.copy(pinned = sameNotif.pinned || message.pinned),
                )
                return
            }
        }
        // Drop an exact repost of the newest message within 2 seconds.
        val last = items.peekLast()
        // Uses the message key rather than field equality; a gap of exactly 2000 ms is kept.
        if (last != null && last.key == message.key && message.time - last.time < 2_000L) return
        items.addLast(message)
        // Evicts from the head, the oldest end, whether or not the message is pinned.
        while (items.size > MAX) items.pollFirst()
    }

    fun clear() = items.clear()

    // Removes every message of the app for the given user.
    fun removeApp(pkg: String, user: Int): Int {
        items.removeAll { it.pkg == pkg && it.user == user }
        return items.size
    }

    fun removeMessage(message: IslandMessage): Int {
        items.remove(message)
        return items.size
    }

    fun countFor(pkg: String, user: Int): Int =
        items.count { it.pkg == pkg && it.user == user }

    fun newestOf(pkg: String): IslandMessage? = items.lastOrNull { it.pkg == pkg }

    // Cycles through the app's messages: its newest one moves to the front of the queue.
    fun nextFor(pkg: String): IslandMessage? {
        val mine = items.filter { it.pkg == pkg }
        if (mine.isEmpty()) return null
        if (mine.size == 1) return mine.first()
        val cur = mine.last()
        items.remove(cur)
        items.addFirst(cur)
        return items.filter { it.pkg == pkg }.lastOrNull()
    }

    /**
     * Moves the current message to the head and returns the one behind it; with a single message
     * the same one comes back.
     */
    fun rotate(): IslandMessage? {
        val front = items.pollLast() ?: return null
        items.addFirst(front)
        return items.peekLast()
    }

    fun remove(pkg: String, text: String?): Int {
        // A null or blank text removes every message of the package for all users.
        items.removeAll { it.pkg == pkg && (text.isNullOrBlank() || it.text == text) }
        return items.size
    }

    // 一键清空：删除非置顶消息，并用一次 apply() 落盘。置顶消息保留。
    fun wipe(context: Context) {
        items.removeAll { !it.pinned }
        // Removes the key rather than writing an empty list once nothing pinned remains.
        if (items.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ITEMS).apply()
        } else persist(context)
    }

    fun groups(): List<AppGroup> {
        val counts = HashMap<String, Int>()
        val order = ArrayList<String>()
        // Walks newest to oldest, so packages are ordered by their latest message; counts span all
        // users.
        items.descendingIterator().forEach {
            if (counts.containsKey(it.pkg)) counts[it.pkg] = counts[it.pkg]!! + 1
            else { counts[it.pkg] = 1; order.add(it.pkg) }
        }
        return order.map {
            AppGroup(it, counts[it] ?: 0)
        }
    }

    data class AppGroup(val pkg: String, val count: Int)

    fun countOf(pkg: String): Int = items.count { it.pkg == pkg }

    data class AppGroupInfo(
        val pkg: String,
        val count: Int,
        val lastText: String,
        val lastTitle: String,
        val lastTime: Long,
        val user: Int = 0,
        // Number of distinct chat contacts in the group; non-chat messages count as one.
        val contacts: Int = 1,
    )

    fun appGroups(): List<AppGroupInfo> = items
        .groupBy { "${it.pkg}|${it.user}" }
        .map { (_, list) ->
            val newest = list.last()
            AppGroupInfo(
                newest.pkg, list.size,
                newest.text.ifBlank { newest.title }, newest.title, newest.time, newest.user,
                list.map { if (it.pkg in CHAT_PACKAGES && it.title.isNotBlank()) "c:${it.title}" else "#app" }.toSet().size,
            )
        }
        .sortedByDescending { it.lastTime }

    data class IslandConversation(
        val pkg: String,
        val contact: String,
        val messages: List<IslandMessage>,
        val user: Int = 0,
    ) {
        val last: IslandMessage get() = messages.last()
        val count: Int get() = messages.size

        // Includes the user so the same contact in different profiles stays apart.
        val key: String get() = "$pkg|$user|$contact"
    }

    // Chat apps are grouped per contact, other apps into one conversation per user; newest first.
    fun conversations(): List<IslandConversation> = items
        .groupBy {
            if (it.pkg in CHAT_PACKAGES && it.title.isNotBlank())
                "${it.pkg}|${it.user}|${it.title}"
            else "${it.pkg}|${it.user}|#app"
        }
        .map { (_, m) ->
            val first = m.first()
            IslandConversation(
                first.pkg,
                if (first.pkg in CHAT_PACKAGES) first.title else "",
                m.toList(), first.user,
            )
        }
        .sortedByDescending { it.last.time }

    fun conversationsOf(pkg: String, user: Int = 0): List<IslandConversation> =
        conversations().filter { it.pkg == pkg && it.user == user }

    // A blank contact removes nothing.
    fun removeConversation(pkg: String, contact: String, user: Int = 0): Int {
        items.removeAll {
            contact.isNotBlank() && it.pkg == pkg && it.title == contact && it.user == user
        }
        return items.size
    }

    fun persist(context: Context) {
        val joined = items.joinToString("\u0002") {
            listOf(it.pkg, it.title, it.text, if (it.pinned) 1 else 0, it.user, if (it.nav) 1 else 0).joinToString("\u0001")
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, joined).apply()
    }

    /**
     * Runs only while the queue is empty, so a restore never merges stored rows into live
     * messages.
     */
    fun restore(context: Context) {
        if (items.isNotEmpty()) return
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, null) ?: return
        if (raw.isBlank()) return
        raw.split("\u0002").forEach { row ->
            val p = row.split("\u0001")
            if (p.size >= 3) {
                items.addLast(
                    IslandMessage(
                        pkg = p[0],
                        title = p[1],
                        text = p[2],
                        time = 0L,
                        pinned = p.getOrNull(3)?.trim() == "1",
                        // A missing or unreadable user field means user 0.
                        user = p.getOrNull(4)?.trim()?.toIntOrNull() ?: 0,
                        nav = p.getOrNull(5) == "1",
                    ),
                )
            }
        }
        // Trims from the head, keeping the 16 rows written last.
        while (items.size > MAX) items.pollFirst()
    }
}
