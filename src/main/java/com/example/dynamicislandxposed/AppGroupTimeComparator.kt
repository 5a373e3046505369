/*
 * Orders app groups by lastTime in ascending order, so the oldest group sorts first.
 */
package com.example.dynamicislandxposed

internal class AppGroupTimeComparator : Comparator<IslandInbox.AppGroupInfo> {
        override fun compare(a: IslandInbox.AppGroupInfo, b: IslandInbox.AppGroupInfo) =
            compareValues(a.lastTime, b.lastTime)
    }
