/*
 * Draws an analog clock from the dial and hand drawables held in MainActivity's static fields.
 * Hour and minute angles come from updateTime, which reads MainActivity's skewed time when the
 * view attaches and on each time broadcast. The second-hand angle is set only through
 * setTimeMillis, which the view never calls itself. onSizeChanged and updateTime raise
 * needsRescale, and onDraw then refits the dial, hour and minute hands before drawing dial, hours,
 * minutes and seconds in that order.
 */
package my.valvoto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import java.util.TimeZone;

@RemoteViews.RemoteView
public class AnalogClock extends View {
   /**
    * Receiver callbacks are delivered through this main-looper handler, so updateTime and
    * invalidate run on the UI thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   Activity activity;
   private float hours;
   private float minutes;
   private Time time;
   int width;
   int height;
   float scaleX;
   float scaleY;
   boolean redColor;
   /**
    * Set by updateTime and onSizeChanged; onDraw clears it after recomputing the scale and the
    * bounds of dial, hour and minute hands.
    */
   boolean needsRescale;
   boolean tickChanged = false;
   // second hand angle in tenths of a degree; -1 until the first tick
   int tickAngle = -1;
   private boolean registered;
   private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Only a zone change replaces time, with a Time built for the zone ID in the extra; ticks
         // and clock changes reuse the current object.
         if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            AnalogClock.this.time =
               new Time(TimeZone.getTimeZone(intent.getStringExtra(Intent.EXTRA_TIMEZONE)).getID());
         }
         AnalogClock.this.updateTime();
         AnalogClock.this.invalidate();
      }
   };

   public AnalogClock(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // The cast means the view must be inflated with an Activity context, else it throws
      // ClassCastException.
      activity = (Activity)context;
      time = new Time();
   }

   private void updateTime() {
      time.set(MainActivity.getSkewedTimeMillis());
      // Fractional minutes and hours: at 10:30:30, minutes = 30 + 30/60 = 30.5 and hours = 10 +
      // 30.5/60 ≈ 10.508.
      minutes = time.minute + time.second / 60.0f;
      hours = time.hour + minutes / 60.0f;
      needsRescale = true;
   }

   public void setTimeMillis(long now) {
      time.set(now);
      // Example with flag 0x80 at second 15 and now % 1000 = 750: 150 + 7 = 157, angle 942, drawn
      // at 94.2 degrees; without the flag 150 gives 900, exactly 90 degrees.
      int second = time.second;
      // flag 0x80: the second hand moves in tenths of a second
      if ((MainActivity.flags & 0x80) != 0) {
         second = second * 10 + ((int)(now % 1000L)) / 100;
      } else {
         second *= 10;
      }
      // One tenth of a second is 0.6 degrees, stored times ten as 6, so a minute spans 0 to 3594.
      int angle = second * 6;
      // Redraws only when the angle moves, so repeated calls within the same step cost nothing.
      if (angle != tickAngle) {
         tickAngle = angle;
         tickChanged = true;
         invalidate();
      }
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // isInMultiWindowMode exists only after M; in multi-window mode this returns before
      // registering and before refreshing time, leaving hours and minutes as they were.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
         if (activity.isInMultiWindowMode()) {
            return;
         }
      }

      // The flag keeps repeated attaches from registering the receiver twice; onDetachedFromWindow
      // clears it after unregistering.
      if (!registered) {
         registered = true;
         IntentFilter filter = new IntentFilter();
         filter.addAction(Intent.ACTION_TIME_TICK);
         filter.addAction(Intent.ACTION_TIME_CHANGED);
         filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
         getContext().registerReceiver(timeReceiver, filter, null,
                                       handler);
      }
      // A fresh default-zone Time replaces any zone set earlier by a broadcast.
      time = new Time();
      updateTime();
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (registered) {
         getContext().unregisterReceiver(timeReceiver);
         registered = false;
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {

      // Nothing is drawn until setTimeMillis has run once.
      if (tickAngle < 0) return;

      // Both flags are read into locals and cleared at once, so each change triggers one
      // recomputation.
      boolean changed = needsRescale;
      if (changed) {
         needsRescale = false;
      }

      boolean tickChgd = tickChanged;
      if (tickChgd) {
         tickChanged = false;
      }

      int width = this.width;
      int height = this.height;
      int hcx = width / 2;
      int hcy = height / 2;

      Drawable dial = MainActivity.dialFace;
      int w = dial.getIntrinsicWidth();
      int h = dial.getIntrinsicHeight();

      float scale = 0;
      boolean scaled = false;

      // fit the dial into the view, keeping its aspect ratio
      if (changed) {
         // Example: a 540x960 view with a 360x360 dial gives sx 1.5 and sy about 2.67, so scale
         // 1.5 about the centre.
         float sx = width / ((float) w);
         float sy = height / ((float) h);
         scale = Math.min(sx, sy);
         canvas.save();
         canvas.scale(scale, scale, hcx, hcy);
         scaleX = scale;
         scaleY = scale;
         scaled = true;
      } else if (scaleX != 0 && scaleY != 0) {
         canvas.save();
         canvas.scale(scaleX, scaleY, hcx, hcy);
         scaled = true;
      }

      if (changed) {
         int hew = w / 2;
         int heh = h / 2;
         // Bounds centre each drawable at its intrinsic size on the view centre; the canvas scale
         // about that centre then fits it to the view.
         dial.setBounds(hcx - hew, hcy - heh, hcx + hew, hcy + heh);
      }
      dial.draw(canvas);

      canvas.save();
      // At hours ≈ 10.508 this rotates about 315.25 degrees; afternoon hours pass 360, which lands
      // on the same position.
      canvas.rotate((hours / 12.0f) * 360.0f,
                    hcx, hcy);
      Drawable hourHand = MainActivity.hourHand;
      if (changed) {
         w = hourHand.getIntrinsicWidth();
         h = hourHand.getIntrinsicHeight();
         int hew = w / 2;
         int heh = h / 2;
         hourHand.setBounds(hcx - hew, hcy - heh, hcx + hew, hcy + heh);
      }
      hourHand.draw(canvas);
      canvas.restore();

      canvas.save();
      // At minutes 30.5 the rotation is 183 degrees.
      canvas.rotate((minutes / 60.0f) * 360.0f,
                    hcx, hcy);
      Drawable minuteHand = MainActivity.minuteHand;
      if (changed) {
         w = minuteHand.getIntrinsicWidth();
         h = minuteHand.getIntrinsicHeight();
         int hew = w / 2;
         int heh = h / 2;
         minuteHand.setBounds(hcx - hew, hcy - heh, hcx + hew, hcy + heh);
      }
      minuteHand.draw(canvas);
      canvas.restore();

      canvas.save();
      canvas.rotate(tickAngle / 10.0f, hcx, hcy);
      // Second-hand bounds follow tickChanged, not needsRescale. redSecondHand reuses the second
      // hand's size and bounds.
      if (tickChgd) {
         w = MainActivity.secondHand.getIntrinsicWidth();
         h = MainActivity.secondHand.getIntrinsicHeight();
         int hew = w / 2;
         int heh = h / 2;
         int left = hcx - hew;
         int top = hcy - heh;
         int right = hcx + hew;
         int bottom = hcy + heh;
         MainActivity.redSecondHand.setBounds(left, top, right, bottom);
         MainActivity.secondHand.setBounds(left, top, right, bottom);
      }

      // With redColor set, redSecondHand replaces the second hand at 0 and from 3000 onward, that
      // is from 300 degrees, the 50th second.
      if (redColor && (tickAngle == 0 || tickAngle >= 3000)) {
         MainActivity.redSecondHand.draw(canvas);
      } else {
         MainActivity.secondHand.draw(canvas);
      }
      canvas.restore();

      // Undoes the scaling save from the fit step, leaving the canvas as it was received.
      if (scaled) {
         canvas.restore();
      }
   }

   @Override
   protected void
   onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      width = w;
      height = h;
      // The next onDraw refits every drawable to the new size.
      needsRescale = true;
   }

   public void setRedColor(boolean redColor) {
      // Does not invalidate, so the colour change appears at the next redraw.
      this.redColor = redColor;
   }
}
