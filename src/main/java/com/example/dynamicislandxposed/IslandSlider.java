/*
 * Draws a horizontal slider with a rounded track, a filled part up to the current value and a
 * white thumb with a ring. Progress is an int kept between 0 and max. Touch events map the
 * finger's x position to a value through update, which fires onProgressChanged. onStartTracking
 * and onStopTracking bracket each drag. Setting progress from code only redraws and never fires
 * the listener.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class IslandSlider extends View {
    /**
     * Defaults to 100; setMax keeps it at least 1.
     */
    private int max;
    /**
     * Kept within 0..max by setMax, setProgress and update.
     */
    private int _progress;
    private Function2<? super Integer, ? super Boolean, Unit> onProgressChanged;
    private Function0<Unit> onStartTracking;
    private Function0<Unit> onStopTracking;
    private final Paint bgPaint;
    private final Paint fgPaint;
    private final Paint thumbPaint;
    private final Paint thumbRing;
    private final float trackH;
    private final float thumbR;
    private final float padH;
    private final RectF rect;

    public IslandSlider(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.max = 100;
        Ui ui = Ui.INSTANCE;
        // Density conversion happens once at construction, so sizes do not follow later
        // configuration changes.
        this.trackH = (float) ui.dp(context, 12);
        this.thumbR = (float) ui.dp(context, 11);
        this.padH = (float) ui.dp(context, 14);
        Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        track.setColor(-1183756);
        this.bgPaint = track;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(-16750244);
        this.fgPaint = fill;
        Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumb.setColor(-1);
        this.thumbPaint = thumb;
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth((float) ui.dp(context, 2));
        ring.setColor(-16750244);
        this.thumbRing = ring;
        this.rect = new RectF();
    }

    public final int getMax() {
        return this.max;
    }

    public final void setMax(int value) {
        // Clamping to at least 1 keeps the divisions in fraction and update away from zero;
        // shrinking max also pulls an out-of-range progress down to it.
        this.max = RangesKt.coerceAtLeast(value, 1);
        if (this._progress > this.max) {
            this._progress = this.max;
        }
        invalidate();
    }

    public final int getProgress() {
        return this._progress;
    }

    public final void setProgress(int value) {
        // Out-of-range values are clamped. An unchanged value skips the redraw, and no path here
        // fires onProgressChanged.
        int next = RangesKt.coerceIn(value, 0, this.max);
        if (next == this._progress) {
            return;
        }
        this._progress = next;
        invalidate();
    }

    public final Function2<? super Integer, ? super Boolean, Unit> getOnProgressChanged() {
        return this.onProgressChanged;
    }

    public final void setOnProgressChanged(Function2<? super Integer, ? super Boolean, Unit> listener) {
        this.onProgressChanged = listener;
    }

    public final Function0<Unit> getOnStartTracking() {
        return this.onStartTracking;
    }

    public final void setOnStartTracking(Function0<Unit> listener) {
        this.onStartTracking = listener;
    }

    public final Function0<Unit> getOnStopTracking() {
        return this.onStopTracking;
    }

    public final void setOnStopTracking(Function0<Unit> listener) {
        this.onStopTracking = listener;
    }

    private final float fraction() {
        if (this.max <= 0) {
            return 0.0f;
        }
        return ((float) this._progress) / ((float) this.max);
    }

    private final float trackLeft() {
        return this.padH;
    }

    /**
     * The track is inset by padH on both sides so the thumb still fits at either end. Because it
     * depends on getWidth, this is negative before layout.
     */
    private final float trackRight() {
        return ((float) getWidth()) - this.padH;
    }

    // Maps a touch x position to a progress value; notifies on change, or always when fromUser.
    private final void update(float x, boolean fromUser) {
        float left = trackLeft();
        float right = trackRight();
        // Before layout, the width is 0 and right is not past left, so returning here avoids
        // dividing by a zero or negative span.
        if (right <= left) {
            return;
        }
        // Example: width 328px and padH 14px give left 14 and right 314. An x of 164 gives frac
        // 0.5, which becomes progress 50 when max is 100; the int cast truncates, so 0.999 of max
        // 100 yields 99.
        float frac = RangesKt.coerceIn((x - left) / (right - left), 0.0f, 1.0f);
        int progress = RangesKt.coerceIn((int) (frac * ((float) this.max)), 0, this.max);
        if (progress != this._progress) {
            this._progress = progress;
            invalidate();
            Function2<? super Integer, ? super Boolean, Unit> progressCallback = this.onProgressChanged;
            if (progressCallback == null) {
                return;
            }
            progressCallback.invoke(progress, fromUser);
            return;
        }
        // A touch that lands on the current value is still reported when it comes from the user,
        // so each down, move and up event reaches the listener.
        if (fromUser) {
            Function2<? super Integer, ? super Boolean, Unit> progressCallback = this.onProgressChanged;
            if (progressCallback == null) {
                return;
            }
            progressCallback.invoke(progress, fromUser);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Nothing is drawn until the view has a width.
        if (getWidth() == 0) {
            return;
        }
        float cy = getHeight() / 2.0f;
        float left = trackLeft();
        float right = trackRight();
        this.rect.set(left, cy - (this.trackH / 2.0f), right, cy + (this.trackH / 2.0f));
        canvas.drawRoundRect(this.rect, this.trackH / 2.0f, this.trackH / 2.0f, this.bgPaint);
        float tx = left + (fraction() * (right - left));
        // The fill is only drawn when it is more than half a pixel wide, so progress 0 shows no
        // sliver of fill colour.
        if (tx > 0.5f + left) {
            this.rect.set(left, cy - (this.trackH / 2.0f), tx, cy + (this.trackH / 2.0f));
            canvas.drawRoundRect(this.rect, this.trackH / 2.0f, this.trackH / 2.0f, this.fgPaint);
        }
        canvas.drawCircle(tx, cy, this.thumbR, this.thumbPaint);
        // The radius is reduced by half the stroke width so the ring's outer edge lines up with
        // the thumb's edge.
        canvas.drawCircle(tx, cy, this.thumbR - (this.thumbRing.getStrokeWidth() / 2.0f), this.thumbRing);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height is the thumb's diameter plus 12dp of margin, resolved against the parent's
        // spec; the width simply takes the spec size.
        int h = (int) ((this.thumbR * 2) + Ui.INSTANCE.dp(getContext(), 12));
        setMeasuredDimension(w, View.resolveSize(h, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        switch (event.getActionMasked()) {
            // The parent is told not to intercept, so a scrolling container does not take over the
            // drag; the start callback runs before the first value update.
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                Function0<Unit> startCallback = this.onStartTracking;
                if (startCallback != null) {
                    startCallback.invoke();
                }
                update(event.getX(), true);
                return true;
            // CANCEL is handled like UP, so its x position still sets a final value before the
            // stop callback runs and interception is allowed again.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(event.getX(), true);
                Function0<Unit> stopCallback = this.onStopTracking;
                if (stopCallback != null) {
                    stopCallback.invoke();
                }
                // Calling performClick on release lets accessibility services see the gesture as a
                // click.
                performClick();
                ViewParent parent2 = getParent();
                if (parent2 != null) {
                    parent2.requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                update(event.getX(), true);
                return true;
            // Every event is consumed, so no other touch handling is reached through this view.
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // Any click listener and accessibility event run through super, but true is returned
        // whether or not a listener handled it.
        super.performClick();
        return true;
    }
}
