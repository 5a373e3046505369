/*
 * Builds the ValueAnimators that move, scale and fade the capsule window and its notification
 * rows, either by setting view properties (translation, alpha, scale) or by rewriting
 * WindowManager.LayoutParams fields on each frame. Every factory reads the live ENABLED flag
 * first. When it is off, the factory writes the end state at once, runs onFrame and onEnd
 * synchronously, and returns a zero-length animator from instant(), so callers handle both paths
 * alike. No factory starts its animator: the caller must call start(), and in the disabled path
 * onEnd has already run before the factory returns. Window-based factories write into the caller's
 * LayoutParams and then call onFrame, so changes to p reach the window only through whatever
 * onFrame does.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/**
 * Holds no state beyond the flag it reads, and each call builds a fresh animator. Two animators
 * made for the same view both write its properties if they run at the same time.
 */
object CapsuleAnimator {

    // Master switch, read live from CapsuleSwipe on every animator-factory call.
    //  - false → every factory applies its end state at once, fires its callbacks
    //    and returns a zero-length animator from instant().
    //  - true → the animated versions below are used.
    val ENABLED: Boolean get() = CapsuleSwipe.animationsEnabled

    /**
     * Grows a view from fromScaleX/fromScaleY to full size around the given pivot (top centre by
     * default) while fading it in. The content view fades in later in the run.
     */
    fun expandScale(
        view: View,
        content: View?,
        fromScaleX: Float,
        fromScaleY: Float,
        pivotX: Float = view.width / 2f,
        pivotY: Float = 0f,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        val smooth = ENABLED
        // The pivot is written before the ENABLED branch, so it is set on both paths.
        view.pivotX = pivotX
        view.pivotY = pivotY

        if (!smooth) {
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = 1f
            content?.alpha = 1f
            return instant(onEnd = onEnd)
        }

        // The start state is applied now rather than on the first frame, so the view is already
        // shrunk and invisible between this call and start().
        view.scaleX = fromScaleX
        view.scaleY = fromScaleY
        view.alpha = 0f
        content?.alpha = 0f

        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260L
            interpolator = OvershootInterpolator(1.15f)
            addUpdateListener {
                val value = it.animatedValue as Float
                // The overshoot interpolator pushes value past 1 near the end. Alpha is clamped
                // but scale is not, so the view briefly grows beyond 1: fromScaleX 0.5 at value
                // 1.05 gives scaleX 1.025.
                view.alpha = value.coerceIn(0f, 1f)
                view.scaleX = fromScaleX + (1f - fromScaleX) * value
                view.scaleY = fromScaleY + (1f - fromScaleY) * value
                // Content stays hidden for the first 30% of progress and reaches full opacity at
                // value 1; value 0.65 gives 0.35 / 0.70 = 0.5.
                content?.alpha = ((value - 0.30f) / 0.70f).coerceIn(0f, 1f)
            }
            // Android also dispatches onAnimationEnd after cancel(), so this snap to the final
            // state, and onEnd, also run when the animator is cancelled.
            addListener(endListener {
                view.scaleX = 1f
                view.scaleY = 1f
                view.alpha = 1f
                content?.alpha = 1f
                onEnd()
            })
        }
    }

    /**
     * Slides a row from fromX back to translation 0 while fading it in along a three-stage curve.
     */
    fun rowInX(
        view: View,
        fromX: Float,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            view.translationX = 0f
            view.alpha = 1f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260L
            interpolator = DecelerateInterpolator(1.55f)
            addUpdateListener {
                val value = (it.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = fromX * (1f - value)
                // Alpha rises slowly to 0.12 by 42% progress, climbs to 0.72 by 78%, then reaches
                // 1, and the stages meet end to end. For example, value 0.6 gives 0.12 + (0.18 /
                // 0.36) * 0.60 = 0.42.
                view.alpha = when {
                    value < 0.42f -> value / 0.42f * 0.12f
                    value < 0.78f -> 0.12f + ((value - 0.42f) / 0.36f) * 0.60f
                    else -> 0.72f + ((value - 0.78f) / 0.22f) * 0.28f
                }.coerceIn(0f, 1f)
            }
            addListener(endListener {
                view.translationX = 0f
                view.alpha = 1f
                onEnd()
            })
        }
    }

    /**
     * Moves a row from fromX to toX and fades it out. fromX defaults to the row's translation at
     * call time, so a row already dragged partway carries on from where it is.
     */
    fun rowOutX(
        view: View,
        toX: Float,
        fromX: Float = view.translationX,
        duration: Long = 230L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            view.translationX = toX
            view.alpha = 0f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = AccelerateInterpolator(1.15f)
            addUpdateListener {
                val value = (it.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = fromX + (toX - fromX) * value
                // Leaving curve: 1 at the start, 0.70 at 35%, 0.16 at 72% and 0 at the end, each
                // segment linear and continuous with the next. Value 0.5 gives 0.70 - (0.15 /
                // 0.37) * 0.54 ≈ 0.48.
                view.alpha = when {
                    value < 0.35f -> 1f - value / 0.35f * 0.30f
                    value < 0.72f -> 0.70f - ((value - 0.35f) / 0.37f) * 0.54f
                    else -> 0.16f * (1f - (value - 0.72f) / 0.28f)
                }.coerceIn(0f, 1f)
            }
            // Only alpha is forced here. The accelerate interpolator ends at 1, so the last frame
            // has already placed the row at toX.
            addListener(endListener {
                view.alpha = 0f
                onEnd()
            })
        }
    }

    /**
     * Places a row fully off the left edge, then hands it to rowInX to slide in.
     */
    fun rowEnter(
        view: View,
        overscrollPx: Float,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        // Start fully off-screen to the left, using the best known width of the row.
        val rowWidth = when {
            view.width > 0 -> view.width
            view.measuredWidth > 0 -> view.measuredWidth
            else -> view.resources.displayMetrics.widthPixels
        }
        // overscrollPx pushes the start further left. With width and measuredWidth both 0 on a
        // 1080 px wide display and overscrollPx 24, fromX is -1104.
        val fromX = -(rowWidth + overscrollPx)
        // These are set here so the row is hidden before start(). When ENABLED is off, rowInX at
        // once overwrites them with 0 and 1.
        view.translationX = fromX
        view.alpha = 0f
        return rowInX(view, fromX, onEnd)
    }

    /**
     * Slides several rows right one after another inside a single animator. After holdMs, row i
     * starts staggerMs * i later, and each row takes 230 ms.
     */
    fun rowsOutRight(
        rows: List<View>,
        holdMs: Long,
        distance: Float,
        staggerMs: Long = 70L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        // An empty list runs onEnd straight away, whether or not animations are enabled.
        if (rows.isEmpty()) return instant(onEnd = onEnd)
        if (!ENABLED) {
            rows.forEach {
                it.translationX = distance
                it.alpha = 0f
            }
            return instant(onEnd = onEnd)
        }
        // The total length covers the last row's start plus its 230 ms. For example, 3 rows with
        // holdMs 100 and staggerMs 70 give 100 + 230 + 140 = 470 ms.
        val duration = holdMs + 230L + staggerMs * (rows.size - 1).coerceAtLeast(0)
        var cancelled = false
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            // A null interpolator makes ValueAnimator linear, so animatedValue times duration is
            // elapsed milliseconds. The only shaping of each row's motion comes from the alpha
            // curve.
            interpolator = null
            addUpdateListener { animator ->
                val localMs = animator.animatedValue as Float * duration
                // Each row maps elapsed time to its own 0..1 progress. With the numbers above, row
                // 2 starts at 240 ms and finishes at 470 ms. The clamp holds rows that are still
                // waiting at 0 and rows that are done at 1.
                rows.forEachIndexed { index, row ->
                    val value = ((localMs - holdMs - staggerMs * index) / 230L).coerceIn(0f, 1f)
                    row.translationX = distance * value
                    row.alpha = when {
                        value < 0.35f -> 1f - value / 0.35f * 0.30f
                        value < 0.72f -> 0.70f - ((value - 0.35f) / 0.37f) * 0.54f
                        else -> 0.16f * (1f - (value - 0.72f) / 0.28f)
                    }.coerceIn(0f, 1f)
                }
            }
            var done = false
            // cancelled is set on cancel, so the onAnimationEnd that Android sends afterwards does
            // not run onEnd. done limits onEnd to a single call if the end is reported again.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animator: Animator) { cancelled = true }
                override fun onAnimationEnd(animator: Animator) {
                    if (!cancelled && !done) {
                        done = true
                        onEnd()
                    }
                }
            })
        }
    }

    /**
     * Moves a row from its current translation to (targetX, targetY) and fades it from its current
     * alpha to 0.
     */
    fun rowFlyOut(
        view: View,
        targetX: Float,
        targetY: Float,
        duration: Long = 210L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        // The start values are read at call time, not at start(), so any change to the view in
        // between is overwritten by the first frame.
        val startX = view.translationX
        val startY = view.translationY
        val startAlpha = view.alpha
        if (!ENABLED) {
            view.translationX = targetX
            view.translationY = targetY
            view.alpha = 0f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = AccelerateInterpolator(1.30f)
            addUpdateListener { animator ->
                val value = (animator.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = startX + (targetX - startX) * value
                view.translationY = startY + (targetY - startY) * value
                // Alpha falls linearly from startAlpha; startAlpha 0.8 at value 0.5 gives 0.4.
                view.alpha = (startAlpha * (1f - value)).coerceIn(0f, 1f)
            }
            // There is no end snap: the last frame, at value 1, has already written the targets
            // and alpha 0.
            addListener(endListener {
                onEnd()
            })
        }
    }

    /**
     * Finishes a swipe by moving the row from its current offset to targetX. The leaving alpha
     * curve is scaled by the row's current alpha, so a row already faded by the drag never
     * brightens.
     */
    fun rowSwipeOut(
        view: View,
        targetX: Float,
        fromX: Float = view.translationX,
        fromAlpha: Float = view.alpha,
        duration: Long = 230L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            view.translationX = targetX
            view.alpha = 0f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = AccelerateInterpolator(1.15f)
            addUpdateListener { animator ->
                val value = (animator.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = fromX + (targetX - fromX) * value
                // For example, fromAlpha 0.5 at value 0.35 gives 0.5 * 0.70 = 0.35.
                view.alpha = (fromAlpha * when {
                    value < 0.35f -> 1f - value / 0.35f * 0.30f
                    value < 0.72f -> 0.70f - ((value - 0.35f) / 0.37f) * 0.54f
                    else -> 0.16f * (1f - (value - 0.72f) / 0.28f)
                }).coerceIn(0f, 1f)
            }
            addListener(endListener {
                view.alpha = 0f
                onEnd()
            })
        }
    }

    /**
     * Returns a swiped row to translation 0 and full alpha, starting from its current offset and
     * alpha.
     */
    fun rowSwipeBack(
        view: View,
        fromX: Float = view.translationX,
        fromAlpha: Float = view.alpha,
        duration: Long = 220L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            view.translationX = 0f
            view.alpha = 1f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = OvershootInterpolator(1.10f)
            // The progress is clamped, so while the overshoot interpolator passes 1 the row is
            // held at 0 instead of crossing its rest position.
            addUpdateListener { animator ->
                val value = (animator.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = fromX * (1f - value)
                view.alpha = fromAlpha + (1f - fromAlpha) * value.coerceIn(0f, 1f)
            }
            addListener(endListener {
                view.translationX = 0f
                view.alpha = 1f
                onEnd()
            })
        }
    }

    /**
     * Returns a row to rest from any x/y offset and alpha captured at call time. It is shorter
     * than rowSwipeBack and has no overshoot.
     */
    fun springBackRow(
        view: View,
        duration: Long = 140L,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        val fromX = view.translationX
        val fromY = view.translationY
        val fromAlpha = view.alpha
        if (!ENABLED) {
            view.translationX = 0f
            view.translationY = 0f
            view.alpha = 1f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator(1.20f)
            addUpdateListener { animator ->
                val value = (animator.animatedValue as Float).coerceIn(0f, 1f)
                view.translationX = fromX * (1f - value)
                view.translationY = fromY * (1f - value)
                // Alpha rises linearly from fromAlpha; 0.4 at value 0.5 gives 0.7.
                view.alpha = fromAlpha + (1f - fromAlpha) * value
            }
            addListener(endListener {
                view.translationX = 0f
                view.translationY = 0f
                view.alpha = 1f
                onEnd()
            })
        }
    }

    /**
     * Drives a caller-supplied frame function with the raw progress instead of changing a view.
     * Because of the overshoot, the value passed to onUpdate can go slightly above 1.
     */
    fun expandFrame(
        onUpdate: (Float) -> Unit,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            // When disabled, the final frame onUpdate(1f) runs before onEnd.
            return instant({ onUpdate(1f) }, onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260L
            interpolator = OvershootInterpolator(1.15f)
            addUpdateListener { onUpdate(it.animatedValue as Float) }
            addListener(endListener {
                onEnd()
            })
        }
    }

    /**
     * Moves the window's y from fromY to toY while raising alpha from fromAlpha to 1.
     */
    fun springUp(
        view: View,
        p: WindowManager.LayoutParams,
        fromY: Int,
        toY: Int,
        fromAlpha: Float,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.y = toY
            view.alpha = 1f
            onFrame()
            return instant(onEnd = onEnd)
        }
        // No interpolator is set, so ValueAnimator's default accelerate-decelerate easing applies.
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            addUpdateListener {
                val value = it.animatedValue as Float
                // toInt truncates toward zero: fromY 100, toY 40 at value 0.5 gives 70. The end
                // listener writes nothing, so p.y stays at whatever the last frame wrote.
                p.y = (fromY + (toY - fromY) * value).toInt()
                view.alpha = fromAlpha + (1f - fromAlpha) * value
                onFrame()
            }
            addListener(endListener {
                onEnd()
            })
        }
    }

    /**
     * Moves the window's y to toY while fading the view from fromAlpha to 0.
     */
    fun fadeUp(
        view: View,
        p: WindowManager.LayoutParams,
        fromY: Int,
        toY: Int,
        fromAlpha: Float = view.alpha,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.y = toY
            view.alpha = 0f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 230L
            addUpdateListener {
                val value = it.animatedValue as Float
                p.y = (fromY + (toY - fromY) * value).toInt()
                // Alpha scales down from fromAlpha rather than blending toward a target; fromAlpha
                // 0.6 at value 0.5 gives 0.3.
                view.alpha = fromAlpha * (1f - value)
                onFrame()
            }
            addListener(endListener {
                onEnd()
            })
        }
    }

    /**
     * Fades a view to 0 from fromAlpha. The animator runs over alpha itself, so each animatedValue
     * is written straight to the view.
     */
    fun fadeOut(
        view: View,
        fromAlpha: Float = view.alpha,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            view.alpha = 0f
            return instant(onEnd = onEnd)
        }
        // If fromAlpha is already 0, the animator keeps alpha at 0 for its whole length and still
        // runs onEnd at the end.
        return ValueAnimator.ofFloat(fromAlpha, 0f).apply {
            duration = 230L
            interpolator = AccelerateInterpolator(1.40f)
            addUpdateListener { view.alpha = it.animatedValue as Float }
            addListener(endListener { onEnd() })
        }
    }

    /**
     * Lifts a row by travel pixels, measured from its translationY at call time, while fading it
     * out.
     */
    fun fadeUpRow(
        view: View,
        travel: Float,
        fromAlpha: Float = view.alpha,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        val startY = view.translationY
        if (!ENABLED) {
            // The disabled path lands on the same offset that the animated path ends on.
            view.translationY = startY - travel
            view.alpha = 0f
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 230L
            addUpdateListener {
                val value = it.animatedValue as Float
                view.translationY = startY - travel * value
                view.alpha = fromAlpha * (1f - value)
            }
            addListener(endListener { onEnd() })
        }
    }

    /**
     * Gives content a short wobble about its centre by stepping its scale through keyframes,
     * ending at 1.
     */
    fun jelly(
        content: View,
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            content.scaleX = 1f
            content.scaleY = 1f
            return instant(onEnd = onEnd)
        }
        // The pivot is set only on the animated path; the disabled path resets the scale and
        // nothing else.
        content.pivotX = content.width / 2f
        content.pivotY = content.height / 2f
        val keys = floatArrayOf(0f, 0.22f, 0.50f, 0.76f, 1f)
        val scales = floatArrayOf(1f, 1.025f, 0.982f, 1.006f, 1f)
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 230L
            interpolator = DecelerateInterpolator(1.10f)
            addUpdateListener {
                val value = (it.animatedValue as Float).coerceIn(0f, 1f)
                // Linear interpolation between the keyframe scales around the current progress.
                var scale = 1f
                // Finds the first key at or above value and blends from the previous keyframe.
                // Value 0.36 falls in 0.22..0.50, so fraction is 0.14 / 0.28 = 0.5 and scale is
                // 1.025 + (0.982 - 1.025) * 0.5 = 1.0035. At value 0 the first key matches with
                // fraction 1, and the scale stays 1.
                for (i in keys.indices) {
                    if (value <= keys[i]) {
                        val start = if (i == 0) 0f else keys[i - 1]
                        val startValue = if (i == 0) 1f else scales[i - 1]
                        val fraction = if (i == 0 || keys[i] == start) 1f
                        else (value - start) / (keys[i] - start)
                        scale = startValue + (scales[i] - startValue) * fraction
                        break
                    }
                }
                content.scaleX = scale
                content.scaleY = scale
            }
            addListener(endListener {
                content.scaleX = 1f
                content.scaleY = 1f
                onEnd()
            })
        }
    }

    /**
     * Moves only the window's y, decelerating, with no alpha change.
     */
    fun shiftY(
        view: View,
        p: WindowManager.LayoutParams,
        fromY: Int,
        toY: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.y = toY
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 190L
            interpolator = DecelerateInterpolator(1.50f)
            addUpdateListener {
                val value = it.animatedValue as Float
                p.y = (fromY + (toY - fromY) * value).toInt()
                onFrame()
            }
            addListener(endListener { onEnd() })
        }
    }

    /**
     * Slides the window's x from fromX to toX with the same entering alpha curve as rowInX.
     */
    fun bulletIn(
        view: View,
        p: WindowManager.LayoutParams,
        fromX: Int,
        toX: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.x = toX
            view.alpha = 1f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260L
            interpolator = DecelerateInterpolator(1.55f)
            addUpdateListener {
                val value = (it.animatedValue as Float).coerceIn(0f, 1f)
                p.x = (fromX + (toX - fromX) * value).toInt()
                view.alpha = when {
                    value < 0.42f -> value / 0.42f * 0.12f
                    value < 0.78f -> 0.12f + ((value - 0.42f) / 0.36f) * 0.60f
                    else -> 0.72f + ((value - 0.78f) / 0.22f) * 0.28f
                }.coerceIn(0f, 1f)
                onFrame()
            }
            // This listener snaps p.x and alpha and calls onFrame once more, so the final position
            // is applied even after a cancel.
            addListener(endListener {
                p.x = toX
                view.alpha = 1f
                onFrame()
                onEnd()
            })
        }
    }

    /**
     * Moves the window's x to toX with the leaving alpha curve, and snaps to toX and alpha 0 when
     * it ends.
     */
    fun bulletOut(
        view: View,
        p: WindowManager.LayoutParams,
        fromX: Int,
        toX: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.x = toX
            view.alpha = 0f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 230L
            interpolator = AccelerateInterpolator(1.15f)
            addUpdateListener {
                val value = (it.animatedValue as Float).coerceIn(0f, 1f)
                p.x = (fromX + (toX - fromX) * value).toInt()
                view.alpha = when {
                    value < 0.35f -> 1f - value / 0.35f * 0.30f
                    value < 0.72f -> 0.70f - ((value - 0.35f) / 0.37f) * 0.54f
                    else -> 0.16f * (1f - (value - 0.72f) / 0.28f)
                }.coerceIn(0f, 1f)
                onFrame()
            }
            addListener(endListener {
                p.x = toX
                view.alpha = 0f
                onFrame()
                onEnd()
            })
        }
    }

    /**
     * Interpolates the window's size and position together.
     */
    fun resizeWindow(
        view: View,
        p: WindowManager.LayoutParams,
        fromW: Int,
        fromH: Int,
        toW: Int,
        toH: Int,
        fromX: Int,
        toX: Int,
        fromY: Int,
        toY: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.width = toW
            p.height = toH
            p.x = toX
            p.y = toY
            (view.background as? GradientDrawable)?.cornerRadius = p.height / 2f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 260L
            interpolator = OvershootInterpolator(1.15f)
            addUpdateListener {
                val value = it.animatedValue as Float
                // The overshoot can take width and height slightly past toW and toH before they
                // settle. The corner radius follows the height on every frame, so height 80 gives
                // radius 40, a full pill shape.
                p.width = (fromW + (toW - fromW) * value).toInt()
                p.height = (fromH + (toH - fromH) * value).toInt()
                p.x = (fromX + (toX - fromX) * value).toInt()
                p.y = (fromY + (toY - fromY) * value).toInt()
                (view.background as? GradientDrawable)?.cornerRadius = p.height / 2f
                onFrame()
            }
            addListener(endListener { onEnd() })
        }
    }

    /**
     * Moves the window's x from fromX to toX, with alpha at 1 minus the eased progress. There is
     * no end snap.
     */
    fun flyOutX(
        view: View,
        p: WindowManager.LayoutParams,
        fromX: Int,
        toX: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.x = toX
            view.alpha = 0f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280L
            interpolator = AccelerateInterpolator(1.20f)
            addUpdateListener {
                val value = it.animatedValue as Float
                p.x = (fromX + (toX - fromX) * value).toInt()
                view.alpha = 1f - value
                onFrame()
            }
            addListener(endListener { onEnd() })
        }
    }

    /**
     * Moves the window's x to toX with an overshoot that carries it briefly past toX and back.
     */
    fun springX(
        view: View,
        p: WindowManager.LayoutParams,
        fromX: Int,
        toX: Int,
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        if (!ENABLED) {
            p.x = toX
            view.alpha = 1f
            onFrame()
            return instant(onEnd = onEnd)
        }
        return ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = OvershootInterpolator(1.10f)
            addUpdateListener {
                val value = it.animatedValue as Float
                p.x = (fromX + (toX - fromX) * value).toInt()
                // Alpha is forced to 1 on every frame, so a partly faded window is fully visible
                // from the first frame.
                view.alpha = 1f
                onFrame()
            }
            addListener(endListener { onEnd() })
        }
    }

    // Runs both callbacks immediately and returns a zero-length animator,
    // so callers can treat the disabled case like any other animator.
    private fun instant(
        onFrame: () -> Unit = {},
        onEnd: () -> Unit = {}
    ): ValueAnimator {
        onFrame()
        onEnd()
        // The returned animator is not started and has no listeners, so starting it changes
        // nothing, because both callbacks have already run.
        return ValueAnimator.ofFloat(0f, 1f).apply { duration = 0L }
    }

    /**
     * Reacts only to onAnimationEnd and cannot tell an end from a cancel, because Android sends
     * onAnimationEnd after onAnimationCancel.
     */
    private fun endListener(action: () -> Unit) = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = action()
    }
}
