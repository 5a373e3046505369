package com.example.dynamicislandxposed

internal class UpdatedAppRowPickAction(
        private val onPick: (IslandInbox.AppGroupInfo) -> Unit,
        private val group: IslandInbox.AppGroupInfo,
    ) : () -> Unit {
        /**
         * Binds one group so that a tap on its row passes it to onPick.
         */
        override fun invoke() = onPick(group)
    }
