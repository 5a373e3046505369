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
        setLayoutParams(new LinearLayout.LayoutParams(-1, dpExtra(ctx, (Number) 58)));
        setBackground(capsuleBackground(ctx));
        setClipToOutline(true);
        setVisibility(8);
        setClickable(false);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(0);
        // Gravity 16 centers the icon and the text column vertically, and orientation 0 places
        // them side by side.
        row.setGravity(16);
        row.setPadding(dpExtra(ctx, (Number) 10), 0, dpExtra(ctx, (Number) 14), 0);
        ImageView imageView = new ImageView(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpExtra(ctx, (Number) 32), dpExtra(ctx, (Number) 32));
        params.rightMargin = dpExtra(ctx, (Number) 10);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor("#1FFFFFFF"));
        // A 16dp radius on a 32dp square makes the icon backdrop a circle, and clipping to the
        // outline crops the icon to that circle.
        gradientDrawable.setCornerRadius(dpExtra(ctx, (Number) 16));
        imageView.setBackground(gradientDrawable);
        imageView.setClipToOutline(true);
        this.icon = imageView;
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(1);
        ll.setGravity(16);
        // Zero width with weight 1 gives the text column all the space left after the icon and
        // padding, so long text is ellipsized rather than running past the edge.
        ll.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView title2 = new TextView(ctx);
        title2.setTextColor(-1);
        title2.setTextSize(15.0f);
        title2.setTypeface(Typeface.DEFAULT_BOLD);
        title2.setMaxLines(1);
        title2.setEllipsize(TextUtils.TruncateAt.END);
        this.title = title2;
        TextView sub2 = new TextView(ctx);
        sub2.setTextColor(Color.parseColor("#B3FFFFFF"));
        sub2.setTextSize(11.5f);
        sub2.setMaxLines(1);
        sub2.setEllipsize(TextUtils.TruncateAt.END);
        sub2.setPadding(0, dpExtra(ctx, (Number) 2), 0, 0);
        this.sub = sub2;
        ll.addView(title2);
        ll.addView(sub2);
        row.addView(imageView);
        row.addView(ll);
        addView(row, new FrameLayout.LayoutParams(-1, -1));
        View track2 = new View(ctx);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#33FFFFFF"));
        Number radius = (Number) 1;
        bg.setCornerRadius(dpExtra(ctx, radius));
        track2.setBackground(bg);
        track2.setVisibility(8);
        this.track = track2;
        View fill2 = new View(ctx);
        GradientDrawable fg = new GradientDrawable();
        fg.setColor(Color.parseColor(ExtraRowStyle.ACCENT));
        fg.setCornerRadius(dpExtra(ctx, radius));
        fill2.setBackground(fg);
        fill2.setVisibility(8);
        this.fill = fill2;
        // Track and fill share identical bottom-gravity (80) params with 26dp side margins. Fill
        // is added after the track, so it draws on top of it.
        FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(-1, dpExtra(ctx, (Number) 2), 80);
        trackParams.leftMargin = dpExtra(ctx, (Number) 26);
        trackParams.rightMargin = dpExtra(ctx, (Number) 26);
        trackParams.bottomMargin = dpExtra(ctx, (Number) 3);
        Unit unitValue = Unit.INSTANCE;
        addView(track2, trackParams);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(-1, dpExtra(ctx, (Number) 2), 80);
        fillParams.leftMargin = dpExtra(ctx, (Number) 26);
        fillParams.rightMargin = dpExtra(ctx, (Number) 26);
        fillParams.bottomMargin = dpExtra(ctx, (Number) 3);
        addView(fill2, fillParams);
    }

    private final void setPct(int pct) {
        // Only 0 through 100 show the bar. Any negative value, or any value above 100, hides both
        // track and fill, so a caller can pass -1 to drop the bar.
        boolean bar = pct >= 0 && pct < 101;
        this.track.setVisibility(bar ? 0 : 8);
        this.fill.setVisibility(bar ? 0 : 8);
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
            Result.Companion resultCompanion = Result.Companion;
            // An unknown package or any other lookup error is caught and kept as a failure instead
            // of a drawable.
            appIcon = getContext().getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable e) {
            Result.Companion resultCompanion2 = Result.Companion;
            appIcon = ResultKt.createFailure(e);
        }
        // A failure becomes null, which hides the icon view. The text column then moves left
        // instead of leaving an empty slot.
        Drawable d = (Drawable) (appIcon instanceof Result.Failure ? null : appIcon);
        if (d != null) {
            this.icon.setImageDrawable(d);
            this.icon.setVisibility(0);
            Unit unit = Unit.INSTANCE;
        } else {
            Unit unit2 = null;
            if (unit2 == null) {
                this.icon.setVisibility(8);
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
