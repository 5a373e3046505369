// Stand-in for SystemUI's DisplayCutoutBaseView (host program, not rebuilt here): draws the camera cutout; the module
// hooks drawCutouts by name to skip it when the cutout is hidden.
package com.android.systemui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class DisplayCutoutBaseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DisplayCutoutBaseView(Context context) {
        super(context);
    }

    protected void drawCutouts(Canvas canvas) {
        float r = getResources().getDisplayMetrics().density * 12;
        canvas.drawCircle(getWidth() / 2f, r * 2, r, paint);
    }
}
