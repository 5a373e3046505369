/*
 * Shared no-op app-group callback for places that need a handler that does nothing.
 */
package com.example.dynamicislandxposed

internal object IgnoreAppGroup : (IslandInbox.AppGroupInfo) -> Unit {
        override fun invoke(group: IslandInbox.AppGroupInfo) = Unit
    }
