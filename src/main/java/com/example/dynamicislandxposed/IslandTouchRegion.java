/*
 * Keeps an API 33+ window's touchable region matched to what its root view shows. attach hooks
 * layout, pre-draw and a posted call to refresh. refresh unions the visible direct children
 * through collect and boundsIn, widens the result, and falls back to the whole window when nothing
 * or too little is found. It then hands the region to the root's AttachedSurfaceControl. A weak
 * per-root cache skips the surface call when the region has not changed.
 */
package com.example.dynamicislandxposed;

import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Intrinsics;

import java.util.WeakHashMap;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Region-based touch pass-through for the island window (API 33+).
 *
 * The window only receives touches inside {@link #refresh(View)}'s computed region: the bounds of
 * the visible children plus a small margin. Everything else passes through to the app.
 */
public final class IslandTouchRegion {

    private IslandTouchRegion() {}

    public static final IslandTouchRegion INSTANCE = new IslandTouchRegion();

    private static final String TAG = "DynamicIsland";

    /**
     * Weak keys let an entry vanish with its view. A region is stored only after
     * setTouchableRegion succeeds, so a failed or unattached apply is retried on the next refresh.
     */
    private static final WeakHashMap<View, Region> lastApplied = new WeakHashMap<>();

    public static void attach(final View root) {
        Intrinsics.checkNotNullParameter(root, "root");
        // setTouchableRegion exists only from API 33, so below it nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Each attach adds new listeners and none are removed. Repeated refreshes cost little
        // because an unchanged region is not sent again.
        root.addOnLayoutChangeListener((v, a, b, c, d, oa, ob, oc, od) -> IslandTouchRegion.INSTANCE.refresh(root));
        // Refresh before every draw so animated size changes keep the touch region current.
        try {
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            IslandTouchRegion.INSTANCE.refresh(root);
                            return true;
                        }
                    });
        } catch (Throwable th) {
            // The failure is discarded; the layout listener and the post below still refresh.
        }
        root.post(() -> IslandTouchRegion.INSTANCE.refresh(root));
    }

    public final void refresh(View root) {
        Intrinsics.checkNotNullParameter(root, "root");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        int w = root.getWidth();
        int h = root.getHeight();
        // Before the first layout the size is zero. Nothing is applied or cached here, so a later
        // callback tries again.
        if (w <= 0) return;
        if (h <= 0) return;
        Region region = new Region();
        // A hidden or fully transparent root applies an empty region, so
        // every touch passes through.
        boolean hidden = root.getVisibility() != View.VISIBLE || root.getAlpha() <= 0.0f;
        if (!hidden) {
            Rect union = new Rect();
            if (IslandTouchRegion.INSTANCE.collect(root, union)) {
                // A negative inset grows the rect. At density 2.75, 2 * 2.75 = 5.5 truncates to 5,
                // so the union gains 5 px per side before it is clipped to the window.
                int slop = -((int) (root.getResources().getDisplayMetrics().density * 2));
                union.inset(slop, slop);
                union.intersect(0, 0, w, h);
                region.set(union);
            } else {
                region.set(0, 0, w, h);
            }
            // Fall back to the whole window when the collected area is under a tenth of it.
            long ra = (long) region.getBounds().width() * region.getBounds().height();
            long wa = (long) w * h;
            if (ra < wa / 10) {
                region.set(0, 0, w, h);
            }
        }
        Region previous = lastApplied.get(root);
        if (previous == null || !Intrinsics.areEqual(previous, region)) {
            Object controlResult;
            try {
                controlResult = root.getRootSurfaceControl();
            } catch (Throwable th) {
                controlResult = ResultKt.createFailure(th);
            }
            // A failed or null control lookup returns without caching, which leaves the next
            // refresh to retry.
            AttachedSurfaceControl asc = (AttachedSurfaceControl) (controlResult instanceof Result.Failure ? null : controlResult);
            if (asc == null) {
                return;
            }
            Object applyResult;
            try {
                asc.setTouchableRegion(new Region(region));
                applyResult = Unit.INSTANCE;
            } catch (Throwable th) {
                applyResult = ResultKt.createFailure(th);
            }
            boolean applied = !(applyResult instanceof Result.Failure);
            if (applied) {
                lastApplied.put(root, region);
            } else {
                Log.d(TAG, "setTouchableRegion failed");
            }
        }
    }

    /**
     * Measures only the root's direct children. A child counts if it is visible, not fully
     * transparent and of nonzero size. The first counted child sets out and later ones are unioned
     * in, so false means out was never written. A non-ViewGroup root reports its own full size.
     */
    private final boolean collect(View v, Rect out) {
        ViewGroup vg = v instanceof ViewGroup ? (ViewGroup) v : null;
        if (vg == null) {
            out.set(0, 0, v.getWidth(), v.getHeight());
            return true;
        }
        int count = vg.getChildCount();
        int index = 0;
        boolean any = false;
        while (index < count) {
            View child = vg.getChildAt(index);
            int nextIndex = index + 1;
            if (child.getVisibility() != View.VISIBLE) {
                index = nextIndex;
            } else if (child.getAlpha() <= 0.0f) {
                index = nextIndex;
            } else if (child.getWidth() <= 0) {
                index = nextIndex;
            } else if (child.getHeight() <= 0) {
                index = nextIndex;
            } else {
                Rect r = boundsIn(v, child);
                if (any) {
                    out.union(r);
                    index = nextIndex;
                } else {
                    out.set(r);
                    any = true;
                    index = nextIndex;
                }
            }
        }
        return any;
    }

    /**
     * Sums getX/getY, which include translation, up the parent chain to ancestor, giving v's
     * offset there; a direct child takes one step. If a non-View parent stops the walk, the
     * offsets are relative to the topmost view. Float offsets truncate: x 10.7 with width 100
     * gives left 10 and right 110.
     */
    private final Rect boundsIn(View ancestor, View v) {
        float x = 0.0f;
        float y = 0.0f;
        View current = v;
        while (current != ancestor) {
            x += current.getX();
            y += current.getY();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
            if (current == null) {
                break;
            }
        }
        return new Rect((int) x, (int) y, (int) (v.getWidth() + x), (int) (v.getHeight() + y));
    }
}
