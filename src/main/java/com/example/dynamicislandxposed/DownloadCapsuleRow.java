/*
 * Builds a pill-shaped row for a download with an app icon, a bold title, a dimmer subtitle and a
 * 2dp progress line along the bottom edge. bind fills everything from a package name and text.
 * update later changes only the text and progress. Both pass the percentage to setPct, which
 * decides whether the bar shows. The row starts GONE and not clickable, and it only stores onOpen
 * without calling it, so showing the row and handling taps fall to the caller.
 */
package com.example.dynamicislandxposed;

import static com.example.dynamicislandxposed.ExtraCapsuleRows.capsuleBackground;
import static com.example.dynamicislandxposed.ExtraCapsuleRows.dpExtra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/** Single-row download capsule: app icon + main line + secondary line, with a thin progress bar
 *  at the bottom that is only shown for percentages from 0 to 100. */
public final class DownloadCapsuleRow extends FrameLayout {
    private final ImageView icon;
    private final TextView title;
    private final TextView sub;
    private final View track;
    private final View fill;
    private Function0 onOpen;

    public DownloadCapsuleRow(Context ctx) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "context");
        // The 58dp height matches ExtraRowStyle.HEIGHT_DP, which capsuleBackground uses for its
        // corner radius.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpExtra(ctx, ExtraRowStyle.HEIGHT_DP)));
        setBackground(capsuleBackground(ctx));
        setClipToOutline(true);
        setVisibility(View.GONE);
        setClickable(false);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The icon and the text column sit side by side, centred vertically.
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpExtra(ctx, 10), 0, dpExtra(ctx, 14), 0);
        ImageView imageView = new ImageView(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpExtra(ctx, 32), dpExtra(ctx, 32));
        params.rightMargin = dpExtra(ctx, 10);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor("#1FFFFFFF"));
        // A 16dp radius on a 32dp square makes the icon backdrop a circle, and clipping to the
        // outline crops the icon to that circle.
        gradientDrawable.setCornerRadius(dpExtra(ctx, 16));
        imageView.setBackground(gradientDrawable);
        imageView.setClipToOutline(true);
        this.icon = imageView;
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the text column all the space left after the icon and
        // padding, so long text is ellipsized rather than running past the edge.
        ll.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView titleView = new TextView(ctx);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(ExtraRowStyle.TITLE_SP);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.title = titleView;
        TextView subView = new TextView(ctx);
        subView.setTextColor(Color.parseColor("#B3FFFFFF"));
        subView.setTextSize(ExtraRowStyle.SUB_SP);
        subView.setMaxLines(1);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        subView.setPadding(0, dpExtra(ctx, 2), 0, 0);
        this.sub = subView;
        ll.addView(titleView);
        ll.addView(subView);
        row.addView(imageView);
        row.addView(ll);
        addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View trackView = new View(ctx);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#33FFFFFF"));
        Number radius = 1;
        bg.setCornerRadius(dpExtra(ctx, radius));
        trackView.setBackground(bg);
        trackView.setVisibility(8);
        this.track = trackView;
        View fillView = new View(ctx);
        GradientDrawable fg = new GradientDrawable();
        fg.setColor(Color.parseColor(ExtraRowStyle.ACCENT));
        fg.setCornerRadius(dpExtra(ctx, radius));
        fillView.setBackground(fg);
        fillView.setVisibility(8);
        this.fill = fillView;
        // Track and fill share identical bottom-gravity params with 26dp side margins. Fill
        // is added after the track, so it draws on top of it.
        FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpExtra(ctx, 2), Gravity.BOTTOM);
        trackParams.leftMargin = dpExtra(ctx, 26);
        trackParams.rightMargin = dpExtra(ctx, 26);
        trackParams.bottomMargin = dpExtra(ctx, 3);
        addView(trackView, trackParams);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpExtra(ctx, 2), Gravity.BOTTOM);
        fillParams.leftMargin = dpExtra(ctx, 26);
        fillParams.rightMargin = dpExtra(ctx, 26);
        fillParams.bottomMargin = dpExtra(ctx, 3);
        addView(fillView, fillParams);
    }

    private final void setPct(int pct) {
        // Only 0 through 100 show the bar. Any negative value, or any value above 100, hides both
        // track and fill, so a caller can pass -1 to drop the bar.
        boolean bar = pct >= 0 && pct < 101;
        this.track.setVisibility(bar ? View.VISIBLE : View.GONE);
        this.fill.setVisibility(bar ? View.VISIBLE : View.GONE);
        if (bar) {
            // Progress is drawn by horizontal scale from the left edge, not by width. For example,
            // pct 45 gives scaleX 0.45 of the full track width.
            this.fill.setPivotX(0.0f);
            this.fill.setScaleX(RangesKt.coerceIn(pct, 0, 100) / 100.0f);
        }
    }

    public final void bind(String pkg, String line1, String line2, int pct, Function0 onOpen) {
        Object appIcon;
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(line1, "line1");
        Intrinsics.checkNotNullParameter(line2, "line2");
        // Stored even when null, so binding with null clears an earlier callback.
        this.onOpen = onOpen;
        try {
            // An unknown package or any other lookup error is caught and kept as a failure instead
            // of a drawable.
            appIcon = getContext().getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable e) {
            appIcon = ResultKt.createFailure(e);
        }
        // A failure becomes null, which hides the icon view. The text column then moves left
        // instead of leaving an empty slot.
        Drawable d = (Drawable) (appIcon instanceof Result.Failure ? null : appIcon);
        if (d != null) {
            this.icon.setImageDrawable(d);
            this.icon.setVisibility(View.VISIBLE);
        } else {
            Unit unit2 = null;
            if (unit2 == null) {
                this.icon.setVisibility(View.GONE);
            }
        }
        this.title.setText(line1);
        this.sub.setText(line2);
        setPct(pct);
    }

    public final Function0 getOnOpen() {
        return this.onOpen;
    }

    public final void setOnOpen(Function0 onOpen) {
        this.onOpen = onOpen;
    }

    /**
     * A null line keeps its current text, but pct is always applied. A caller that changes only
     * the text must pass the current percentage again, or the bar changes too.
     */
    public final void update(String line1, String line2, int pct) {
        if (line1 != null) {
            this.title.setText(line1);
        }
        if (line2 != null) {
            this.sub.setText(line2);
        }
        setPct(pct);
    }
}
