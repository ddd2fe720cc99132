/*
 * Decodes drawable resources into bitmaps and builds button and panel drawables from colors and
 * those bitmaps. Each bitmap getter keeps its result in a static field shared by all callers. It
 * decodes again only when that field is still null or the cached bitmap has been recycled. Icons
 * are tinted with a SRC_IN color filter and paired into pressed and normal states. Rounded
 * backgrounds get a stroke a quarter as wide as the corner radius.
 */
package my.valvoto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class IconUtils {
	/**
	 * Returns the largest of the red, green and blue bytes and ignores alpha; for 0xFF336699 the
	 * channels are 51, 102 and 153, so it returns 153.
	 */
	static int maxChannel(int color) {
	       return Math.max(Math.max((color >> 16) & 0xFF, (color >> 8) & 0xFF), (color & 0xFF));
	    }
	/**
	 * Result ranges from -255 to 255 and is positive when color1's brightest channel is higher
	 * than color2's.
	 */
	static int brightnessDelta(int color1, int color2) {
	        return maxChannel(color1) - maxChannel(color2);
	    }
	
	/**
	 * SRC_IN keeps the bitmap's alpha shape and replaces every visible pixel's color with the
	 * given color.
	 */
	static BitmapDrawable tintedDrawable(Bitmap bitmap, int color, Resources res) {
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return drawable;
	}
	/**
	 * Static cache shared across the whole process; each field is filled only by its matching
	 * getter below.
	 */
	static Bitmap calendarIcon, clockDialWhite, hourHandWhite, minuteHandWhite, 
	 secondHandWhite, secondHandRed, settingsIcon, resizeIcon, fontsIcon, lockIcon, skewIcon,
	 faqIcon, faq2Icon, nextIcon, prevIcon, firstIcon, endIcon;
	/**
	 * Same pattern for every getter: res is used only when decoding, and a caller that recycles
	 * the returned bitmap gets a freshly decoded one on the next call.
	 */
	static Bitmap getCalendarIcon(Resources res) {
		if (calendarIcon ==  null || calendarIcon.isRecycled())
			calendarIcon = BitmapFactory.decodeResource(res, R.drawable.calendar);
		return calendarIcon;
	}
	static Bitmap getClockDialWhite(Resources res) {
		if (clockDialWhite ==  null || clockDialWhite.isRecycled())
			clockDialWhite = BitmapFactory.decodeResource(res, R.drawable.clock_dial_wht);
		return clockDialWhite;
	}
	static Bitmap getEndIcon(Resources res) {
		if (endIcon ==  null || endIcon.isRecycled())
			endIcon = BitmapFactory.decodeResource(res, R.drawable.end);
		return endIcon;
	}
	static Bitmap getFaqIcon(Resources res) {
		if (faqIcon ==  null || faqIcon.isRecycled())
			faqIcon = BitmapFactory.decodeResource(res, R.drawable.faq);
		return faqIcon;
	}
	static Bitmap getFaq2Icon(Resources res) {
		if (faq2Icon ==  null || faq2Icon.isRecycled())
			faq2Icon = BitmapFactory.decodeResource(res, R.drawable.faq2);
		return faq2Icon;
	}
	static Bitmap getFirstIcon(Resources res) {
		if (firstIcon ==  null || firstIcon.isRecycled())
			firstIcon = BitmapFactory.decodeResource(res, R.drawable.first);
		return firstIcon;
	}
	static Bitmap getFontsIcon(Resources res) {
		if (fontsIcon ==  null || fontsIcon.isRecycled())
			fontsIcon = BitmapFactory.decodeResource(res, R.drawable.fonts96);
		return fontsIcon;
	}
	static Bitmap getHourHandWhite(Resources res) {
		if (hourHandWhite ==  null || hourHandWhite.isRecycled())
			hourHandWhite = BitmapFactory.decodeResource(res, R.drawable.clock_hour_wht);
		return hourHandWhite;
	}
	static Bitmap getMinuteHandWhite(Resources res) {
		if (minuteHandWhite ==  null || minuteHandWhite.isRecycled())
			minuteHandWhite = BitmapFactory.decodeResource(res, R.drawable.clock_minute_wht);
		return minuteHandWhite;
	}
	static Bitmap getNextIcon(Resources res) {
		if (nextIcon ==  null || nextIcon.isRecycled())
			nextIcon = BitmapFactory.decodeResource(res, R.drawable.next);
		return nextIcon;
	}
	static Bitmap getLockIcon(Resources res) {
		if (lockIcon ==  null || lockIcon.isRecycled())
			lockIcon = BitmapFactory.decodeResource(res, R.drawable.lock96);
		return lockIcon;
	}
	static Bitmap getPrevIcon(Resources res) {
		if (prevIcon ==  null || prevIcon.isRecycled())
			prevIcon = BitmapFactory.decodeResource(res, R.drawable.prev);
		return prevIcon;
	}
	static Bitmap getResizeIcon(Resources res) {
		if (resizeIcon ==  null || resizeIcon.isRecycled())
			resizeIcon = BitmapFactory.decodeResource(res, R.drawable.resize96);
		return resizeIcon;
	}
	static Bitmap getSecondHandWhite(Resources res) {
		if (secondHandWhite ==  null || secondHandWhite.isRecycled())
			secondHandWhite = BitmapFactory.decodeResource(res, R.drawable.sec_wht);
		return secondHandWhite;
	}
	static Bitmap getSecondHandRed(Resources res) {
		if (secondHandRed ==  null || secondHandRed.isRecycled())
			secondHandRed = BitmapFactory.decodeResource(res, R.drawable.sec_red);
		return secondHandRed;
	}
	static Bitmap getSettingsIcon(Resources res) {
		if (settingsIcon ==  null || settingsIcon.isRecycled())
			settingsIcon = BitmapFactory.decodeResource(res, R.drawable.settings96);
		return settingsIcon;
	}
	static Bitmap getSkewIcon(Resources res) {
		if (skewIcon ==  null || skewIcon.isRecycled())
			skewIcon = BitmapFactory.decodeResource(res, R.drawable.skew);
		return skewIcon;
	}
	/**
	 * StateListDrawable uses the first entry whose state set matches, so the pressed entry must be
	 * added before the catch-all.
	 */
	static StateListDrawable colorStateDrawable(int color1,
			int color2) {
		StateListDrawable stateList = new StateListDrawable();
		ColorDrawable pressedDrawable = new ColorDrawable(color2);
		GradientDrawable normalDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				color1, color2 });
		
		// plain color while pressed, gradient otherwise
		stateList.addState(new int[] {
				android.R.attr.state_pressed }, pressedDrawable);
		// An empty state set matches every state; added first, it would hide the pressed color.
		stateList.addState(new int[] {}, normalDrawable);
		
		return stateList;
	}
	/**
	 * Two BitmapDrawable wrappers share one bitmap so each can hold its own color filter.
	 */
	static StateListDrawable  tintedStateDrawable(Bitmap bitmap, int normalColor, int pressedColor, Resources res) {
		StateListDrawable stateList = new StateListDrawable();
		BitmapDrawable pressedDrawable = new BitmapDrawable(res, bitmap);
		pressedDrawable.setColorFilter(new PorterDuffColorFilter(pressedColor, PorterDuff.Mode.SRC_IN));
		BitmapDrawable normalDrawable = new BitmapDrawable(res, bitmap);
		normalDrawable.setColorFilter(new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_IN));
		// pressed tint first, normal tint as default
		stateList.addState(new int[] {
				android.R.attr.state_pressed }, pressedDrawable);
		stateList.addState(new int[] {}, normalDrawable);
		
		return stateList;
	}
	static GradientDrawable roundedRectDrawable(Context context, int color, int ringColor, float cornerDp) {
		GradientDrawable theDrawable = new GradientDrawable();
		// The corner radius in pixels also sets the stroke width: 16 px corners give a 4 px ring,
		// and anything under 4 px gives a zero-width stroke by integer division.
		int pixels = ValvoToUtils.dpToPx(context, cornerDp);
		theDrawable.setCornerRadius(pixels);
		theDrawable.setColor(color);
		theDrawable.setStroke(pixels / 4, ringColor);
		return theDrawable;
		
	}
	
	/**
	 * setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
	 * When first is true, only the top-left corner is rounded. Otherwise the top-left and
	 * bottom-left corners are rounded.
	 */
	static GradientDrawable partiallyRoundedDrawable(Context context, boolean first, int color, int ringColor, float cornerDp) {
		GradientDrawable theDrawable = new GradientDrawable();
		int pixels = ValvoToUtils.dpToPx(context, cornerDp);
		if (first) theDrawable.setCornerRadii(new float[] {
				pixels, pixels, 
				0, 0,
				0, 0,
				0, 0
				
		});
		else theDrawable.setCornerRadii(new float[] {
				pixels, pixels, 
				0, 0,
				0, 0,
				pixels, pixels
		});
		theDrawable.setColor(color);
		theDrawable.setStroke(pixels / 4, ringColor);

		return theDrawable;
		
	}}
