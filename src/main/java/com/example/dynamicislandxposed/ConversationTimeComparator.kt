/*
 * Orders conversations by the time of their last entry in ascending order, so the oldest
 * conversation sorts first.
 */
package com.example.dynamicislandxposed

internal class ConversationTimeComparator : Comparator<IslandInbox.IslandConversation> {
        override fun compare(a: IslandInbox.IslandConversation, b: IslandInbox.IslandConversation): Int {
            return compareValues(a.last.time, b.last.time)
        }
    }
