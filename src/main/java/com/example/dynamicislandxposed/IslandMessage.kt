/*
 * Carries one island message: who sent it, what it says, when, plus an optional tap intent and
 * flags.
 */
package com.example.dynamicislandxposed

import android.app.PendingIntent

data class IslandMessage(
    val pkg: String,
    val title: String,
    val text: String,
    val time: Long,
    val pending: PendingIntent? = null,
    val pinned: Boolean = false,
    val user: Int = 0,
    val nav: Boolean = false,
    val notifKey: String = "",
    val push: Boolean = false
) {
    /**
     * Time, intent and flags are left out, so repeated text from the same package and user shares
     * a key.
     */
    val key: String get() = "$pkg|$user|$title|$text"
}
