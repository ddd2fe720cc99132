// Stand-in for an unserved lunar calendar library (lunar.calendar.convert.LunarConverter), used
// because that library is not served. Only the members CalendarAdapter calls; the work is handed
// on to ICU4J's DangiCalendar, the Korean lunisolar calendar.
package lunar.calendar.convert;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

public class LunarConverter {
	static final String STEMS = "갑을병정무기경신임계";
	static final String BRANCHES = "자축인묘진사오미신유술해";
	// Both calendars count whole days in GMT, so one instant names the same day in each.
	final GregorianCalendar solar = new GregorianCalendar(TimeZone.GMT_ZONE);
	// "calendar=dangi" gives a DangiCalendar without naming that class, which ICU marks internal.
	final Calendar lunar = Calendar.getInstance(TimeZone.GMT_ZONE, new ULocale("ko_KR@calendar=dangi"));

	public static LunarConverter getInstance() {
		return new LunarConverter();
	}

	/** month is 1-based */
	public void setSolarDate(int year, int month, int day) {
		solar.clear();
		solar.set(year, month - 1, day);
		lunar.setTimeInMillis(solar.getTimeInMillis());
	}

	/**
	 * Finds lunar month.day (1-based) of the given year. The lunar date always falls within a
	 * few months after the solar date of the same numbers, so the search starts there.
	 */
	public void setLunarDate(int year, int month, int day, boolean leap) {
		setSolarDate(year, month, day);
		for (int i = 0; i < 400; i++) {
			if (lunar.get(Calendar.MONTH) == month - 1 && lunar.get(Calendar.DAY_OF_MONTH) == day && (lunar.get(Calendar.IS_LEAP_MONTH) == 1) == leap)
				break;
			lunar.add(Calendar.DATE, 1);
		}
		solar.setTimeInMillis(lunar.getTimeInMillis());
	}

	public int getSolarMonth() {
		return solar.get(Calendar.MONTH) + 1;
	}

	public int getSolarDay() {
		return solar.get(Calendar.DAY_OF_MONTH);
	}

	public int getLunarMonth() {
		return lunar.get(Calendar.MONTH) + 1;
	}

	public int getLunarDay() {
		return lunar.get(Calendar.DAY_OF_MONTH);
	}

	public boolean isLeapMonth() {
		return lunar.get(Calendar.IS_LEAP_MONTH) == 1;
	}

	/** The day's sexagenary name in Hangul, e.g. 2000-01-01 (Julian day 2451545) is 무오. */
	public String getDayGanji() {
		int jd = solar.get(Calendar.JULIAN_DAY);
		return "" + STEMS.charAt((jd + 9) % 10) + BRANCHES.charAt((jd + 1) % 12);
	}
}
