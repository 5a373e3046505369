/*
 * Binds one app group to a swipe-delete callback. Invoking it always reports the swipe as handled
 * by returning true.
 */
package com.example.dynamicislandxposed

internal class AppRowSwipeDelete(
        private val onSwipeDelete: (IslandInbox.AppGroupInfo) -> Unit,
        private val group: IslandInbox.AppGroupInfo,
    ) : () -> Boolean {
        override fun invoke(): Boolean {
            onSwipeDelete(group); return true
        }
    }
