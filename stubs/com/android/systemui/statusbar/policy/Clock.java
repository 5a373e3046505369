// Stand-in for SystemUI's status bar clock (host program, not rebuilt here): a text view showing the time, which the
// module looks up by name and hooks to make it tappable.
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

public class Clock extends TextView {

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateClock();
    }

    public final void updateClock() {
        setText(DateFormat.format("HH:mm", System.currentTimeMillis()));
    }
}
