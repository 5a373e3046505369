/*
 * Shared no-op conversation callback for places that need a handler that does nothing.
 */
package com.example.dynamicislandxposed

internal object IgnoreConversation : (IslandInbox.IslandConversation) -> Unit {
        override fun invoke(conversation: IslandInbox.IslandConversation) = Unit
    }
