package com.example.dynamicislandxposed

internal class UpdatedContactRowSwipeDelete(
        private val onSwipeDelete: (IslandInbox.IslandConversation) -> Unit,
        private val conv: IslandInbox.IslandConversation,
    ) : () -> Boolean {
        /**
         * Forwards the conversation, then always reports the swipe as handled.
         */
        override fun invoke(): Boolean {
            onSwipeDelete(conv); return true
        }
    }
