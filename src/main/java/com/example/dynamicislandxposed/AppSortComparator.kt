package com.example.dynamicislandxposed

import java.text.Collator

// Checked apps first, then blocked apps, then by app name.
internal class AppSortComparator(private val collator: Collator) : (InstalledAppItem, InstalledAppItem) -> Int {
    override fun invoke(a: InstalledAppItem, b: InstalledAppItem): Int {
        return when {
            // A negative result puts a first, so checked apps come before unchecked ones.
            a.isChecked != b.isChecked -> if (a.isChecked) -1 else 1
            // Only reached when both have the same checked state.
            a.isBlocked != b.isBlocked -> if (a.isBlocked) -1 else 1
            else -> collator.compare(a.appName, b.appName)
        }
    }
}
