/*
 * Starts MainActivity with the calendar bit in the "alive" preference under a Korean locale and
 * checks its month grid. The checks cover the title and weekday header, today's outline, holiday,
 * lunar and seasonal lines with their colours, and navigation up to the 2051 notice. They also
 * cover the date change at midnight, the settings that flip the flag bits, and the theme colours.
 * Cells are found by position: a header row of seven, then the days from the month's first
 * weekday. Single days are rendered through a fresh CalendarAdapter without the activity.
 * MainActivity's locale statics are set before each test and restored after it.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import standin.StandInServers;

/** The month calendar below the clock (flags 0x1000000) and its settings screen. */
@Config(qualifiers = "ko-rKR")
public class CalendarTest extends AppTestBase {
	/**
	 * Bits of the flags kept under "alive" and in MainActivity.flags; startCalendar always adds
	 * CALENDAR to them.
	 */
	static final int CALENDAR = 0x1000000, NO_SYNC = 2, LUNAR = 0x2000000, SATURDAY_RED = 0x4000000, ANNIVERSARY = 0x10000000;
	/**
	 * Text colours compared exactly: Sundays and holidays are RED, and Saturdays are BLUE unless
	 * SATURDAY_RED is set.
	 */
	static final int RED = 0xFFFF3300, BLUE = 0xFF0066CC;

	@Before
	public void localeStatics() {
		// MainActivity reads the locale when its class loads, which may have been under another test's locale.
		MainActivity.locale = Locale.getDefault();
		// Derived from the country of the locale that this class's qualifiers set.
		MainActivity.isKoreaLocale = NtpTimeClient.KOREA_COUNTRY.equals(MainActivity.locale.getCountry());
	}

	@After
	public void defaultLocaleStatics() {
		// what the class computes under Robolectric's default en-US configuration, for the test classes that follow
		MainActivity.locale = Locale.US;
		MainActivity.isKoreaLocale = false;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
	}

