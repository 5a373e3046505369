package com.example.dynamicislandxposed;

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

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

/**
 * A capsule row holding an app icon, a title, a subtitle and an optional 2dp progress bar along
 * the bottom. It starts gone and non-clickable.
 */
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
        // Width -1 is MATCH_PARENT, and the height is 58dp.
        setLayoutParams(new LinearLayout.LayoutParams(-1, ExtraCapsuleRows.dpExtra(context, 58)));
        setBackground(ExtraCapsuleRows.capsuleBackground(context));
        // Clips the icon, the text and the progress bar to the background's outline.
        setClipToOutline(true);
        setVisibility(8);
        setClickable(false);
        LinearLayout body = new LinearLayout(context);
        // Orientation 0 is horizontal, and gravity 16 is CENTER_VERTICAL.
        body.setOrientation(0);
        body.setGravity(16);
        body.setPadding(ExtraCapsuleRows.dpExtra(context, 10), 0, ExtraCapsuleRows.dpExtra(context, 14), 0);
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(ExtraCapsuleRows.dpExtra(context, 32), ExtraCapsuleRows.dpExtra(context, 32));
        iconLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 10);
        imageView.setLayoutParams(iconLp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor("#1FFFFFFF"));
        // A 16dp radius on a 32dp box makes a circle. Together with clipToOutline, the icon is cut
        // to that circle.
        gradientDrawable.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 16));
        imageView.setBackground(gradientDrawable);
        imageView.setClipToOutline(true);
        this.icon = imageView;
        LinearLayout col = new LinearLayout(context);
        // Vertical column. Width 0 with weight 1 lets it take all space left after the icon.
        col.setOrientation(1);
        col.setGravity(16);
        col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView textView = new TextView(context);
        textView.setTextColor(-1);
        textView.setTextSize(15.0f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        this.title = textView;
        TextView textView2 = new TextView(context);
        textView2.setTextColor(Color.parseColor("#B3FFFFFF"));
        textView2.setTextSize(11.5f);
        textView2.setMaxLines(1);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        textView2.setPadding(0, ExtraCapsuleRows.dpExtra(context, 2), 0, 0);
        this.sub = textView2;
        col.addView(this.title);
        col.addView(this.sub);
        body.addView(this.icon);
        body.addView(col);
        addView(body, new FrameLayout.LayoutParams(-1, -1));
        // Track and fill use identical params: full width minus 26dp on each side, 2dp tall,
        // gravity 80 (BOTTOM), 3dp above the bottom edge. The fill is added second, so it draws
        // over the track.
        View view = new View(context);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setColor(Color.parseColor("#33FFFFFF"));
        gradientDrawable2.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 1));
        view.setBackground(gradientDrawable2);
        view.setVisibility(8);
        this.track = view;
        View view2 = new View(context);
        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setColor(Color.parseColor("#FF5AC8FA"));
        gradientDrawable3.setCornerRadius(ExtraCapsuleRows.dpExtra(context, 1));
        view2.setBackground(gradientDrawable3);
        view2.setVisibility(8);
        this.fill = view2;
        FrameLayout.LayoutParams trackLp = new FrameLayout.LayoutParams(-1, ExtraCapsuleRows.dpExtra(context, 2), 80);
        trackLp.leftMargin = ExtraCapsuleRows.dpExtra(context, 26);
        trackLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 26);
        trackLp.bottomMargin = ExtraCapsuleRows.dpExtra(context, 3);
        addView(this.track, trackLp);
        FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(-1, ExtraCapsuleRows.dpExtra(context, 2), 80);
        fillLp.leftMargin = ExtraCapsuleRows.dpExtra(context, 26);
        fillLp.rightMargin = ExtraCapsuleRows.dpExtra(context, 26);
        fillLp.bottomMargin = ExtraCapsuleRows.dpExtra(context, 3);
        addView(this.fill, fillLp);
    }

    private final void setPct(int pct) {
        View view = this.track;
        // Any pct outside 0..100, such as -1, hides both bars. Inside that range the clamp leaves
        // the value unchanged.
        boolean shown = pct >= 0 && pct < 101;
        view.setVisibility(shown ? 0 : 8);
        this.fill.setVisibility(shown ? 0 : 8);
        if (shown) {
            // scaleX scales around the pivot, set to the left edge, so at 40 the fill covers the
            // left 40% of the track.
            this.fill.setPivotX(0.0f);
            this.fill.setScaleX(RangesKt.coerceIn(pct, 0, 100) / 100.0f);
        }
    }

    /**
     * Replaces the open callback, which may be null. If the package icon cannot be loaded, for
     * example because the package is unknown, the icon view is hidden and the text shifts left.
     */
    public final void bind(String pkg, String line1, String line2, int pct, Function0<Unit> onOpen) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(line1, "line1");
        Intrinsics.checkNotNullParameter(line2, "line2");
        this.onOpen = onOpen;
        Object iconResult;
        try {
            iconResult = getContext().getPackageManager().getApplicationIcon(pkg);
        } catch (Throwable th2) {
            iconResult = ResultKt.createFailure(th2);
        }
        Drawable drawable = (Drawable) (iconResult instanceof Result.Failure ? null : iconResult);
        Unit unitValue = null;
        if (drawable != null) {
            this.icon.setImageDrawable(drawable);
            this.icon.setVisibility(0);
            unitValue = Unit.INSTANCE;
        }
        if (unitValue == null) {
            this.icon.setVisibility(8);
        }
        this.title.setText(line1);
        this.sub.setText(line2);
        setPct(pct);
    }

    public final Function0<Unit> getOnOpen() {
        return this.onOpen;
    }

    /**
     * A null line keeps its current text. pct is always applied, so passing -1 hides the bar. The
     * icon and the callback stay as they are.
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
