/*
 * Robolectric tests that fix how notifications are read: DownloadNotify turns progress extras and
 * text into a percent, byte sizes and two display strings; IslandInbox groups messages by app;
 * CallNotify tells live calls from finished ones; IslandAvatarCache picks an avatar bitmap.
 * IslandInbox keeps its messages between tests, so each test starts by clearing it.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.app.Person
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    /**
     * Builds a bare Notification with only title, text and progress extras; progress and max
     * default to 0, so in those cases any percent has to come from the text.
     */
    private fun notification(title: String, text: String, progress: Int = 0, max: Int = 0) =
        Notification().apply {
            extras = Bundle().apply {
                putCharSequence(Notification.EXTRA_TITLE, title)
                putCharSequence(Notification.EXTRA_TEXT, text)
                putInt(Notification.EXTRA_PROGRESS, progress)
                putInt(Notification.EXTRA_PROGRESS_MAX, max)
            }
        }

    @Before
    fun clearInbox() = IslandInbox.clear()

    @Test
    fun downloadRowTakesTheHighestPercentAndNormalizesItsWording() {
        // progress counted in bytes; the text says more
        assertEquals(25, DownloadNotify.pctOf(notification("正在下载 app.apk", "下载中", 512, 2048)))
        // Progress gives 10/100 = 10%, but the text says 42.6%, which rounds to 43; the higher
        // value wins.
        assertEquals(43, DownloadNotify.pctOf(notification("正在下载 app.apk", "42.6%", 10, 100)))
        // With no progress, the 150% in the text is clamped to 100.
        assertEquals(100, DownloadNotify.pctOf(notification("下载", "150%")))
        // No progress and no percent in the text gives -1.
        assertEquals(-1, DownloadNotify.pctOf(notification("下载", "准备中")))
        // each size in its own unit
        assertEquals(listOf(512L shl 10, 3L shl 29), DownloadNotify.bytesOf(notification("正在下载 app.apk", "512KB/1.5GB"))!!.toList())
        // 12 MB done of 50 MB at 42% with 30 seconds left: the prefix is stripped from the title
        // to leave the file name, and the right side joins status, percent, one-decimal MB sizes
        // and remaining time.
        val (left, right) = DownloadNotify.normalize("正在下载 app.apk", "", 42, 12L shl 20, 50L shl 20, -1, 30)
        assertEquals("app.apk", left)
        assertEquals("正在下载 42% · 12.0MB/50.0MB · 还剩30秒", right)
        // When paused, with no percent or sizes known, the right side is only the paused word.
        assertEquals("已暂停", DownloadNotify.normalize("下载", "", -1, -1, 0, -1, -1, paused = true).second)
    }

    @Test
    fun inboxGroupsByAppNewestFirstAndKeepsOneNavSlot() {
        IslandInbox.add(IslandMessage("com.tencent.mm", "Alice", "hi", 1_000))
        IslandInbox.add(IslandMessage("com.tencent.mm", "Bob", "yo", 2_000))
        IslandInbox.add(IslandMessage("com.autonavi.minimap", "导航", "300米后左转", 3_000, nav = true, pinned = true))
        IslandInbox.add(IslandMessage("com.autonavi.minimap", "导航", "100米后左转", 9_000, nav = true))
        // the same message again within 2 s is dropped
        IslandInbox.add(IslandMessage("com.autonavi.minimap", "导航", "100米后左转", 9_500, nav = true))
        // Three remain: both chat messages and one nav slot, since the 9_000 nav message replaces
        // the 3_000 one.
        assertEquals(3, IslandInbox.size)
        // Groups run newest first, so nav at 9_000 comes before chat at 2_000.
        assertEquals(listOf("com.autonavi.minimap", "com.tencent.mm"), IslandInbox.groups().map { it.pkg })
        val nav = IslandInbox.current()!!
        assertEquals("100米后左转", nav.text)
        // The replacing nav message was not pinned, yet the slot keeps the earlier pin.
        assertEquals(true, nav.pinned)
        val wechat = IslandInbox.appGroups().single { it.pkg == "com.tencent.mm" }
        assertEquals(2, wechat.contacts)
        assertEquals("yo", wechat.lastText)
        assertEquals(listOf("Bob", "Alice"), IslandInbox.conversationsOf("com.tencent.mm").map { it.contact })
    }

    /**
     * Only the labels matter here; the actions carry no icon or intent.
     */
    private fun withActions(n: Notification, vararg labels: String) =
        n.apply { actions = labels.map { Notification.Action(0, it, null) }.toTypedArray() }

    @Test
    fun callIsLiveUntilMissedOrEndedAndOtherAppsNeedWordsAndAHangUpButton() {
        val ringing = withActions(notification("来电", "138 0000 0000"), "拒接", "接听")
        assertEquals(true, CallNotify.INSTANCE.matches(ringing, "com.android.incallui"))
        // a leftover with an answer button is no live call once it says missed / ended
        val missed = withActions(notification("未接来电", "138 0000 0000"), "回拨", "接听")
        assertEquals(false, CallNotify.INSTANCE.matches(missed, "com.android.incallui"))
        // A missed call is neither live nor counted as ended.
        assertEquals(false, CallNotify.INSTANCE.isEnded(missed))
        val ended = notification("张三", "通话已结束")
        // CATEGORY_CALL alone does not keep a call live once its text says it has ended.
        assertEquals(false, CallNotify.INSTANCE.matches(ended.apply { category = Notification.CATEGORY_CALL }, "com.android.dialer"))
        assertEquals(true, CallNotify.INSTANCE.isEnded(ended))
        // The dialer's in-call wording matches with no actions and no category.
        assertEquals(true, CallNotify.INSTANCE.matches(notification("张三", "正在通话 01:12"), "com.android.dialer"))
        val invite = notification("Alice", "邀请你视频通话")
        assertEquals(false, CallNotify.INSTANCE.matches(invite, "com.tencent.mm"))
        // Adding a hang-up button makes the same invite match.
        assertEquals(true, CallNotify.INSTANCE.matches(withActions(invite, "挂断"), "com.tencent.mm"))
        // An unknown app's notification with CATEGORY_CALL matches even with empty text.
        assertEquals(true, CallNotify.INSTANCE.matches(notification("Bob", "").apply { category = Notification.CATEGORY_CALL }, "org.example.voip"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsTheNewestSenderWithAnIconThenTheLargeIcon() {
        // NATIVE graphics lets getPixel read back the colours drawn into the bitmaps.
        val ctx = RuntimeEnvironment.getApplication()
        fun icon(color: Int) = Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        fun person(name: String, color: Int?) = Person.Builder().setName(name).apply { if (color != null) setIcon(icon(color)) }.build()
        // Messages get timestamps 0, 1, 2… in argument order, so the last sender is the newest;
        // the large icon is always green.
        fun chat(vararg senders: Person) = Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setLargeIcon(icon(Color.GREEN))
            .setStyle(Notification.MessagingStyle(person("me", null)).apply {
                senders.forEachIndexed { i, p -> addMessage("m$i", i.toLong(), p) }
            }).build()
        // The avatar comes back 48 px wide, and its centre pixel shows which icon it was taken
        // from.
        fun avatarColor(n: Notification) = IslandAvatarCache.INSTANCE.extract(ctx, n)!!.let {
            assertEquals(48, it.width)
            it.getPixel(24, 24)
        }
        assertEquals(Color.RED, avatarColor(chat(person("Alice", Color.BLUE), person("Bob", Color.RED))))
        // Bob is newest but has no icon, so Alice's blue icon is used.
        assertEquals(Color.BLUE, avatarColor(chat(person("Alice", Color.BLUE), person("Bob", null))))
        // No sender has an icon, so the green large icon is used.
        assertEquals(Color.GREEN, avatarColor(chat(person("Bob", null))))
        // A notification with no messaging style and no large icon gives no avatar.
        assertNull(IslandAvatarCache.INSTANCE.extract(ctx, notification("Bob", "hi")))
    }
}