	MainActivity startCalendar(int flags, int theme) {
		// The flags and theme the activity starts with are stored before startMain reads them.
		prefs().edit().putInt("alive", CALENDAR | flags).putInt("theme", theme).commit();
		MainActivity a = startMain();
		// answers the must-update notice with "cancel"
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the grid is drawn before the checks.
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Grid position of a day: one header row, then the days from the month's first weekday; 30 and 31 share 23's and 24's cells. */
	static int position(String yearMonth, int day) {
		// Worked example: August 2026 starts on a Saturday (DAY_OF_WEEK 7), so day 1 sits at 7 + 6
		// = 13 and day 30 at 42. That is past 41, so day 30 moves up a row to 35, the cell of 23.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(yearMonth.substring(0, 4)), Integer.parseInt(yearMonth.substring(4)) - 1, 1);
		int position = 7 + c.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
		// The grid has 42 cells, so a sixth row of days folds back onto the fifth.
		return position > 41 ? position - 7 : position;
	}

	static TextView cellAt(MainActivity a, int position) {
		GridView grid = a.findViewById(R.id.grid);
		// GridView children cover only the visible rows, so the first visible position is
		// subtracted.
		return (TextView) grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	static TextView cell(MainActivity a, int day) {
		return cellAt(a, position(a.calendarAdapter.yearMonth, day));
	}

	static String title(MainActivity a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	/** Moves the panel to a month with its year and month buttons. */
	static void goTo(MainActivity a, int year, int month) {
		// Years are matched first with the year buttons, then months with the month buttons, one
		// click per step.
		while (Integer.parseInt(a.calendarAdapter.yearMonth.substring(0, 4)) != year)
			a.findViewById(Integer.parseInt(a.calendarAdapter.yearMonth.substring(0, 4)) < year ? R.id.nextY : R.id.prevY).performClick();
		while (Integer.parseInt(a.calendarAdapter.yearMonth.substring(4)) != month)
			a.findViewById(Integer.parseInt(a.calendarAdapter.yearMonth.substring(4)) < month ? R.id.nextM : R.id.prevM).performClick();
		idle();
	}

	static void assertCell(TextView cell, String text, boolean red) {
		assertEquals(text, cell.getText().toString());
		// The expected text is the message, so a failure names the day.
		assertEquals(text, red, cell.getCurrentTextColor() == RED);
	}

	/** A cell of the month of yyyyMMdd as a Korean CalendarAdapter draws it. */
	static TextView day(String yyyyMMdd) throws Exception {
		// The true argument gives Korean rendering. The lines after the day number follow
		// MainActivity.flags, which tests set before calling.
		CalendarAdapter adapter = new CalendarAdapter(RuntimeEnvironment.getApplication(), true);
		adapter.setDate(new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd));
		return (TextView) adapter.getView(position(yyyyMMdd.substring(0, 6), Integer.parseInt(yyyyMMdd.substring(6))), null, null);
	}

	static void clickPreference(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		// Clicking a preference's row runs its own handling, which toggles and stores a switch or
		// starts the next screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == activity.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
	}

	@Test
	public void gridShowsThisMonthWithWeekdaysAndTodayOutlined() {
		MainActivity a = startCalendar(NO_SYNC, -201);
		Date now = new Date();
		// Korean titles put the year first, then the month.
		assertEquals(new SimpleDateFormat("yyyy년 M월").format(now), title(a));
		String[] weekdays = { "일", "월", "화", "수", "목", "금", "토" };
		for (int i = 0; i < 7; i++)
			assertEquals(weekdays[i], cellAt(a, i).getText().toString());
		int first = position(a.calendarAdapter.yearMonth, 1);
		// The first day may carry a second line with a name.
		assertTrue(cellAt(a, first).getText().toString().matches("1(\n.*)?"));
		if (first > 7)
			assertEquals("", cellAt(a, first - 1).getText().toString());
		int today = Integer.parseInt(new SimpleDateFormat("d").format(now));
		// Only today's cell has the GradientDrawable outline; day 1 or day 2 is picked as a day
		// that isn't today.
		assertTrue(cell(a, today).getBackground() instanceof GradientDrawable);
		assertFalse(cell(a, today == 1 ? 2 : 1).getBackground() instanceof GradientDrawable);

		// August 2026 begins on a Saturday and has 31 days, so 30 and 31 share a cell with 23 and 24
		goTo(a, 2026, 8);
		assertEquals("2026년 8월", title(a));
		assertEquals("23/30", cell(a, 23).getText().toString());
		assertEquals("24/31", cell(a, 24).getText().toString());
		assertCell(cell(a, 2), "2", true);
		// Saturday the 8th stays BLUE because SATURDAY_RED is off.
		assertEquals(BLUE, cell(a, 8).getCurrentTextColor());
		assertCell(cell(a, 4), "4", false);
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void otherLocalesOrderTheTitleTheirWayWithoutKoreanHolidays() {
		MainActivity a = startCalendar(NO_SYNC | LUNAR | ANNIVERSARY, -201);
		Date now = new Date();
		assertEquals(new SimpleDateFormat("MMMM, yyyy").format(now), title(a));
		assertEquals("Sun", cellAt(a, 0).getText().toString());
		goTo(a, 2026, 12);
		// Without Korean holidays, Christmas shows X-Mas and is red; other days show their lunar
		// date because LUNAR is set.
		assertCell(cell(a, 25), "25\nX-Mas", true);
		assertCell(cell(a, 7), "7\n10.29", false);
		assertCell(cell(a, 22), "22\n11.14", false);
		// the anniversary switch is for Korean only
		ActivityController<PrefCalendarActivity> settings = Robolectric.buildActivity(PrefCalendarActivity.class).setup();
		assertNull(settings.get().findPreference("valvoto_cal_anniversary"));
		settings.pause().stop().destroy();

		// The locale is read when the class loads, so the activity is destroyed, the qualifiers
		// changed and localeStatics rerun before starting again.
		main.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("sv-rSE");
		localeStatics();
		a = startCalendar(NO_SYNC, -201);
		// Swedish puts the year first.
		assertEquals(new SimpleDateFormat("yyyy, MMMM").format(now), title(a));
	}

	@Test
	public void koreanHolidaysShowOnTheGrid() {
		MainActivity a = startCalendar(NO_SYNC, -201);
		// Chuseok 2025 is Oct 5-7 from a Sunday, so Oct 8 makes up for it
		goTo(a, 2025, 10);
		assertCell(cell(a, 3), "3\n개천절", true);
		assertCell(cell(a, 5), "5", true);
		assertCell(cell(a, 6), "6\n추석", true);
		assertCell(cell(a, 7), "7", true);
		assertCell(cell(a, 8), "8\n대체", true);
		assertCell(cell(a, 9), "9\n한글날", true);
		assertCell(cell(a, 10), "10", false);
		// Seollal 2026 is Feb 16-18, Monday to Wednesday: no substitute
		goTo(a, 2026, 2);
		assertCell(cell(a, 16), "16", true);
		assertCell(cell(a, 17), "17\n설날", true);
		assertCell(cell(a, 18), "18", true);
		assertCell(cell(a, 19), "19", false);
	}

	@Test
	public void fixedLunarAndSubstituteHolidays() throws Exception {
		// With flags 0 the holiday names still show, so they don't depend on LUNAR or ANNIVERSARY.
		MainActivity.flags = 0;
		String[] holidays = { "20260101 신정", "20260301 삼일절", "20260505 어린이", "20240515 석가탄", "20260606 현충일",
			"20260815 광복절", "20261003 개천절", "20261009 한글날", "20261225 성탄절", "20250505 어린이/석가탄", "20281003 추석/개천절",
			// Seollal on a Sunday, on a Saturday, Chuseok on a Saturday
			"20230124 대체", "20240212 대체", "20220912 대체",
			// Children's Day on a Sunday, with Buddha's birthday, both on a weekend in one month
			"20240506 대체", "20250506 대체", "20290507 대체", "20290521 대체",
			// Buddha's birthday on a Sunday, Liberation Day on a Saturday, Christmas on a Saturday
			"20260525 대체", "20260817 대체", "20271227 대체",
			// Oct 3 on a Saturday, Oct 9 on a Sunday, Chuseok over Oct 3, and all of them in 2039
			"20261005 대체", "20221010 대체", "20281005 대체", "20391004 대체", "20391005 대체", "20391010 대체",
			// Seollal on Monday Jan 31 2033: Feb 1 is its last day, and Feb 2 makes up for Sunday Jan 30
			"20330202 대체" };
		for (String holiday : holidays) {
			String[] dayName = holiday.split(" ");
			// Each entry is a date and a name: "20260101 신정" expects "1\n신정" in red.
			assertCell(day(dayName[0]), Integer.parseInt(dayName[0].substring(6)) + "\n" + dayName[1], true);
		}
		// the Seollal or Chuseok days that fall in the neighbouring month
		for (String date : new String[] { "20330201", "20410131", "20200930", "20501001" })
			assertCell(day(date), String.valueOf(Integer.parseInt(date.substring(6))), true);
		// Neither red nor named.
		for (String date : new String[] { "20260219", "20260928", "19500301" })
			assertCell(day(date), String.valueOf(Integer.parseInt(date.substring(6))), false);
	}

	@Test
	public void lunarDatesSolarTermsAndDogDaysShowOnTheGrid() throws Exception {
		MainActivity a = startCalendar(NO_SYNC | LUNAR | ANNIVERSARY, -201);
		goTo(a, 2026, 12);
		assertCell(cell(a, 7), "7\n대설", false);
		assertCell(cell(a, 9), "9\n11.1", false);
		assertCell(cell(a, 22), "22\n동지", false);
		goTo(a, 2026, 7);
		assertCell(cell(a, 15), "15\n초복", false);
		assertCell(cell(a, 25), "25\n중복", false);
		goTo(a, 2026, 8);
		assertCell(cell(a, 14), "14\n말복", false);
		assertCell(cell(a, 8), "8\n6.26", false);
		// back at the clock, this month shows this year's names again (2020 has no solar terms)
		goTo(a, 2020, 1);
		// Resuming brings the grid back from 2020 to this month.
		main.pause().resume();
		Date now = new Date();
		assertTrue(waitFor(() -> title(a).equals(new SimpleDateFormat("yyyy년 M월").format(now)), 5000));
		String yearMonth = new SimpleDateFormat("yyyyMM").format(now);
		// Days 1 to 28 exist in every month and never share a cell, so they can be matched one by
		// one against day(), which renders with the same MainActivity.flags.
		for (int d = 1; d <= 28; d++)
			assertEquals(day(yearMonth + (d < 10 ? "0" : "") + d).getText().toString(), cell(a, d).getText().toString());
	}

	@Test
	public void seasonalNamesAndLunarDateRules() throws Exception {
		MainActivity.flags = LUNAR;
		// With LUNAR alone the second line is the lunar month and day.
		assertCell(day("20261207"), "7\n10.29", false);
		assertCell(day("20250801"), "1\n+6.8", false);
		// Past 2050 no lunar date is drawn, as on the grid after the notice.
		assertCell(day("20510116"), "16", false);
		MainActivity.flags = ANNIVERSARY;
		// ANNIVERSARY alone adds these named days without lunar dates.
		assertCell(day("20280214"), "14\n발렌타인", false);
		assertCell(day("20280314"), "14\n화이트", false);
		assertCell(day("20280501"), "1\n노동절", false);
		// 2033: the third and fourth 경 days from 하지, and 말복 on 입추 (Aug 7), not ten days later
		assertCell(day("20330718"), "18\n초복", false);
		assertCell(day("20330728"), "28\n중복", false);
		assertCell(day("20330817"), "17", false);
		// terms2 starts in 2021, so 2020 has no solar terms
		assertCell(day("20201221"), "21", false);
	}

	@Test
	public void navigationCrossesYearsAndWarnsOnceAt2051() {
		MainActivity a = startCalendar(NO_SYNC | LUNAR, -201);
		goTo(a, 2050, 12);
		// The dialog count shows that the notice comes on every entry into 2051 from 2050, by
		// month or by year, but not on moves within 2051.
		int dialogs = ShadowDialog.getShownDialogs().size();
		a.findViewById(R.id.nextM).performClick();
		idle();
		assertEquals("2051년 1월", title(a));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.miniwatch_lunar_limit), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the notice, 2051 shows plain day numbers even with LUNAR.
		assertCell(cell(a, 16), "16", false);
		a.findViewById(R.id.nextM).performClick();
		assertEquals("2051년 2월", title(a));
		a.findViewById(R.id.prevY).performClick();
		assertEquals("2050년 2월", title(a));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		a.findViewById(R.id.nextY).performClick();
		assertEquals("2051년 2월", title(a));
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
		a.findViewById(R.id.prevM).performClick();
		a.findViewById(R.id.prevM).performClick();
		idle();
		assertEquals("2050년 12월", title(a));
		// Back in 2050, the lunar dates return.
		assertCell(cell(a, 15), "15\n11.2", false);
	}

	@Test
	public void gridFollowsTheDateAtMidnight() {
		Calendar midnight = Calendar.getInstance();
		// HOUR_OF_DAY 24 rolls the calendar over to the start of tomorrow.
		midnight.set(Calendar.HOUR_OF_DAY, 24);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// the time server is 8 s short of midnight
		StandInServers.setNtpOffsetMillis(midnight.getTimeInMillis() - System.currentTimeMillis() - 8000);
		MainActivity a = startCalendar(0, -201);
		int tomorrow = midnight.get(Calendar.DATE);
		// Once skewMillis is set, the app keeps server time, and tomorrow's cell is not yet
		// outlined.
		assertTrue(waitFor(() -> MainActivity.skewMillis != null, 6000));
		assertFalse(cell(a, tomorrow).getBackground() instanceof GradientDrawable);
		// Within 12 s the synced clock passes midnight and the outline moves; if midnight starts a
		// new month, the title follows.
		assertTrue(waitFor(() -> cell(a, tomorrow).getBackground() instanceof GradientDrawable, 12000));
		assertEquals(new SimpleDateFormat("yyyy년 M월").format(midnight.getTime()), title(a));
	}

	@Test
	public void calendarSettingsSetFlagsAndTheGridFollows() {
		MainActivity a = startCalendar(NO_SYNC, -201);
		// The first day without a second line and the first Saturday, still BLUE, are found so the
		// effect of the settings can be seen on them.
		int plain = 1, saturday = 1;
		while (cell(a, plain).getText().toString().contains("\n"))
			plain++;
		while (cell(a, saturday).getCurrentTextColor() != BLUE)
			saturday++;

		a.findViewById(R.id.settingBtn).performClick();
		// Each settings screen is built from the intent that the one before it started.
		PreferenceActivity pref = Robolectric.buildActivity(PrefActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		clickPreference(pref, "valvoto_calendar_setup");
		ActivityController<PrefCalendarActivity> settings = Robolectric.buildActivity(PrefCalendarActivity.class, shadowOf(pref).getNextStartedActivity()).setup();
		for (String key : new String[] { "valvoto_cal_lunar", "valvoto_cal_staturered", "valvoto_cal_anniversary" })
			clickPreference(settings.get(), key);
		// Each click toggles one bit of MainActivity.flags, which is written back under "alive".
		assertEquals(LUNAR | SATURDAY_RED | ANNIVERSARY, MainActivity.flags & (LUNAR | SATURDAY_RED | ANNIVERSARY));
		assertEquals(MainActivity.flags, prefs().getInt("alive", 0));
		// A second click clears the bit again.
		clickPreference(settings.get(), "valvoto_cal_anniversary");
		assertEquals(0, prefs().getInt("alive", 0) & ANNIVERSARY);
		settings.pause().stop().destroy();

		// On resume the grid applies the new flags: the plain day gains a lunar line and the
		// Saturday turns RED.
		main.pause().resume();
		int day = plain;
		assertTrue(waitFor(() -> cell(a, day).getText().toString().contains("\n"), 5000));
		assertEquals(RED, cell(a, saturday).getCurrentTextColor());
	}

	@Test
	public void calendarColoursAndArrowsFollowTheTheme() {
		MainActivity a = startCalendar(NO_SYNC, 1);
		assertThemeColours(a, 0xff303030, Color.BLACK, 0xffbababa);
		// the settings store another theme, which applies when the clock comes back
		MainActivity.theme = 0;
		// The activity is stopped and restarted to come back to the clock with the stored theme.
		main.pause().stop().restart().resume();
		idle();
		assertThemeColours(a, 0xffd0d0d0, Color.WHITE, 0xff606060);
	}

	static void assertThemeColours(MainActivity a, int header, int background, int text) {
		// Position 3 lies in the weekday header row.
		assertEquals(header, ((ColorDrawable) cellAt(a, 3).getBackground()).getColor());
		int day = 1;
		// Skips red, blue and today's outlined cells, whose colours differ from a plain day's.
		while (cell(a, day).getCurrentTextColor() == RED || cell(a, day).getCurrentTextColor() == BLUE || cell(a, day).getBackground() instanceof GradientDrawable)
			day++;
		assertEquals(text, cell(a, day).getCurrentTextColor());
		assertEquals(background, ((ColorDrawable) cell(a, day).getBackground()).getColor());
		assertEquals(text, ((TextView) a.findViewById(R.id.title)).getCurrentTextColor());
		// Each arrow's top compound drawable is tinted with the text colour in SRC_IN mode.
		for (int id : new int[] { R.id.prevY, R.id.prevM, R.id.nextM, R.id.nextY })
			assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN), ((Button) a.findViewById(id)).getCompoundDrawables()[1].getColorFilter());
	}
}
