/*
 * A single-line text view that draws its string vertically centred. When the string is wider than
 * the padded width, it scrolls the string leftward in a loop. syncTicker runs on content and size
 * changes and starts or stops a ticker that reposts itself every 16 ms, advancing offset by
 * elapsed time. onDraw paints the text shifted by offset, plus a trailing copy after a gap so the
 * loop joins up. Detaching from the window stops the ticker.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollingText extends View {
    private boolean bold;
    private String text;
    private int textColorInt;
    private float textSizeSp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The number of pixels the text has scrolled left. It is reset to 0 on wrap, on a content
     * change, or when scrolling stops.
     */
    private float offset = 0.0f;
    /**
     * True while the ticker is scheduled, which prevents it from being posted twice.
     */
    private boolean running = false;
    /**
     * Uptime of the previous tick; 0 marks the first tick so that dt is 0 and the text does not
     * jump.
     */
    private long lastTick = 0;
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            float dt = lastTick == 0 ? 0f : (float) (now - lastTick);
            lastTick = now;
            float textWidth = paint.measureText(text);
            float clipWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            if (textWidth > clipWidth) {
                // Speed is 0.04 px per ms times density, or 40 dp per second; at density 3 with dt
                // 16 the offset grows by 1.92 px.
                offset += dt * 0.04f * getResources().getDisplayMetrics().density;
                // At offset = textWidth + gap, the trailing copy sits exactly at the left padding,
                // so resetting to 0 looks seamless.
                if (offset > textWidth + clipWidth * 0.25f) offset = 0f;
                invalidate();
            } else {
                // The text fits at the current width, so offset is held at 0; the loop keeps
                // reposting until running is cleared.
                offset = 0f;
            }
            postDelayed(this, 16);
        }
    };

    public ScrollingText(Context context) {
        super(context);
        this.textSizeSp = 15.0f;
        this.text = "";
        // -1 is 0xFFFFFFFF, which is opaque white.
        this.textColorInt = -1;
        this.paint.setColor(textColorInt);
        // Converts sp to px, so 15 sp at a scaledDensity of 2 becomes 30 px.
        this.paint.setTextSize(textSizeSp * getResources().getDisplayMetrics().scaledDensity);
    }

    public final String currentText() { return text; }
    public final boolean getBold() { return bold; }
    public final int getTextColorInt() { return textColorInt; }
    public final float getTextSizeSp() { return textSizeSp; }

    @Override public void onDetachedFromWindow() {
        running = false;
        // Removing the queued ticker stops it from posting again after the view leaves the window.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.length() == 0) return;
        float textWidth = paint.measureText(text);
        float clipWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float areaHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the text's ascent-to-descent box in the padded area. With top 0, height 60,
        // ascent -30 and descent 10, the baseline is 10 + 30 = 40.
        float baseline = getPaddingTop() + (areaHeight - (paint.descent() - paint.ascent())) / 2 - paint.ascent();

        canvas.save();
        // Clipping keeps the scrolled text inside the padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (textWidth <= clipWidth) {
            canvas.drawText(text, getPaddingLeft(), baseline, paint);
        } else {
            float x1 = getPaddingLeft() - offset;
            canvas.drawText(text, x1, baseline, paint);
            // 首末循环衔接处留一段空白 gap
            float gap = clipWidth * 0.25f;
            float x2 = x1 + textWidth + gap;
            // The trailing copy is drawn only once its start lies left of the view's right edge.
            if (x2 < getWidth()) {
                canvas.drawText(text, x2, baseline, paint);
            }
        }
        canvas.restore();
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width can change whether the text overflows.
        syncTicker();
    }

    public final void setBold(boolean value) {
        this.bold = value;
        this.paint.setFakeBoldText(value);
        invalidate();
    }

    public final void setContent(String value) {
        // Skipping equal content keeps the current scroll position instead of restarting it.
        if (Intrinsics.areEqual(value, text)) {
            return;
        }
        text = value;
        // 文本变化时滚动位置从头开始
        offset = 0f;
        invalidate();
        syncTicker();
    }

    private void syncTicker() {
        // Before layout the width is 0, so any non-empty text counts as overflowing until
        // onSizeChanged checks again.
        boolean needScroll = paint.measureText(text) > getWidth() - getPaddingLeft() - getPaddingRight();
        if (needScroll && !running) {
            running = true;
            // Clearing lastTick makes the first tick after a restart use a dt of 0.
            lastTick = 0;
            post(ticker);
        } else if (!needScroll && running) {
            running = false;
            removeCallbacks(ticker);
            // Resets the text to its left edge once it fits again.
            offset = 0f;
            invalidate();
        }
    }

    public final void setTextColorInt(int color) {
        this.textColorInt = color;
        this.paint.setColor(color);
        invalidate();
    }

    public final void setTextSizeSp(float size) {
        this.textSizeSp = size;
        this.paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        // The text height changes, so the view needs to be measured again.
        requestLayout();
        invalidate();
    }
}
