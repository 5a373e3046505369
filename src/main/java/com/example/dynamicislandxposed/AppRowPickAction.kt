/*
 * Binds one app group to a pick callback, so a row can fire it with no arguments.
 */
package com.example.dynamicislandxposed

internal class AppRowPickAction(
        private val onPick: (IslandInbox.AppGroupInfo) -> Unit,
        private val group: IslandInbox.AppGroupInfo,
    ) : () -> Unit {
        override fun invoke() = onPick(group)
    }
