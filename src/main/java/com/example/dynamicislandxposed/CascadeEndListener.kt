/*
 * Runs onEnd only when an animation ends normally. A cancel first sets the shared flag, and
 * Android calls onAnimationEnd after onAnimationCancel, so a cancelled run skips onEnd.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kotlin.jvm.internal.Ref

internal class CascadeEndListener(private val cancelled: Ref.BooleanRef, private val onEnd: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) { cancelled.element = true }
    override fun onAnimationEnd(animation: Animator) {
        if (!cancelled.element) onEnd()
    }
}
