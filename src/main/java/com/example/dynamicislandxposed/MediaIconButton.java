/*
 * Draws one white media glyph (previous, play, pause or next) centered in the view and sized from
 * its shorter side, with kind picking the glyph. setKind redraws only when the kind actually
 * changes, and an unknown kind draws nothing.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MediaIconButton extends View {

    public static final int PREV = 0;

    public static final int PLAY = 1;

    public static final int PAUSE = 2;

    public static final int NEXT = 3;

    public static final Companion Companion = new Companion(null);

    private int kind;

    private final Paint paint;

    /**
     * The same path object is reused by every draw and reset before each glyph, so drawing
     * allocates no new path.
     */
    private final Path path;

    public MediaIconButton(Context context, int kind) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.kind = kind;
        // Color -1 is opaque white.
        Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glyphPaint.setColor(-1);
        glyphPaint.setStyle(Paint.Style.FILL);
        this.paint = glyphPaint;
        this.path = new Path();
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setKind(int k) {
        if (this.kind == k) return;
        this.kind = k;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2.0f;
        float cy = h / 2.0f;
        // s is the glyph's half-height. In a 100x80 view, s = 0.26 * 80 = 20.8, and every shape
        // spans y from cy - s to cy + s, here 19.2 to 60.8.
        float s = Math.min(w, h) * 0.26f;
        switch (this.kind) {
            case PREV:
                // dir -1 mirrors the NEXT shapes. The triangle's flat side sits at cx + 0.85s and
                // its tip at cx - 0.35s, so it points left.
                float dir = -1.0f;
                this.path.reset();
                this.path.moveTo(cx - (0.85f * s * dir), cy - s);
                this.path.lineTo((0.35f * s * dir) + cx, cy);
                this.path.lineTo(cx - (0.85f * s * dir), cy + s);
                this.path.close();
                canvas.drawPath(this.path, this.paint);
                float barX = cx + ((0.5f * s) * dir);
                float barEdge = barX + (0.18f * s * dir);
                // With dir negative, barEdge lies left of barX, and min/max restore left < right.
                // In the 100x80 example the bar runs from 35.9 to 39.6, just left of the tip at
                // 42.7.
                float left = Math.min(barX, barEdge);
                float right = Math.max(barX, barEdge);
                float top = cy - s;
                float bottom = cy + s;
                canvas.drawRoundRect(left, top, right, bottom, 0.09f * s, 0.09f * s, this.paint);
                return;
            case PLAY:
                this.path.reset();
                // The triangle spans cx - 0.62s to cx + 0.75s, which is 37.1 to 65.6 in the 100x80
                // example.
                this.path.moveTo(cx - (0.62f * s), cy - s);
                this.path.lineTo(cx + (0.75f * s), cy);
                this.path.lineTo(cx - (0.62f * s), cy + s);
                this.path.close();
                canvas.drawPath(this.path, this.paint);
                return;
            case PAUSE:
                float barW = 0.3f * s;
                float gap = 0.24f * s;
                float startY = cy - s;
                float endY = cy + s;
                // Draws two bars 0.3s wide with a 0.48s gap centered on cx. A corner radius of
                // half the width rounds each end fully.
                float radius = barW / 2.0f;
                canvas.drawRoundRect((cx - gap) - barW, startY, cx - gap, endY, radius, radius, this.paint);
                canvas.drawRoundRect(cx + gap, startY, gap + cx + barW, endY, radius, radius, this.paint);
                return;
            case NEXT:
                float dir2 = 1.0f;
                this.path.reset();
                this.path.moveTo(cx - (0.85f * s * dir2), cy - s);
                // The tip sits at cx + 0.35s, and the bar drawn below runs from cx + 0.5s to cx +
                // 0.68s, right of the tip.
                this.path.lineTo((0.35f * s * dir2) + cx, cy);
                this.path.lineTo(cx - (0.85f * s * dir2), cy + s);
                this.path.close();
                canvas.drawPath(this.path, this.paint);
                float barX2 = cx + ((0.5f * s) * dir2);
                float barEdge2 = barX2 + (0.18f * s * dir2);
                float left2 = Math.min(barX2, barEdge2);
                float right2 = Math.max(barX2, barEdge2);
                float top2 = cy - s;
                float bottom2 = cy + s;
                canvas.drawRoundRect(left2, top2, right2, bottom2, 0.09f * s, 0.09f * s, this.paint);
                return;
            default:
                return;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }
    }
}
