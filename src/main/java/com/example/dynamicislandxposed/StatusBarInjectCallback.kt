package com.example.dynamicislandxposed

import android.content.Context
import android.view.ViewGroup

/** Attaches the island to the status bar group once and binds the host to it. */
internal val statusBarInjectCallback: (HookParam) -> Unit = { param ->
    val group = param.thisObject as? ViewGroup
    val context: Context? = group?.context
    if (group != null && context != null) {
        // The attached check prevents re-attaching on repeated calls, and the host is bound only
        // when attach succeeds.
        if (!StatusBarIsland.isAttachedTo(group) && StatusBarIsland.attach(group)) {
            IslandSystemUiHost.bindStatusBarIsland(context)
        }
    }
}
