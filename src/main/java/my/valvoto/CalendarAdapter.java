/*
 * Lays out one month as a 42-cell grid adapter: a header row of weekday labels, then day cells
 * coloured and captioned with Korean holidays, substitute and alternate holidays, solar terms,
 * seasonal days and lunar dates. setDate or one of the next/prev methods sets yearMonth and calls
 * recompute, which derives firstDayOffset, daysInMonth and the holiday marker fields that getView
 * reads for every cell. The Calendar and LunarConverter instances are shared scratch state:
 * recompute, the two day finders and getLunarDateText all move them, so values read from them are
 * only valid right after they are set. Because yearMonth stays null until one of those calls runs,
 * setDate must come before the grid is drawn.
 */
package my.valvoto;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lunar.calendar.convert.LunarConverter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Names in the same order as the 24 lines of one year in solarTermDates, so getObservanceName
	 * maps a matching line index straight to a name.
	 */
	static final String[] solarTerms = { "소한", "대한", "입춘", "우수", "경칩", "춘분", "청명", "곡우", "입하", "소만", "망종", "하지", "소서", "대서", "입추", "처서", "백로", "추분", "한로", "상강", "입동", "소설", "대설", "동지" };
	/**
	 * Static, so all adapters share it; loadSolarTerms clears it and refills it with MMDD strings,
	 * and readers check for exactly 24 entries because a year outside the resource leaves it
	 * empty.
	 */
	static final ArrayList<String> solarTermDates = new ArrayList<String>();
	/**
	 * Each entry is a dayKey, a slash and a caption; only the text before the last slash is
	 * compared.
	 */
	static final String[] SPECIAL_DAYS = { "0214/발렌타인", "0314/화이트" };
	Context context;
	boolean isKorean;
	int headerColor = 0xc0c0c0;
	int blankColor = 0xffffff;
	int textColor = 0xff101010;
	int noteColor = 0xff404040;
	int cellHeight = 100;
	Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	Calendar calendar;
	SimpleDateFormat dateFormat;
	int textSize;
	String[] weekLabels;
	/**
	 * Column of day 1, from 0 for Sunday to 6 for Saturday, since DAY_OF_WEEK counts Sunday as 1;
	 * a Wednesday start gives 4 - 1 = 3.
	 */
	int firstDayOffset;
	int daysInMonth;
	String yearMonth;
	String fullDate;
	/**
	 * Holiday markers below hold a day of the current month, with 0 meaning unset; getView colours
	 * any day equal to one of them.
	 */
	int lunarHolidayDay = 0;
	/**
	 * Set when the lunar holiday itself lies in the neighbouring month but its eve or following
	 * day falls in this one.
	 */
	int adjacentHolidayDay;
	int altHolidayC;
	int altHolidayB;
	int altHolidayA;
	int substituteDay;
	/**
	 * Seasonal days in dayKey form, or null when not computed for this year.
	 */
	String malbokDay;
	String jungbokDay;
	String chobokDay;
	LunarConverter lunarConverter;
	int year;
	/**
	 * Raised on year changes and setDate so recompute rebuilds the per-year seasonal days and
	 * solar terms only once per year.
	 */
	boolean recalculate = true;

	public CalendarAdapter(Context context, boolean isKorean) {
		super();

		this.context = context;
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		lunarConverter = LunarConverter.getInstance();
		this.calendar = Calendar.getInstance();
		this.isKorean = isKorean;
		if (MainActivity.screenSize >= 10) {
			textSize = this.context.getResources().getDimensionPixelSize(R.dimen.maru_text2_size);
		}
		else {
			textSize = this.context.getResources().getDimensionPixelSize(R.dimen.maru_text4_size);
		}
		weekLabels = LocaleUtils.getWeekdayNames(ValvoToUtils.getDefaultLocale());
	}

	private void recompute() {
		// Cleared first so markers from the previous month never colour days of this one.
		lunarHolidayDay = adjacentHolidayDay = altHolidayC = altHolidayB = altHolidayA = substituteDay = 0;
		try {
			calendar.setTime(dateFormat.parse(yearMonth + "01"));
		}
		catch (Exception e) {
		}
		firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		year = Integer.parseInt(yearMonth.substring(0, 4));
		// Non-Korean mode and years from 2051 skip every holiday rule; Korean mode still loads the
		// solar terms, and the seasonal days are dropped.
		if (!isKorean || calendar.get(Calendar.YEAR) >= 2051)
		{
			if (isKorean) {
				try {
					loadSolarTerms(context, year);
				}
				catch (IOException ioe) {
				}
			}
			malbokDay = jungbokDay = chobokDay = null;
			return;
		}

		int month = Integer.parseInt(yearMonth.substring(4));
		// Children's Day (May 5) on a weekend gets a substitute searched from May 6 to 10.
		if (month == 5 && year > 2013) {
			calendar.set(Calendar.DATE, 5);
			int dow = calendar.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY)
				findSubstituteDay(5, 6, 10);

			if (year > 2022) {
				// Lunar 4.8 is converted to its solar date; if it falls on a weekend or on May 5
				// the next weekday is used. findSubstituteDay ran first, so findNonHolidayDay can
				// skip the May 5 substitute.
				lunarConverter.setLunarDate(year, 4, 8, false);
				int solarMonth = lunarConverter.getSolarMonth();
				int solarDay = lunarConverter.getSolarDay();
				if (solarMonth == 5) {
					calendar.set(Calendar.DATE, solarDay);
					dow = calendar.get(Calendar.DAY_OF_WEEK);
					if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY || solarDay == 5)
						altHolidayA = findNonHolidayDay(5, solarDay + 1, solarDay + 5);
				}
				else if (solarMonth == 4 && solarDay == 30) {
					// Lunar 4.8 on April 30 is checked in April, but its alternate day is searched
					// in May 1 to 5.
					calendar.set(Calendar.MONTH, 3);
					calendar.set(Calendar.DATE, 30);
					dow = calendar.get(Calendar.DAY_OF_WEEK);
					if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY)
						altHolidayA = findNonHolidayDay(5, 1, 5);
				}
			}
		}
		else if (month == 12 && year > 2022) {
			// Christmas on a weekend gets a substitute searched from Dec 26 to 30.
			calendar.set(Calendar.DATE, 25);
			int dow = calendar.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY)
				findSubstituteDay(12, 26, 30);
		}
		else if (month == 8 && year > 2020) {
			// Liberation Day on a weekend gets a substitute searched from Aug 16 to 20.
			calendar.set(Calendar.DATE, 15);
			int dow = calendar.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY)
				findSubstituteDay(8, 16, 20);
		}
		else {
			lunarConverter.setSolarDate(year, month, 1);
			int lunarMonth = lunarConverter.getLunarMonth();
			// Only January or a month whose 1st lies in lunar month 12, 1, 7 or 8 can contain
			// lunar 1.1 or 8.15 or the eve of a Feb 1 Seollal. The 1st is tested before days 2
			// onward are scanned.
			if (month == 1 || lunarMonth == 12 || lunarMonth == 1 || lunarMonth == 7 || lunarMonth == 8) {
				int lunarDay = lunarConverter.getLunarDay();
				if ((lunarMonth == 1 && lunarDay == 1) || (lunarMonth == 8 && lunarDay == 15))
					lunarHolidayDay = 1;
				else {
					for (int day = 2; day <= daysInMonth; day++) {
						lunarConverter.setSolarDate(year, month, day);
						int dayLunarMonth = lunarConverter.getLunarMonth();
						lunarDay = lunarConverter.getLunarDay();
						if ((dayLunarMonth == 1 && lunarDay == 1) || (dayLunarMonth == 8 && lunarDay == 15)) {
							lunarHolidayDay = day;
							break;
						}
					}
				}
				// February with no lunar 1.1 inside it: if Jan 31 is 1.1, Feb 1 is its following
				// day and is marked through adjacentHolidayDay.
				if (lunarHolidayDay == 0 && month == 2) {
					lunarConverter.setSolarDate(year, 1, 31);
					if (lunarConverter.getLunarMonth() == 1 && lunarConverter.getLunarDay() == 1) {
						adjacentHolidayDay = 1;
						calendar.set(Calendar.MONTH, 0);
						calendar.set(Calendar.DATE, 31);
						int dow = calendar.get(Calendar.DAY_OF_WEEK);
						// Saturday, Sunday or Monday are exactly the weekdays for which one of the
						// eve, the day or the following day lands on a Sunday.
						if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY || dow == Calendar.MONDAY)
							findSubstituteDay(2, 2, 10);
					}
				}
				else if (lunarHolidayDay == 0 && month == 10) {
					// When Sept 30 is lunar 8.15, Oct 1 is the day after it and is marked through
					// adjacentHolidayDay.
					lunarConverter.setSolarDate(year, 9, 30);
					if (lunarConverter.getLunarMonth() == 8 && lunarConverter.getLunarDay() == 15) {
						adjacentHolidayDay = 1;
						calendar.set(Calendar.MONTH, 8);
						calendar.set(Calendar.DATE, 30);
						int dow = calendar.get(Calendar.DAY_OF_WEEK);
						if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY || dow == Calendar.MONDAY)
							findSubstituteDay(10, 2, 10);
					}
				}
				else if (lunarHolidayDay == 0 && month == 9) {
					// Oct 1 being lunar 8.15 makes Sept 30 its eve.
					lunarConverter.setSolarDate(year, 10, 1);
					if (lunarConverter.getLunarMonth() == 8 && lunarConverter.getLunarDay() == 15)
						adjacentHolidayDay = 30;
				}
				else if (lunarHolidayDay == 0 && month == 1) {
					// Feb 1 being lunar 1.1 makes Jan 31 its eve.
					lunarConverter.setSolarDate(year, 2, 1);
					if (lunarConverter.getLunarMonth() == 1 && lunarConverter.getLunarDay() == 1)
						adjacentHolidayDay = 31;
				}
			}
			if (lunarHolidayDay > 0) {
				calendar.set(Calendar.DATE, lunarHolidayDay);
				int dow = calendar.get(Calendar.DAY_OF_WEEK);
				// The search starts two days after the holiday, past its following day. Example:
				// holiday on Sunday the 10th covers 9 to 11, so the scan of 12 to 20 picks Tuesday
				// the 12th.
				if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY || dow == Calendar.MONDAY)
					findSubstituteDay(month, lunarHolidayDay + 2, lunarHolidayDay + 10);
				if (month == 10 && year > 2020) {
					calendar.set(Calendar.DATE, lunarHolidayDay);
					// These days put the three-day span (day - 1 to day + 1) over Oct 3 (days 2 to
					// 4) or Oct 9 (days 8 to 10), so one more weekday is granted.
					if (lunarHolidayDay == 3 || lunarHolidayDay == 9 || lunarHolidayDay == 2 || lunarHolidayDay == 4 || lunarHolidayDay == 8 || lunarHolidayDay == 10) {
						altHolidayA = findNonHolidayDay(month, lunarHolidayDay + 2, lunarHolidayDay + 10);
					}
				}
			}
			// Oct 3 and Oct 9 on weekends each get an alternate weekday, stored in whichever
			// marker slot the earlier results have left for it.
			if (month == 10 && year > 2020) {
				calendar.set(Calendar.MONTH, 9);
				calendar.set(Calendar.DATE, 3);
				int dow = calendar.get(Calendar.DAY_OF_WEEK);
				if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
					int v = findNonHolidayDay(month, 4, 10);
					if (substituteDay > 0)
						altHolidayA = v;
					else
						altHolidayB = v;
				}

				calendar.set(Calendar.DATE, 9);
				dow = calendar.get(Calendar.DAY_OF_WEEK);
				if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
					// Day 9 is on a weekend in this branch, so the scan effectively starts at Oct
					// 10.
					int v = findNonHolidayDay(month, 9, 15);
					if (substituteDay > 0 && altHolidayA == 0)
						altHolidayA = v;
					else if (altHolidayA > 0)
						altHolidayB = v;
					else
						altHolidayC = v;
				}
			}
		}

		// Seasonal days and solar terms are per year. They are rebuilt only when the flag bit is
		// set and recalculate was raised by a year change or setDate.
		if ((MainActivity.flags & 0x10000000) == 0 || !recalculate) {
			return;
		}

		recalculate = false;
		malbokDay = jungbokDay = chobokDay = null;
		try {
			loadSolarTerms(context, year);
		}
		catch (IOException ioe) {
		}
		// 입추 (term 14) as MMDD; years outside terms2 take Aug 8.
		int ipchu = solarTermDates.size() == 24 ? Integer.parseInt(solarTermDates.get(14)) : 808;
		// Only days from June 21 to Aug 31 whose day stem begins with 경 are collected, in date
		// order.
		List<String> gyeongDays = collectGyeongDays(year, calendar, lunarConverter);
		int i = 1;
		for (String s : gyeongDays) {
			// The third match becomes chobokDay and the fourth jungbokDay. The first later match
			// on or after 입추 becomes malbokDay, e.g. with 입추 on Aug 7 "085" is 805 and is
			// skipped, while "087" is 807 and is taken.
			if (i == 3)
				chobokDay = s;
			else if (i == 4)
				jungbokDay = s;
			// entries are "0" + month + unpadded day, so compare as MMDD
			else if (Integer.parseInt(s.substring(0, 2)) * 100 + Integer.parseInt(s.substring(2)) >= ipchu) {
				malbokDay = s;
				break;
			}
			// Counting stops once 말복 is found; after the fourth match each entry is only tested
			// against 입추.
			i++;
		}
	}

	/**
	 * Walks zero-based months 5 to 7 (June to August) from June 21, changing the year and month of
	 * the given Calendar. Keys are "0" plus month plus unpadded day, e.g. July 5 becomes "075" and
	 * July 15 "0715", the same form getView builds for dayKey.
	 */
	static List<String> collectGyeongDays(int year, Calendar calendar, LunarConverter lunarConverter) {
		calendar.set(Calendar.YEAR, year);

		String s;
		List<String> ret = new ArrayList<String>();
		for (int month = 5; month < 8; month++){
			calendar.set(Calendar.MONTH, month);
			int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			int day = month == 5 ? 21 : 1;
			for (; day <= daysInMonth; day++) {
				lunarConverter.setSolarDate(year, month + 1, day);
				if ((s = lunarConverter.getDayGanji()) != null && s.charAt(0) == '경') {
					ret.add("0" + (month + 1) + day);
				}
			}
		}
		return ret;
	}

	/**
	 * Fills the cell and adds a 1 dp border in borderColor. getView passes the text colour to outline
	 * the selected date.
	 */
	private GradientDrawable createCellBackground(int fillColor, int borderColor) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(fillColor);
		background.setStroke(ValvoToUtils.dpToPx(context, 1.0f), borderColor);
		return background;
	}

	/**
	 * Clears the list, then skips 24 lines for each year before the requested one and keeps the
	 * next 24. For 2023, 48 lines are skipped; a year before 2021 or past the data leaves the list
	 * empty.
	 */
	static void loadSolarTerms(Context context, int year) throws IOException {
		int line = 0;
		solarTermDates.clear();

		// try-with-resources closes the raw resource stream even when reading throws.
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(context.getResources().openRawResource(R.raw.terms2)))) {
			String s;
			// the resource holds 24 lines per year, starting with 2021
			int y = 2021;
			while ((s = reader.readLine()) != null) {
				if (y < year) {
					if (++line == 24) {
						line = 0;
						y++;
					}
					continue;
				}
				else if (y != year)
					break;

				solarTermDates.add(s);
				if (++line == 24)
					break;
			}
		}
	}

	/**
	 * Keeps the first day in the range that is not a Sunday and not Oct 3, Oct 9 or May 5; a
	 * Saturday is accepted. If none qualifies, substituteDay keeps its old value. The shared
	 * calendar's month is moved as it scans.
	 */
	public void findSubstituteDay(int month, int startDate, int endDate) {
		for (int date = startDate; date <= endDate; date++) {
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DATE, date);
			int dow = calendar.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SUNDAY && (month != 10 || date != 3) && (month != 10 || date != 9) && (month != 5 || date != 5)) {
				substituteDay = date;
				break;
			}
		}
	}

	/**
	 * Returns the first weekday in the range that is neither the current substituteDay nor May 5,
	 * or 0 when none qualifies, and 0 never matches a drawn day.
	 */
	public int findNonHolidayDay(int month, int start, int end) {
		for (int day = start; day <= end; day++) {
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			int dow = calendar.get(Calendar.DAY_OF_WEEK);
			if (dow != Calendar.SUNDAY && dow != Calendar.SATURDAY && day != substituteDay && (month != 5 || day != 5)) {
				return day;
			}
		}
		return 0;
	}

	@Override
	public int getCount() {
		// Six rows of seven: one header row and five week rows, so a month that needs a sixth week
		// shares cells (see getView).
		return 7 * 6;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * fullDate, as yyyyMMdd, marks the selected cell that gets the outlined background.
	 */
	void setDate(Date date) {
		fullDate = dateFormat.format(date);
		// The new date may lie in another year than the month shown, so per-year data is rebuilt.
		recalculate = true;
		yearMonth = fullDate.substring(0, 6);
		recompute();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell;
		String lunar, dayKey;
		if (convertView == null)
			cell = new TextView(context);
		else
			cell = (TextView) convertView;

		cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		cell.setTypeface(typeface);
		// Day 1 sits at position 7 + firstDayOffset; with offset 3, position 10 gives 10 - 3 - 6 =
		// 1.
		int day = position - firstDayOffset - 6;
		// Header positions and in-month days are drawn; cells before day 1 or after the last day
		// are blanked.
		if (position <= 6 || (position - 7 >= firstDayOffset && day <= daysInMonth)) {
			if (position < 7) {
				// Header position n shows weekLabels[n]; position 0 falls through to the final
				// else and gets index 0.
				cell.setBackgroundColor(headerColor);
				if (position == 1)
					cell.setText(weekLabels[1]);
				else if (position == 2)
					cell.setText(weekLabels[2]);
				else if (position == 3)
					cell.setText(weekLabels[3]);
				else if (position == 4)
					cell.setText(weekLabels[4]);
				else if (position == 5)
					cell.setText(weekLabels[5]);
				else if (position == 6)
					cell.setText(weekLabels[6]);
				else
					cell.setText(weekLabels[0]);
				cell.setTextColor(textColor);
				if (MainActivity.screenSize < 10 && !isKorean)
					cell.setTextScaleX(0.8f);
				cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
			}
			else {
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
				String s = String.valueOf(day);
				// dayKey is the two-digit month plus the unpadded day, e.g. May 5 is "055" and Aug
				// 15 "0815".
				dayKey = yearMonth.substring(4) + s;
				cell.setBackgroundColor(blankColor);
				lunar = getLunarDateText(yearMonth + s);
				String fixedHoliday = getFixedHolidayName(dayKey, lunar);
				// Column 0 is Sunday and column 6 Saturday; Sunday always gets the holiday colour,
				// and Saturday does too when that flag bit is set.
				int dow = position % 7;
				if (dow != 0 && ((MainActivity.flags & 0x4000000) == 0 || dow != 6)) {
					// The days either side of lunarHolidayDay belong to the three-day holiday. Any
					// non-zero marker on this day paints it in the holiday colour.
					if (lunarHolidayDay == day || fixedHoliday != null || (lunarHolidayDay > 1 && day == lunarHolidayDay - 1) || (lunarHolidayDay > 0 && day == lunarHolidayDay + 1) || substituteDay == day || altHolidayA == day || altHolidayB == day || altHolidayC == day || adjacentHolidayDay == day) {
						cell.setTextColor(-52480);
					}
					else if (dow == 6) {
						cell.setTextColor(-16750900);
					}
					else
						cell.setTextColor(textColor);
				}
				else
					cell.setTextColor(-52480);

				// A month starting on Saturday needs position 42 for day 30, past the 42-cell
				// grid, so day 30 shares the cell of day 23 as a fraction. The early return skips
				// captions, and either date being selected outlines the shared cell.
				if (firstDayOffset == 6 && daysInMonth >= 30 && day == 23) {
					cell.setText(makeFractionText("23", "30"));
					cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 3 / 4);
					if ((yearMonth + "23").equals(fullDate) || (yearMonth + "30").equals(fullDate)) {
						// The border takes the cell's current text colour, so it matches the
						// holiday or weekday colour chosen above.
						cell.setBackground(createCellBackground(blankColor, cell.getTextColors().getDefaultColor()));
					}

					return cell;
				}
				else if (firstDayOffset >= 5 && daysInMonth == 31 && day == 24) {
					cell.setText(makeFractionText("24", "31"));
					cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 3 / 4);
					if ((yearMonth + "24").equals(fullDate) || (yearMonth + "31").equals(fullDate)) {
						cell.setBackground(createCellBackground(blankColor, cell.getTextColors().getDefaultColor()));
					}

					return cell;
				}

				if (lunarHolidayDay == day) {
					int month = Integer.parseInt(yearMonth.substring(4));
					String observance = getObservanceName(dayKey);
					// A lunar holiday in August to October can only be 8.15 (추석); otherwise it is
					// 1.1 (설날). A fixed holiday or observance on the same day is joined after a
					// slash.
					if (month > 7 && month < 11) {
						if (fixedHoliday != null)
							cell.setText(ValvoToUtils.buildTitledText(s, "추석/" + fixedHoliday, noteColor, false));
						else if (observance != null)
							cell.setText(ValvoToUtils.buildTitledText(s, "추석/" + observance, noteColor, false));
						else
							cell.setText(ValvoToUtils.buildTitledText(s, "추석", noteColor, false));
					}
					else {
						if (observance != null)
							cell.setText(ValvoToUtils.buildTitledText(s, "설날/" + observance, noteColor, false));
						else
							cell.setText(ValvoToUtils.buildTitledText(s, "설날", noteColor, false));
					}
				}
				else if (fixedHoliday != null) {
					String observance = getObservanceName(dayKey);
					// A name that already contains a slash, such as the combined May 5 caption,
					// gets no observance added.
					if (observance != null && fixedHoliday.indexOf('/') < 0) {
						cell.setText(ValvoToUtils.buildTitledText(s, fixedHoliday + "/" +observance, noteColor, false));
					}
					else
						cell.setText(ValvoToUtils.buildTitledText(s, fixedHoliday, noteColor, false));
				}
				else if (substituteDay == day || altHolidayA == day || altHolidayB == day || altHolidayC == day) {
					String observance = getObservanceName(dayKey);
					if (observance != null)
						cell.setText(ValvoToUtils.buildTitledText(s, "대체/" + observance, noteColor, false));
					else
						cell.setText(ValvoToUtils.buildTitledText(s, "대체", noteColor, false));
				}
				else {
					String observance = getObservanceName(dayKey);
					if (observance != null)
						cell.setText(ValvoToUtils.buildTitledText(s, observance, noteColor, false));
					else if ((MainActivity.flags & 0x2000000) == 0 || lunar == null)
						cell.setText(s);
					else {
						cell.setText(ValvoToUtils.buildTitledText(s, lunar, noteColor, false));
					}
				}

				cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// The day is zero-padded here, unlike dayKey, because fullDate is a full yyyyMMdd
				// string.
				String cellDate = s.length() == 1 ? yearMonth + "0" + s : yearMonth + s;
				if (cellDate.equals(fullDate)) {
					cell.setBackground(createCellBackground(blankColor, cell.getTextColors().getDefaultColor()));
				}
			}
		}
		else {
			// A recycled convertView may still hold a day number or outline, so blank cells are
			// fully reset.
			cell.setText("");
			cell.setBackgroundColor(blankColor);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
		}

		return cell;
	}

	String getObservanceName(String dayKey) {
		// Checks run in order: special days, solar terms, the three 복 days, then May 1; the first
		// hit wins.
		if ((MainActivity.flags & 0x10000000) == 0 || !isKorean || year < 1951) {
			return null;
		}
		int termIndex = 0;
		for (String s : SPECIAL_DAYS) {
			if (dayKey.equals(s.substring(0, s.lastIndexOf('/'))))
				return s.substring(s.lastIndexOf('/') + 1);
		}

		if (solarTermDates.size() == 24) {
			// Pads a three-character key to MMDD, e.g. "055" becomes "0505", matching the lines
			// from the resource.
			String padded = dayKey.length() == 3 ? dayKey.substring(0, 2) + "0" + dayKey.substring(2) : dayKey;
			for (String s : solarTermDates) {
				if (padded.equals(s))
					return solarTerms[termIndex];

				termIndex++;
			}
		}

		if (dayKey.equals(chobokDay))
			return "초복";
		else if (dayKey.equals(jungbokDay))
			return "중복";
		else if (dayKey.equals(malbokDay))
			return "말복";
		else if (dayKey.equals("051"))
			return "노동절";
		else
			return null;
	}

	/**
	 * Christmas is named in both modes and the rest only in Korean mode. lunar is the "M.D" text
	 * from getLunarDateText, so a leap-month "+4.8" does not count as 석가탄.
	 */
	String getFixedHolidayName(String dayKey, String lunar) {
		if (year < 1951)
			return null;
		else if (dayKey.equals("1225"))
			return isKorean ? "성탄절" : "X-Mas";
		
		if (isKorean) {
			if (dayKey.equals("011"))
				return "신정";
			else if (dayKey.equals("031"))
				return "삼일절";
			else if (dayKey.equals("055"))
				if ("4.8".equals(lunar))
					return "어린이/석가탄";
				else
					return "어린이";
			else if (dayKey.equals("066"))
				return "현충일";
			else if (dayKey.equals("0815"))
				return "광복절";
			else if (dayKey.equals("103"))
				return "개천절";
			else if (dayKey.equals("109"))
				return "한글날";
			else if ("4.8".equals(lunar))
				return "석가탄";
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * December rolls over to January of the next year and raises recalculate; other months only
	 * change the two-digit month, e.g. "202309" becomes "202310".
	 */
	public String nextMonth() {
		int v = Integer.parseInt(yearMonth.substring(4, 6));
		if (v == 12) {
			v = Integer.parseInt(yearMonth.substring(0, 4)) + 1;
			yearMonth = v + "01";
			recalculate = true;
		}
		else if (v + 1 > 9)
			yearMonth = yearMonth.substring(0, 4) + (v + 1);
		else
			yearMonth = yearMonth.substring(0, 4) + "0" + (v + 1);
		recompute();
		notifyDataSetChanged();
		return yearMonth;
	}

	public String nextYear() {
		int v = Integer.parseInt(yearMonth.substring(0, 4)) + 1;
		yearMonth = v + yearMonth.substring(4, 6);
		recalculate = true;
		recompute();
		notifyDataSetChanged();
		return yearMonth;
	}

	public String prevMonth() {
		int v = Integer.parseInt(yearMonth.substring(4, 6));
		if (v == 1) {
			// year still holds the value from the last recompute, so January steps back to
			// December of the previous year.
			yearMonth = (year - 1) + "12";
			recalculate = true;
		}
		else if (v - 1 > 9)
			yearMonth = yearMonth.substring(0, 4) + (v - 1);
		else
			yearMonth = yearMonth.substring(0, 4) + "0" + (v - 1);
		recompute();
		notifyDataSetChanged();
		return yearMonth;
	}

	public String prevYear() {
		int v = Integer.parseInt(yearMonth.substring(0, 4)) - 1;
		yearMonth = v + yearMonth.substring(4, 6);
		recalculate = true;
		recompute();
		notifyDataSetChanged();
		return yearMonth;
	}

	public void setColors(int headerColor, int blankColor, int textColor) {
		this.headerColor = headerColor;
		this.blankColor = blankColor;
		this.textColor = textColor;
		// Caption colour for notes is derived from the text colour rather than passed in.
		this.noteColor = ValvoToUtils.adjustColor(textColor);
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	/**
	 * For "23" and "30" the text is "23/30", with positions 0 to 2 superscript and 3 to 5
	 * subscript; the slash stays plain.
	 */
	CharSequence makeFractionText(String numerator, String denominator) {
		int slashPosition = numerator.length();
		SpannableStringBuilder fraction = new SpannableStringBuilder(numerator + "/" + denominator);

		fraction.setSpan(new SuperscriptSpan(), 0, slashPosition, SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		fraction.setSpan(new SubscriptSpan(), slashPosition + 1, slashPosition + 1 + denominator.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
		return fraction;
	}

	/**
	 * get the Lunar date from the Solar date
	 * 
	 * @param solarDate
	 *            the Solar date as yyyyMMdd
	 * @return Lunar String date
	 */
	public String getLunarDateText(String solarDate) {
		// Returns "M.D", with a "+" prefix for a leap month, or null for years after 2050, which
		// getView treats as having no lunar caption.
		int year, month, day;

		year = Integer.parseInt(solarDate.substring(0, 4));
		if (year <= 2050) {
			month = Integer.parseInt(solarDate.substring(4, 6));
			day = Integer.parseInt(solarDate.substring(6));
			lunarConverter.setSolarDate(year, month, day);

			if (lunarConverter.isLeapMonth())
				return "+" + lunarConverter.getLunarMonth() + "." + lunarConverter.getLunarDay();

			return lunarConverter.getLunarMonth() + "." + lunarConverter.getLunarDay();
		}
		else
			return null;
	}
}
