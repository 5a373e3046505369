/*
 * Keeps a small in-memory store of notification avatar bitmaps, and separately pulls an avatar
 * icon out of a Notification's extras. The extract method finds the first usable Icon, renders it
 * to a 48x48 bitmap and returns it without storing it. Callers build a string with key and use it
 * with put and get. The store is one static access-ordered LinkedHashMap capped at MAX entries. It
 * is shared across the process, and get and put both lock on the class.
 */
package com.example.dynamicislandxposed;

import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.text.StringsKt;

import kotlin.Result;
import kotlin.ResultKt;

public final class IslandAvatarCache {
    /**
     * The static methods need no instance, but extract is an instance method and is reached
     * through this object.
     */
    public static final IslandAvatarCache INSTANCE = new IslandAvatarCache();

    /**
     * Inserting a 25th distinct key evicts the least recently used entry, so the map never holds
     * more than 24 bitmaps.
     */
    private static final int MAX = 24;

    // Access-ordered map that drops the least recently used avatar once MAX is exceeded.
    private static final LinkedHashMap<String, Bitmap> cache =
        new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
            // LinkedHashMap calls this after every insertion; returning true removes the eldest
            // entry, and with access order a get also refreshes an entry's recency.
            @Override public boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
                return size() > MAX;
            }
        };

    private IslandAvatarCache() {}

    /**
     * In an access-ordered map, get reorders entries, so reads need the same class lock as put.
     */
    public static final synchronized Bitmap get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return cache.get(key);
    }

    public static final synchronized void put(String key, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        cache.put(key, bitmap);
    }

    /**
     * The contact is trimmed and the three parts are joined with pipes, e.g. pkg "com.app", id 7,
     * contact "  x1 " gives "com.app|7|x1".
     */
    public static final String key(String pkg, int notifId, String contact) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(contact, "contact");
        return pkg + "|" + notifId + "|" + StringsKt.trim(contact).toString();
    }

    // Looks for an avatar in order: conversation icon, latest message sender,
    // messaging user, large icon; renders it into a 48x48 bitmap.
    public final Bitmap extract(Context context, Notification notification) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(notification, "notification");
        Object result;
        // Any exception or error during lookup, loading or drawing ends up in the catch block and
        // makes the method return null.
        try {
            Bundle e = notification.extras;
            android.graphics.drawable.Icon icon = null;
            if (e != null) {
                Object conv = e.get("android.conversationIcon");
                if (conv instanceof android.graphics.drawable.Icon) {
                    icon = (android.graphics.drawable.Icon) conv;
                }
                if (icon == null) {
                    // Only reached when no conversation icon was found, so the conversation icon
                    // takes priority over sender icons.
                    Parcelable[] msgs = e.getParcelableArray("android.messages");
                    if (msgs != null) {
                        List<Notification.MessagingStyle.Message> list = Notification.MessagingStyle.Message.getMessagesFromBundleArray(msgs);
                        Intrinsics.checkNotNullExpressionValue(list, "getMessagesFromBundleArray(...)");
                        // Walks from the end of the list, so the most recent message whose sender
                        // has an icon wins.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            Person sp = list.get(i).getSenderPerson();
                            android.graphics.drawable.Icon si = null;
                            if (sp != null) {
                                si = sp.getIcon();
                            }
                            if (si != null) {
                                icon = si;
                                break;
                            }
                        }
                    }
                }
                if (icon == null) {
                    Object mu = e.get("android.messagingUser");
                    if (mu instanceof Person) {
                        icon = ((Person) mu).getIcon();
                    }
                }
            }
            if (icon == null) {
                // Extras may be null here, in which case the large icon lookup is skipped and the
                // method returns null below.
                Object li = e != null ? e.get("android.largeIcon") : null;
                if (li instanceof android.graphics.drawable.Icon) {
                    icon = (android.graphics.drawable.Icon) li;
                }
            }
            if (icon == null) {
                return null;
            }
            // loadDrawable can yield null, for example when the icon's resource cannot be
            // resolved; that case returns null instead of drawing.
            Drawable d = icon.loadDrawable(context);
            if (d == null) {
                return null;
            }
            Intrinsics.checkNotNull(d);
            // The size is 48 raw pixels, not density-scaled, and the drawable is stretched to fill
            // that square whatever its own aspect ratio.
            Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
            Canvas c = new Canvas(bmp);
            c.drawColor(0);
            d.setBounds(0, 0, 48, 48);
            d.draw(c);
            return bmp;
        } catch (Throwable th) {
            // result is only ever assigned here, so after the catch it is always a failure and the
            // code below returns null.
            result = ResultKt.createFailure(th);
        }
        if (!(result instanceof Result.Failure)) {
            return (Bitmap) result;
        }
        return null;
    }
}
