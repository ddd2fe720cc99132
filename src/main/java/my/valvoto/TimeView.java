/*
 * Draws a time string on a custom view, giving each digit a fixed-width cell so the layout does
 * not shift as digits change. configure or applyStyle sets the typeface and measures glyphs at a
 * reference size of 100. setTime then scales the text size to fit the view width, measures glyphs
 * again at that size, sums the text width and invalidates. onDraw centers the string, draws A, P
 * and M at half size, and can color the last digits near a minute rollover. Sizing works only
 * after onSizeChanged has supplied a width, and the background is drawn only after configure.
 */
package my.valvoto;

import android.app.Service;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class TimeView extends View {
	char separator;
	String text;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * margin is in pixels, derived from marginPercent of the view width in onSizeChanged.
	 */
	int baselinePercent = 50, marginPercent, margin, textWidth, textSize;
	boolean  highlightEnabled, hasError, rightAlign, twentyFourHour, bold, inService, configured;
	int w, h, digitWidth, bigDigitWidth, highlightColor;
	Typeface typeface;
	/**
	 * charWidths holds widths at the current text size; bigCharWidths holds widths at size 100,
	 * used only to compute the fitting size.
	 */
	HashMap<Character, Integer> charWidths = new HashMap<>(), bigCharWidths = new HashMap<>();
	/**
	 * onDraw and setTime look up every character in charWidths, so the text may contain only these
	 * symbols and the current separator.
	 */
	String[] symbols = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", "A", "P", "M", " ", "."};
	Drawable background;
	public TimeView(Context context) {
		super(context);
		
		// Inside a service the 24-hour layout reserves four margins instead of two.
		if (context instanceof Service) {
			inService = true;
		}
	}
	private void applyPaint() {
		paint.setTypeface(typeface);
		// Fake bold turns on when the style asks for it or when bit 0x100000 is set in
		// MainActivity.flags.
		if (bold | (MainActivity.flags & 0x100000) != 0) 
			paint.setFakeBoldText(true);
		else 
			paint.setFakeBoldText(false);
		
		// Widths measured at size 100 scale linearly, so the fitting size is the available width
		// times 100 divided by the measured width.
		paint.setTextSize(100);
		bigDigitWidth = measureGlyphs(bigCharWidths);
	}
	/**
	 * Returns the widest of the ten digits (indices 0 to 9) and records every symbol's width,
	 * truncated to int.
	 */
	private int measureGlyphs(HashMap<Character, Integer> map) {
		int maxWidth = 0;
		map.clear();
		for (int i = 0; i < symbols.length; i++) {
			int width = (int) paint.measureText(symbols[i]);
			if (i < 10) { 
				maxWidth = Math.max(width,  maxWidth);
			} 
			map.put(symbols[i].charAt(0), width);
		}
		// The separator is measured last, so it is recorded even when it is not one of the
		// symbols.
		int width = (int) paint.measureText(String.valueOf(separator));
		map.put(separator, width);
		return maxWidth;
	}
	private void updateTextSize() {
		// Leaves sizes untouched until the view has a width.
		if (w == 0) return;
		if (twentyFourHour) {
			//width of HH:MM:SS at text size 100, plus the tenths digit when shown
			int totalWidth = bigDigitWidth * 6 + bigCharWidths.get(':') * 2;
			if ((MainActivity.flags & 0x80) != 0) {
				totalWidth += bigDigitWidth + bigCharWidths.get(separator);
			}
			if (inService) 
				textSize = (int) ((w - 4 * margin) * 100.0f / totalWidth);
			else 
				if (MainActivity.screenRatio>0 && MainActivity.screenRatio < 1.15f)
					textSize = (int) ((w / 1.15f - 2 * margin) * 100 / totalWidth);
				else 
					textSize = (int) ((w - 2 * margin) * 100.0f / totalWidth);
		} else {
			//measure space + ' am/pm' based on 12:59:59.9am
			int totalWidth = bigDigitWidth * 6 + bigDigitWidth / 2 * 2 + bigCharWidths.get(':') * 2 + bigCharWidths.get(' '); 
			if ((MainActivity.flags & 0x80) != 0) {
				totalWidth += bigDigitWidth + bigCharWidths.get(separator);
			} 
			//leave extra room on nearly square screens
			if (MainActivity.screenRatio>0 && MainActivity.screenRatio < 1.15f) {
				textSize = (int) ((w / 1.15f - 2 * margin) * 100 / totalWidth);  
			} else {
				textSize = (int) ((w - 2 * margin) * 100.0f / totalWidth);  
			}
		}
		paint.setTextSize(textSize);
		// digitWidth becomes the fixed cell width for every digit at the new size.
		digitWidth = measureGlyphs(charWidths);
	}
	void drawError(Canvas canvas, int foreColor) {
		background.draw(canvas);
		String error = getContext().getString(R.string.err2);
		// The message is drawn at a fixed 20 dp, starting at h/2, and centered horizontally.
		paint.setTextSize(ValvoToUtils.dpToPx(getContext(), 20));
		paint.setColor(foreColor);
		float textWidth = paint.measureText(error);
		canvas.drawText(error, (this.w - textWidth) / 2, this.h / 2, paint);
	}
	/*
	 * also sets up background
	 */
	public void configure(Typeface typeface, boolean rightAlign, int baselinePercent, 
					  int marginPercent, boolean bold, boolean h24, Drawable background) {
		// Storing the background and setting configured lets onDraw paint it. The text size itself
		// is recomputed only on the next setTime or setH24.
		this.background = background;
		configured = true;
		digitWidth = 0;
		this.bold = bold;
		this.twentyFourHour = h24;
		this.rightAlign = rightAlign;
		this.baselinePercent = baselinePercent;
		this.typeface = typeface;
		this.marginPercent = marginPercent;
		applyPaint();
	}	
	public void setHighlight(boolean highlight, int color) {
		this.highlightEnabled = highlight;
		this.highlightColor = color;
	}
	public void setTime(String text, long millis, char separator) {
		this.text = text;
		this.separator = separator;
		if (text != null && text.length() != 0) {
			//0x80: show tenths of a second
			if ((MainActivity.flags & 0x80) != 0) {
				// Example: "12:34:56 PM" with millis 1234567 gives 567 / 100 = 5 and becomes
				// "12:34:56.5 PM" when the separator is '.'.
				int spaceIndex = text.indexOf(' ');
				if (spaceIndex > 0) {
					this.text = text.substring(0, spaceIndex) + separator + (int) (millis % 1000L) / 100 + text.substring(spaceIndex);
				} else {
					this.text = text + separator + (int) (millis % 1000L) / 100;
				}
			} 
			// Runs on every call because the separator, and so its measured width, can change with
			// each call.
			updateTextSize();
			// Still empty when no width was known yet, so nothing is invalidated.
			if (charWidths.isEmpty()) return;
			
			// Sums the same advances onDraw uses, so the centering matches; for "12:34:56" with
			// digitWidth 100 and a colon 50 wide, this gives 700.
			textWidth = 0;
			for (int i = 0; i < this.text.length(); i++) {
				//digits take the widest digit width, A/P/M half their own width
				char c = this.text.charAt(i);
				int charWidth = charWidths.get(c);
				if (c ==':' || c == ' ' || c == separator ) {
					textWidth += charWidth; 
				} else if (c == 'A' || c == 'P') {
					textWidth +=  charWidth / 2;
				} else if (c == 'M') {
					textWidth +=  charWidth / 2;
				} else {
					textWidth += digitWidth;
				}
			}
			
			invalidate();
		}
	}
	/*
	 * used when font changes, margin, alignment, bold changes
	 */
	public void applyStyle(Typeface typeface, boolean rightAlign, int baselinePercent, 
						   int marginPercent,  boolean bold) {
		// Restyles like configure, but leaves the background, the configured flag and the
		// 12/24-hour mode unchanged.
		this.rightAlign = rightAlign;
		this.baselinePercent = baselinePercent;
		this.typeface = typeface;
		this.marginPercent = marginPercent;
		this.bold = bold;
		applyPaint();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (configured) {
			background.draw(canvas);
		} 
		canvas.save();
		
		// Nothing is drawn for empty text, before any width is measured, or while
		// MainActivity.fontDirty is set.
		if (text == null || text.length() == 0) {
		} else if (textWidth == 0) {
		   
		} else if (MainActivity.fontDirty) {
			
			//don't draw
		} else {
			int foreColor = paint.getColor();
			if (hasError) {
				drawError(canvas, foreColor);
			} else {
				try { 
					int x = (w - textWidth) / 2;
					//shift left when a 24 hour time starts with the narrow '1'
					if (twentyFourHour 
							&& text.charAt(0) == '1') {
						// With digitWidth 100, a right-aligned view moves left 25 px and a
						// centered one 12 px.
						x -= (rightAlign ? digitWidth / 4 : digitWidth / 8);
					} 
					// At 50 percent the baseline sits at h/2 + textSize/2; for h = 400 and
					// textSize = 200 that is 300.
					int baseLine = ((h + textSize) * baselinePercent) / 100;
					// secondsIndex is the start of the field after the last ':'; with HH:MM:SS that
					// is the seconds.
					int secondsIndex = text.lastIndexOf(':') + 1;
					//assumes HH:MM:S.x single digit A,P,M
					int secondsEnd = text.indexOf(separator, secondsIndex + 1);
					int tenths = 0;
					// With no separator there are no tenths, and the seconds end at the space
					// before the am/pm or at the end of the string.
					if (secondsEnd  < 0 ) {
						secondsEnd = text.indexOf(' ', secondsIndex + 1);
						if (secondsEnd < 0) {
							secondsEnd = text.length();
						}
					} else { 
						int tenthsEnd = text.indexOf(' ', secondsEnd + 1);
						if (tenthsEnd < 0) {
							tenthsEnd = text.length();
						}
						tenths = Integer.parseInt(text.substring(secondsEnd + 1, tenthsEnd));
					}
					int seconds = Integer.parseInt(text.substring(secondsIndex, secondsEnd));
					int minutesHighlightIndex = -10;
					//highlight the last digits from 50 on, and the previous field when it is about to roll over
					if (highlightEnabled && (seconds > 49 || seconds == 0 && tenths == 0)) {
						// The minutes field ends at the second colon, so an H:MM text throws here
						// and the catch below shows the error instead.
						int minutesIndex = text.indexOf(':') + 1; 
						int minutes = Integer.parseInt(text.substring(minutesIndex, text.indexOf(':', minutesIndex + 1)));
						if (minutes == 59 || minutes == 0 && seconds == 0) {
							minutesHighlightIndex = minutesIndex;
						}
						
					} else {
						// -10 and -9 never match an index, which turns highlighting off;
						// minutesHighlightIndex stays -10 unless set above.
						secondsIndex = -10;
					}
					// curColor records whether the paint was switched to the highlight so it can
					// be restored afterwards.
					int curColor = foreColor;
					for (int i = 0; i < (text.length() ); i++) {
						char c = text.charAt(i);
						int charWidth = charWidths.get(c);
						// Separators advance by their own width rather than a digit cell.
						if (c ==':' || c == ' ' || c == separator ) {
							canvas.drawText(text, i, i + 1, x, baseLine, paint);
							x += charWidth; 
						} else if (c == 'A' || c == 'P') {
							// The am/pm letters are always drawn in the foreground color.
							paint.setColor(foreColor);
							paint.setTextSize(textSize/2);
							canvas.drawText(text, i, i + 1, x, baseLine, paint);
							curColor = foreColor;
							x += charWidth / 2;
				
						} else if (c == 'M') {
							// Drawing stops at M, so any characters after it are ignored.
							paint.setTextSize(textSize/2);
							canvas.drawText(text, i, i + 1, x, baseLine, paint);
							break;
				
						} else {
							// The paint color is not reset after a matched digit, so every later
							// character before an A or P, including separators and tenths, is also
							// drawn in the highlight color.
							if (i == secondsIndex || i == secondsIndex + 1
								|| i == minutesHighlightIndex || i ==  minutesHighlightIndex + 1) {
								paint.setColor(highlightColor);
								curColor = highlightColor;
							} 
							
								// Right alignment puts the glyph at the right edge of its cell,
								// otherwise it is centered; a 60 px glyph in a 100 px cell is
								// offset by 40 or 20.
								if (rightAlign) {
									canvas.drawText(text, i, i + 1, digitWidth 
											- charWidth + x, baseLine, paint);
								} else {
									canvas.drawText(text, i, i + 1, (digitWidth - charWidth)/2 + x, baseLine, paint);
								}
							x += digitWidth;
						}
					}
					if (curColor == highlightColor) {
						paint.setColor(foreColor);
					}
					// Restores the full size after the half-size am/pm letters.
					paint.setTextSize(textSize);
				
				} catch (Exception e) {
					// hasError is never cleared here, so every later draw shows only the error
					// message.
					hasError = true;
					ValvoToUtils.showErrorReportDialog(getContext(), "onDraw error:" 
							+ text + "##\n" 
							+ ValvoToUtils.stackTraceToString(e), R.string.errormail_title);
					drawError(canvas, foreColor);
				}				
			}
			canvas.restore();
		} 
		
	
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// margin is recomputed only here, so a marginPercent change from configure or applyStyle
		// takes effect on the next size change.
		if (oldw != w || oldh != h) {
			this.w = w;
			this.h = h;
			margin = this.w * marginPercent / 100;
		} 
	}
	
	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (context instanceof Service) {
			inService = true;
		}

	}
	public void setBold(boolean bold) {
		// Fake bold turns on if either the argument or the stored style is bold. The argument is
		// not stored, and glyph widths are not measured again.
		if (bold | this.bold) paint.setFakeBoldText(true);
		else paint.setFakeBoldText(false);
	}
	public void setH24(boolean h24) {
		this.twentyFourHour = h24;
		// textWidth keeps its old value until the next setTime.
		updateTextSize();
	}
	public void setTextColor(int color) {
		// onDraw reads this color back through paint.getColor as the foreground color.
		paint.setColor(color);
	}


	

}
