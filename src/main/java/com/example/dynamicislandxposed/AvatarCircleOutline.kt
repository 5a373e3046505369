/*
 * Supplies an oval outline that fills the view's current width and height, so a square view clips
 * to a circle.
 */
package com.example.dynamicislandxposed

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class AvatarCircleOutline : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) = outline.setOval(0, 0, v.width, v.height)
}
