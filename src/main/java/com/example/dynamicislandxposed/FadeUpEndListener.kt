/*
 * Adapts a plain callback to an animator listener. The callback runs when the animation ends, and
 * a cancelled animation also reaches this end callback.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class FadeUpEndListener(private val onEnd: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = onEnd()
}
