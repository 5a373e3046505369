/*
 * When the reflow slide ends, clears each moved row's translationY so the rows rest at their new
 * layout positions. It then calls release, which drops the padding and lays out the window again.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class ReflowEndListener(
        private val moved: ArrayList<Pair<View, Float>>,
        private val release: () -> Result<Unit>?,
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            moved.forEach { it.first.translationY = 0f }
            release()
        }
    }
