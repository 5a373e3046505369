/*
 * Draws a round widget in three modes. With media active it shows a turning record, which is
 * either an album bitmap or a painted vinyl disc. With icons and a positive badge it shows up to
 * six app icons orbiting the center; otherwise it shows a fan of six translucent white petals, and
 * the badge number goes on top. The setters only store state and invalidate, and onDraw chooses
 * the layers from icons, badge and mediaActive. startSpin posts a Runnable that advances discAngle
 * and iconAngle from frame time deltas and reposts itself each animation frame while spinning is
 * true; stopSpin cancels it and resets the angles.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlowerView extends View {
   /**
    * Kept in 0..99 by setBadge; 0 means no number is drawn, and it also turns off the icon ring.
    */
   private int badge;
   /**
    * Degrees in [0, 360); it decreases over time, so the record turns the opposite way to the icon
    * ring.
    */
   private float discAngle;
   private float iconAngle;
   /**
    * Uptime of the previous tick; 0 means there is no previous tick, so the next tick only records
    * the time and does not move the angles.
    */
   private long lastFrameAt;
   /**
    * Checked at the start of every tick; once it is false, the next tick returns without
    * reposting, which ends the loop.
    */
   private boolean spinning;
   private final Paint petalPaint;
   private final RectF rect;
   /**
    * Fixes the petal count and also caps how many icons setAppIcons keeps.
    */
   private final int petalCount = 6;
   /**
    * May be null, in which case drawRecord paints the vinyl disc instead.
    */
   private final Bitmap recordArt;
   private boolean mediaActive = true;
   private final Paint artPaint;
   /**
    * Replaced as a whole by setAppIcons, never changed in place.
    */
   private List<? extends Drawable> icons;
   private final Paint badgePaint;
   private final Runnable spinLoop;

   public FlowerView(Context context) {
      super(context);
      this.petalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.petalPaint.setStyle(Paint.Style.FILL);
      this.rect = new RectF();
      this.recordArt = RecordArt.INSTANCE.get(context);
      this.artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      this.icons = Collections.emptyList();
      Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(GlassPlate.INSTANCE.getBadgeTextColor());
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setFakeBoldText(true);
      this.badgePaint = textPaint;
      this.spinLoop = new Runnable() {
         @Override
         public void run() {
            if (!spinning) {
               return;
            }
            long now = SystemClock.uptimeMillis();
            if (lastFrameAt != 0L) {
               // frame delta is capped at 64 ms
               long elapsed = Math.min(now - lastFrameAt, 64L);
               // The rates work out to 360/7200 = 0.05 deg/ms for the disc (a full turn in 7.2 s)
               // and 360/9500 deg/ms for the icons (9.5 s). At 16 ms the disc moves 5760/7200 =
               // 0.8 deg and the icons about 0.61 deg; with the 64 ms cap, the disc moves at most
               // 3.2 deg per tick.
               float sweep = elapsed * 360.0F;
               // Adding 360 before % keeps the result non-negative, because Java's % keeps the
               // sign of the dividend; one step never exceeds 3.2 deg, so a single 360 is enough.
               discAngle = (discAngle - sweep / 7200.0F + 360.0F) % 360.0F;
               iconAngle = (iconAngle + sweep / 9500.0F) % 360.0F;
            }
            lastFrameAt = now;
            invalidate();
            // invalidate redraws with the new angles, and postOnAnimation runs the next tick on
            // the next frame, so angle updates and redraws stay in step.
            postOnAnimation(this);
         }
      };
   }

   /**
    * Spaces the icons evenly on a circle whose phase is startAngle. Icon size is 0.56d for zero or
    * one icon, 0.34d with media and 0.5d otherwise. With d = 100, three icons and no media, iconPx
    * = 50 and orbitR = 75, so the icon edges reach the outer radius 100. With media, iconPx = 34
    * and orbitR = 100 - 17 - 4 = 79, so the icons end at 96, inside the record outline.
    */
   private final void drawIconRing(Canvas c, float cx, float cy, float d, float startAngle) {
      int n = this.icons.size();
      boolean media = this.mediaActive;
      int iconPx = (int)((n <= 1 ? 0.56F : media ? 0.34F : 0.5F) * d);
      float orbitR;
      if (media) {
         orbitR = d - (float)iconPx / 2.0F - d * 0.04F;
      } else {
         orbitR = d - (float)iconPx / 2.0F;
      }

      for (int i = 0; i < n; ++i) {
         // Degrees from the positive x axis, growing clockwise on screen because y points down;
         // with n = 3 the slots are 0, 120 and 240 plus startAngle.
         double a = Math.toRadians((double)((float)i * 360.0F / (float)n + startAngle));
         float x = (float)Math.cos(a) * orbitR + cx;
         float y = (float)Math.sin(a) * orbitR + cy;
         Drawable drawable = this.icons.get(i);
         c.save();
         // Turns the icon by -startAngle about its own center, so it spins against its orbit; save
         // and restore keep this rotation to one icon.
         c.rotate(-startAngle, x, y);
         float half = (float)iconPx / 2.0F;
         drawable.setBounds((int)(x - half), (int)(y - half), (int)(x + half), (int)(y + half));
         drawable.draw(c);
         c.restore();
      }
   }

   /**
    * Each petal is an oval from cy - d down to the center, 0.4d wide, so petal 0 points straight
    * up and each next one is rotated 60 deg around the center.
    */
   private final void drawPetals(Canvas c, float cx, float cy, float d) {
      float petalLen = d;
      float petalHalfWidth = d * 0.2F;
      int count = this.petalCount;

      for (int i = 0; i < count; ++i) {
         c.save();
         c.rotate(360.0F * (float)i / (float)this.petalCount, cx, cy);
         // Alpha rises with the index: petal 0 gets 0.55, giving alpha 140, and petal 5 gets 5/6 *
         // 0.45 + 0.55 = 0.925, giving alpha 235.
         float shade = (float)i / (float)this.petalCount * 0.45F + 0.55F;
         this.petalPaint.setColor(Color.argb((int)(shade * 255), 255, 255, 255));
         this.rect.set(cx - petalHalfWidth, cy - petalLen, cx + petalHalfWidth, cy);
         c.drawOval(this.rect, this.petalPaint);
         c.restore();
      }
   }

   private final void drawRecord(Canvas c, float cx, float cy, float d) {
      c.save();
      // Everything up to the restore turns with discAngle, including the vinyl sheen and the
      // number drawVinylRecord paints on its label.
      c.rotate(this.discAngle, cx, cy);
      Bitmap art = this.recordArt;
      if (art != null) {
         // A null source rect draws the whole bitmap, scaled into the 2d by 2d square around the
         // center.
         c.drawBitmap(art, null, new RectF(cx - d, cy - d, cx + d, cy + d), this.artPaint);
      } else {
         this.drawVinylRecord(c, cx, cy, d);
      }

      c.restore();
      Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
      outline.setStyle(Paint.Style.STROKE);
      outline.setStrokeWidth(d * 0.03F);
      outline.setColor(Color.parseColor("#44000000"));
      // Drawn after restore, so the outline does not turn. The radius is inset by half the stroke
      // so the stroke stays inside d: with d = 100 the stroke is 3 wide at radius 98.5, covering
      // 97 to 100.
      c.drawCircle(cx, cy, d - this.strokeWidthHalf(outline), outline);
   }

   private final void drawVinylRecord(Canvas c, float cx, float cy, float d) {
      Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
      body.setStyle(Paint.Style.FILL);
      body.setShader(new RadialGradient(cx, cy, d,
            new int[]{Color.parseColor("#1C1C27"), Color.parseColor("#111118"), Color.parseColor("#050508")},
            new float[]{0.0F, 0.55F, 1.0F}, Shader.TileMode.CLAMP));
      c.drawCircle(cx, cy, d, body);

      // grooves
      Paint groove = new Paint(Paint.ANTI_ALIAS_FLAG);
      groove.setStyle(Paint.Style.STROKE);
      groove.setStrokeWidth(d * 0.012F);
      groove.setColor(Color.parseColor("#14FFFFFF"));
      int rings = 0;
      // In exact arithmetic this draws 11 rings, at radii 0.94d down to 0.39d in steps of 0.055d;
      // the limit of 12 only bounds the loop.
      for (float ringR = d * 0.94F; ringR > d * 0.34F && rings < 12; ringR -= d * 0.055F) {
         c.drawCircle(cx, cy, ringR, groove);
         ++rings;
      }

      Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
      edge.setStyle(Paint.Style.STROKE);
      edge.setStrokeWidth(d * 0.02F);
      edge.setColor(Color.parseColor("#33000000"));
      c.drawCircle(cx, cy, d - this.strokeWidthHalf(edge), edge);

      // light wedge of +/-13 degrees
      c.save();
      double hi = Math.toRadians(13.0F);
      // The wedge runs from the center to the rim at -13 deg, along the arc to +13 deg, and back
      // to the center.
      Path wedge = new Path();
      wedge.moveTo(cx, cy);
      double lo = -hi;
      wedge.lineTo((float)Math.cos(lo) * d + cx, (float)Math.sin(lo) * d + cy);
      wedge.arcTo(new RectF(cx - d, cy - d, cx + d, cy + d), -13.0F, 26.0F, false);
      wedge.close();
      float lr = d * 0.52F;
      Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The gradient runs along the chord at radius 0.52d from the -13 deg point to the +13 deg
      // point, going transparent, then highlight, then transparent, so the sheen is brightest
      // along the 0 deg line.
      sheen.setShader(new LinearGradient(cx + (float)Math.cos(lo) * lr, cy + (float)Math.sin(lo) * lr,
            cx + (float)Math.cos(hi) * lr, cy + lr * (float)Math.sin(hi),
            new int[]{0, Color.parseColor("#30FFFFFF"), 0}, null, Shader.TileMode.CLAMP));
      c.drawPath(wedge, sheen);
      c.restore();

      Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
      label.setStyle(Paint.Style.FILL);
      label.setColor(Color.parseColor("#0B0B10"));
      float labelR = d * 0.3F;
      c.drawCircle(cx, cy, labelR, label);
      Paint labelRim = new Paint(Paint.ANTI_ALIAS_FLAG);
      labelRim.setStyle(Paint.Style.STROKE);
      labelRim.setStrokeWidth(d * 0.014F);
      labelRim.setColor(Color.parseColor("#1FFFFFFF"));
      c.drawCircle(cx, cy, labelR, labelRim);
      if (this.badge > 0) {
         this.badgePaint.setTextSize(d * 0.34F);
         // ascent is negative, so subtracting half of (descent + ascent) lowers the baseline until
         // the glyphs sit centered on cy; with ascent -30 and descent 8, the baseline is cy + 11.
         float baseline = cy - (this.badgePaint.descent() + this.badgePaint.ascent()) / 2.0F;
         c.drawText(String.valueOf(this.badge), cx, baseline, this.badgePaint);
      }
   }

   private final float strokeWidthHalf(Paint paint) {
      return paint.getStrokeWidth() / 2.0F;
   }

   public final int getIconCount() {
      return this.icons.size();
   }

   @Override
   public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Restarts the loop when a spin was requested; startSpin also clears any pending tick.
      if (this.spinning) {
         this.startSpin();
      }
   }

   @Override
   public void onDetachedFromWindow() {
      // Clears the spinning flag and any queued tick before detaching, and puts both angles back
      // to 0.
      this.stopSpin();
      super.onDetachedFromWindow();
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float cx = (float)this.getWidth() / 2.0F;
      float cy = (float)this.getHeight() / 2.0F;
      // Radius is 98% of half the smaller side; a 200 x 120 view gives d = 60 * 0.98 = 58.8.
      float d = (float)Math.min(this.getWidth(), this.getHeight()) / 2.0F * 0.98F;
      // The icon ring needs both at least one icon and a positive badge; icons alone fall back to
      // petals or just the record.
      boolean ringMode = !this.icons.isEmpty() && this.badge > 0;
      boolean media = this.mediaActive;
      // No media and no badge means nothing is drawn.
      if (!ringMode && !media && this.badge <= 0) {
         return;
      }

      // Layer order is: record at the bottom, then either the icon ring or the petals, then the
      // hub and the number on top.
      if (media) {
         this.drawRecord(canvas, cx, cy, d);
      }

      if (ringMode) {
         this.drawIconRing(canvas, cx, cy, d, this.iconAngle);
      } else if (!media) {
         this.drawPetals(canvas, cx, cy, d);
      }

      if (this.badge > 0) {
         // The hub is only painted without media, and its rim is inset by half its stroke like the
         // record outline.
         float hubR = d * 0.24F;
         if (!media) {
            this.petalPaint.setColor(GlassPlate.INSTANCE.getHubColor());
            canvas.drawCircle(cx, cy, hubR, this.petalPaint);
            Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(d * 0.02F);
            rim.setColor(GlassPlate.INSTANCE.getHubRimColor());
            canvas.drawCircle(cx, cy, hubR - this.strokeWidthHalf(rim), rim);
         }

         // The drawn vinyl disc carries its own turning number, so this one is only drawn
         // without media or over album art.
         if (!media || this.recordArt != null) {
            // Text size is hubR * 1.25 = 0.3d.
            this.badgePaint.setTextSize(hubR * 1.25F);
            float baseline = cy - (this.badgePaint.descent() + this.badgePaint.ascent()) / 2.0F;
            canvas.drawText(String.valueOf(this.badge), cx, baseline, this.badgePaint);
         }
      }
   }

   @Override
   public void onVisibilityChanged(View changedView, int visibility) {
      super.onVisibilityChanged(changedView, visibility);
      // Restarting clears lastFrameAt so time spent hidden is not added to the angles.
      if (visibility == View.VISIBLE && this.spinning) {
         this.startSpin();
      }
   }

   public final void setAppIcons(List<? extends Drawable> source) {
      // at most one icon per petal
      this.icons = new ArrayList<Drawable>(source.subList(0, Math.min(source.size(), this.petalCount)));
      this.invalidate();
   }

   public final void setBadge(int count) {
      // Out-of-range counts are clamped: 150 becomes 99 and -3 becomes 0.
      this.badge = Math.max(0, Math.min(count, 99));
      this.invalidate();
   }

   public final void setMediaActive(boolean active) {
      // Invalidates only on a real change, so repeating the same value causes no redraw.
      if (this.mediaActive != active) {
         this.mediaActive = active;
         this.invalidate();
      }
   }

   public final void startSpin() {
      this.spinning = true;
      // With no previous time, the first tick only records the time, so the angles do not jump.
      this.lastFrameAt = 0L;
      // Each tick reposts itself, so removing any pending tick first keeps a second call from
      // running two loops at double speed.
      this.removeCallbacks(this.spinLoop);
      this.post(this.spinLoop);
   }

   public final void stopSpin() {
      this.spinning = false;
      this.removeCallbacks(this.spinLoop);
      this.lastFrameAt = 0L;
      // Zeroed angles mean the next start begins from the rest position, and invalidate redraws
      // the unrotated view.
      this.discAngle = 0.0F;
      this.iconAngle = 0.0F;
      this.invalidate();
   }
}
