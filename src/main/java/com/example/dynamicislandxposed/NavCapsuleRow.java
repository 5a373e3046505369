/*
 * Builds a navigation capsule row in code: an app icon, a bold title over a dimmer subtitle, and a
 * thin progress bar along the bottom. The row starts GONE and unclickable. bind fills every part
 * and stores the open callback, while update changes only the texts it is given plus the progress.
 * setPct shows or hides the bar. onOpen is only stored and returned here for other code to invoke.
 */
package com.example.dynamicislandxposed;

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

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class NavCapsuleRow extends FrameLayout {

    private final ImageView icon;

    private final TextView title;

    private final TextView sub;

    private final View track;

    private final View fill;

    private Function0<Unit> onOpen;

    public NavCapsuleRow(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // Width fills the parent, and the height is fixed at ExtraRowStyle.HEIGHT_DP converted
        // through dpExtra.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ExtraCapsuleRows.dpExtra(context, ExtraRowStyle.HEIGHT_DP)));
        setBackground(ExtraCapsuleRows.capsuleBackground(context));
        // The outline comes from the background by default, so clipping trims children to the
        // capsule shape.
        setClipToOutline(true);
        setVisibility(View.GONE);
        setClickable(false);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is 10dp left and 14dp right with none vertically, so the centered children sit
        // in the middle of the fixed height.
        body.setPadding(ExtraCapsuleRows.dpExtra(context, 10), 0, ExtraCapsuleRows.dpExtra(context, 14), 0);
        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(ExtraCapsuleRows.dpExtra(context, 32), ExtraCapsuleRows.dpExtra(context, 32));
        iconLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 10);
        iconView.setLayoutParams(iconLp);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(Color.parseColor("#1FFFFFFF"));
        // A 16dp radius on the 32dp box makes the backdrop a circle, and clipToOutline crops the
        // icon image to that circle.
        iconBg.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 16));
        iconView.setBackground(iconBg);
        iconView.setClipToOutline(true);
        this.icon = iconView;
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the text column take whatever width the icon and its 10dp
        // margin leave. Long text therefore ellipsizes on its single line instead of overflowing.
        col.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(ExtraRowStyle.TITLE_SP);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.title = titleView;
        TextView subView = new TextView(context);
        subView.setTextColor(Color.parseColor("#B3FFFFFF"));
        subView.setTextSize(ExtraRowStyle.SUB_SP);
        subView.setMaxLines(1);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        subView.setPadding(0, ExtraCapsuleRows.dpExtra(context, 2), 0, 0);
        this.sub = subView;
        col.addView(this.title);
        col.addView(this.sub);
        body.addView(this.icon);
        body.addView(col);
        addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Track and fill use identical params: full width minus 26dp on each side, 2dp tall,
        // bottom gravity, 3dp above the bottom edge. The fill is added second, so it draws
        // over the track.
        View trackView = new View(context);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(Color.parseColor("#33FFFFFF"));
        trackBg.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 1));
        trackView.setBackground(trackBg);
        trackView.setVisibility(View.GONE);
        this.track = trackView;
        View fillView = new View(context);
        GradientDrawable fillBg = new GradientDrawable();
        // Only the fill uses the accent colour; the dimmer track shows the unfilled remainder.
        fillBg.setColor(Color.parseColor(ExtraRowStyle.ACCENT));
        fillBg.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 1));
        fillView.setBackground(fillBg);
        fillView.setVisibility(View.GONE);
        this.fill = fillView;
        FrameLayout.LayoutParams trackLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ExtraCapsuleRows.dpExtra(context, 2), Gravity.BOTTOM);
        trackLp.leftMargin = ExtraCapsuleRows.dpExtra(context, 26);
        trackLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 26);
        trackLp.bottomMargin = ExtraCapsuleRows.dpExtra(context, 3);
        addView(this.track, trackLp);
        FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ExtraCapsuleRows.dpExtra(context, 2), Gravity.BOTTOM);
        fillLp.leftMargin = ExtraCapsuleRows.dpExtra(context, 26);
        fillLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 26);
        fillLp.bottomMargin = ExtraCapsuleRows.dpExtra(context, 3);
        addView(this.fill, fillLp);
    }

    private final void setPct(int pct) {
        // Only 0 to 100 shows the bar. Any other value, such as -1 or 101, hides both track and
        // fill and leaves the last scale untouched.
        boolean shown = pct >= 0 && pct < 101;
        this.track.setVisibility(shown ? View.VISIBLE : View.GONE);
        this.fill.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // scaleX scales around the pivot, set to the left edge, so at 40 the fill covers the
            // left 40% of the track.
            this.fill.setPivotX(0.0f);
            this.fill.setScaleX(RangesKt.coerceIn(pct, 0, 100) / 100.0f);
        }
    }

    public final void bind(String pkg, String line1, String line2, int pct, Function0<Unit> onOpen) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(line1, "line1");
        Intrinsics.checkNotNullParameter(line2, "line2");
        // onOpen is replaced before the icon lookup, so it changes even if the lookup fails;
        // passing null clears it.
        this.onOpen = onOpen;
        Object iconResult;
        try {
            // getApplicationIcon throws when the package is not found, and the catch turns that
            // failure into a null drawable.
            iconResult = getContext().getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable th2) {
            iconResult = ResultKt.createFailure(th2);
        }
        Drawable drawable = (Drawable) (iconResult instanceof Result.Failure ? null : iconResult);
        Unit unitValue = null;
        if (drawable != null) {
            this.icon.setImageDrawable(drawable);
            this.icon.setVisibility(View.VISIBLE);
            unitValue = Unit.INSTANCE;
        }
        // unitValue serves only as a flag. It stays null when no drawable was found, and the icon
        // is then hidden, so the text column moves left into its space.
        if (unitValue == null) {
            this.icon.setVisibility(View.GONE);
        }
        this.title.setText(line1);
        this.sub.setText(line2);
        setPct(pct);
    }

    public final Function0<Unit> getOnOpen() {
        return this.onOpen;
    }

    /**
     * Null texts keep their current value, but pct is always applied, so a caller must pass the
     * current progress again or a negative value to hide the bar.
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

    public final void setOnOpen(Function0<Unit> actionCallback) {
        this.onOpen = actionCallback;
    }
}
