/*
 * Provides locale lookups: a country code to a continent code, a country code to a two-digit-year
 * date pattern, and localized weekday abbreviations ordered from Sunday. Both lookup maps start
 * empty and are filled from static arrays on the first call that finds them empty, then reused by
 * later calls. Unknown or null country codes fall back to an empty continent string or to the
 * "dd/MM/yy" pattern. The weekday names are produced fresh on each call from the current time in
 * the locale's calendar.
 */
package my.valvoto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class LocaleUtils {
	/** 국가 코드와 대륙 코드의 쌍을 담고 있는 문자열 배열. */
	public static String[][] countryContinents = {
			{"AD", "EU"},
			{"AE", "AS"},
			{"AF", "AS"},
			{"AG", "NA"},
			{"AI", "NA"},
			{"AL", "EU"},
			{"AM", "AS"},
			{"AN", "NA"},
			{"AO", "AF"},
			{"AP", "AS"},
			{"AQ", "AN"},
			{"AR", "SA"},
			{"AS", "OC"},
			{"AT", "EU"},
			{"AU", "OC"},
			{"AW", "NA"},
			{"AX", "EU"},
			{"AZ", "AS"},
			{"BA", "EU"},
			{"BB", "NA"},
			{"BD", "AS"},
			{"BE", "EU"},
			{"BF", "AF"},
			{"BG", "EU"},
			{"BH", "AS"},
			{"BI", "AF"},
			{"BJ", "AF"},
			{"BL", "NA"},
			{"BM", "NA"},
			{"BN", "AS"},
			{"BO", "SA"},
			{"BR", "SA"},
			{"BS", "NA"},
			{"BT", "AS"},
			{"BV", "AN"},
			{"BW", "AF"},
			{"BY", "EU"},
			{"BZ", "NA"},
			{"CA", "NA"},
			{"CC", "AS"},
			{"CD", "AF"},
			{"CF", "AF"},
			{"CG", "AF"},
			{"CH", "EU"},
			{"CI", "AF"},
			{"CK", "OC"},
			{"CL", "SA"},
			{"CM", "AF"},
			{"CN", "AS"},
			{"CO", "SA"},
			{"CR", "NA"},
			{"CU", "NA"},
			{"CV", "AF"},
			{"CX", "AS"},
			{"CY", "AS"},
			{"CZ", "EU"},
			{"DE", "EU"},
			{"DJ", "AF"},
			{"DK", "EU"},
			{"DM", "NA"},
			{"DO", "NA"},
			{"DZ", "AF"},
			{"EC", "SA"},
			{"EE", "EU"},
			{"EG", "AF"},
			{"EH", "AF"},
			{"ER", "AF"},
			{"ES", "EU"},
			{"ET", "AF"},
			{"EU", "EU"},
			{"FI", "EU"},
			{"FJ", "OC"},
			{"FK", "SA"},
			{"FM", "OC"},
			{"FO", "EU"},
			{"FR", "EU"},
			{"FX", "EU"},
			{"GA", "AF"},
			{"GB", "EU"},
			{"GD", "NA"},
			{"GE", "AS"},
			{"GF", "SA"},
			{"GG", "EU"},
			{"GH", "AF"},
			{"GI", "EU"},
			{"GL", "NA"},
			{"GM", "AF"},
			{"GN", "AF"},
			{"GP", "NA"},
			{"GQ", "AF"},
			{"GR", "EU"},
			{"GS", "AN"},
			{"GT", "NA"},
			{"GU", "OC"},
			{"GW", "AF"},
			{"GY", "SA"},
			{"HK", "AS"},
			{"HM", "AN"},
			{"HN", "NA"},
			{"HR", "EU"},
			{"HT", "NA"},
			{"HU", "EU"},
			{"ID", "AS"},
			{"IE", "EU"},
			{"IL", "AS"},
			{"IM", "EU"},
			{"IN", "AS"},
			{"IO", "AS"},
			{"IQ", "AS"},
			{"IR", "AS"},
			{"IS", "EU"},
			{"IT", "EU"},
			{"JE", "EU"},
			{"JM", "NA"},
			{"JO", "AS"},
			{"JP", "AS"},
			{"KE", "AF"},
			{"KG", "AS"},
			{"KH", "AS"},
			{"KI", "OC"},
			{"KM", "AF"},
			{"KN", "NA"},
			{"KP", "AS"},
			{"KR", "AS"},
			{"KW", "AS"},
			{"KY", "NA"},
			{"KZ", "AS"},
			{"LA", "AS"},
			{"LB", "AS"},
			{"LC", "NA"},
			{"LI", "EU"},
			{"LK", "AS"},
			{"LR", "AF"},
			{"LS", "AF"},
			{"LT", "EU"},
			{"LU", "EU"},
			{"LV", "EU"},
			{"LY", "AF"},
			{"MA", "AF"},
			{"MC", "EU"},
			{"MD", "EU"},
			{"ME", "EU"},
			{"MF", "NA"},
			{"MG", "AF"},
			{"MH", "OC"},
			{"MK", "EU"},
			{"ML", "AF"},
			{"MM", "AS"},
			{"MN", "AS"},
			{"MO", "AS"},
			{"MP", "OC"},
			{"MQ", "NA"},
			{"MR", "AF"},
			{"MS", "NA"},
			{"MT", "EU"},
			{"MU", "AF"},
			{"MV", "AS"},
			{"MW", "AF"},
			{"MX", "NA"},
			{"MY", "AS"},
			{"MZ", "AF"},
			{"NA", "AF"},
			{"NC", "OC"},
			{"NE", "AF"},
			{"NF", "OC"},
			{"NG", "AF"},
			{"NI", "NA"},
			{"NL", "EU"},
			{"NO", "EU"},
			{"NP", "AS"},
			{"NR", "OC"},
			{"NU", "OC"},
			{"NZ", "OC"},
			{"OM", "AS"},
			{"PA", "NA"},
			{"PE", "SA"},
			{"PF", "OC"},
			{"PG", "OC"},
			{"PH", "AS"},
			{"PK", "AS"},
			{"PL", "EU"},
			{"PM", "NA"},
			{"PN", "OC"},
			{"PR", "NA"},
			{"PS", "AS"},
			{"PT", "EU"},
			{"PW", "OC"},
			{"PY", "SA"},
			{"QA", "AS"},
			{"RE", "AF"},
			{"RO", "EU"},
			{"RS", "EU"},
			{"RU", "EU"},
			{"RW", "AF"},
			{"SA", "AS"},
			{"SB", "OC"},
			{"SC", "AF"},
			{"SD", "AF"},
			{"SE", "EU"},
			{"SG", "AS"},
			{"SH", "AF"},
			{"SI", "EU"},
			{"SJ", "EU"},
			{"SK", "EU"},
			{"SL", "AF"},
			{"SM", "EU"},
			{"SN", "AF"},
			{"SO", "AF"},
			{"SR", "SA"},
			{"ST", "AF"},
			{"SV", "NA"},
			{"SY", "AS"},
			{"SZ", "AF"},
			{"TC", "NA"},
			{"TD", "AF"},
			{"TF", "AN"},
			{"TG", "AF"},
			{"TH", "AS"},
			{"TJ", "AS"},
			{"TK", "OC"},
			{"TL", "AS"},
			{"TM", "AS"},
			{"TN", "AF"},
			{"TO", "OC"},
			{"TR", "EU"},
			{"TT", "NA"},
			{"TV", "OC"},
			{"TW", "AS"},
			{"TZ", "AF"},
			{"UA", "EU"},
			{"UG", "AF"},
			{"UM", "OC"},
			{"US", "NA"},
			{"UY", "SA"},
			{"UZ", "AS"},
			{"VA", "EU"},
			{"VC", "NA"},
			{"VE", "SA"},
			{"VG", "NA"},
			{"VI", "NA"},
			{"VN", "AS"},
			{"VU", "OC"},
			{"WF", "OC"},
			{"WS", "OC"},
			{"YE", "AS"},
			{"YT", "AF"},
			{"ZA", "AF"},
			{"ZM", "AF"},
			{"ZW", "AF"}
	};
	
	/** 국가 코드를 키로 갖는, 대륙 코드 맵. */
	static HashMap<String, String> continentByCountry = new HashMap<String, String>();
	
	/**
	 * 국가 코드에 대응하는 대륙 코드를 반환한다.
	 * @param country 국가 코드. ISO 3166
	 * @return 대륙 코드. 없으면 빈 문자열
	 */
	public static String getContinent(String country) {
		// The map is loaded from the pair table on the first call. Because the table is non-empty,
		// later calls skip the loop and only do the lookup.
		if (continentByCountry.isEmpty()) {
			for (String[] pair : countryContinents)
				continentByCountry.put(pair[0], pair[1]);
		}
		// Lookup is exact and case-sensitive: "KR" gives "AS", while "kr", "XX" or null find
		// nothing and return an empty string.
		String continent = continentByCountry.get(country);
		if (continent == null)
			return "";
		else
			return continent;
	}
	
	/* YMD(yy/MM/dd)를 사용하는 국가. 그 밖의 국가는 DMY(dd/MM/yy)를 사용한다. */
	static String[] ymdCountries = new String[] {"KR", "KP", "JP", "CN", "TW", "HK", "HU", "MN", "LT", "BT", "SE"};
	/* MDY를 사용하는 국가 */
	static String[] mdyCountries = new String[] {"US", "ZA", "KE", "CA", "GH"};
	/**
	 * Filled lazily by getDatePattern. YMD codes are put first and MDY codes second, so a code
	 * listed in both arrays would end up with the MDY pattern.
	 */
	static HashMap<String, String> dateFormatByCountry = new HashMap<String, String>();

	static String getDatePattern(String country) {
		if (dateFormatByCountry.isEmpty()) {
			for (String name : ymdCountries)
				dateFormatByCountry.put(name, "yy/MM/dd");
			for (String name : mdyCountries)
				dateFormatByCountry.put(name, "MM/dd/yy");
		}
		// "JP" gives "yy/MM/dd" and "US" gives "MM/dd/yy". "FR", any unlisted code or null gets
		// the "dd/MM/yy" default below.
		String format = dateFormatByCountry.get(country);
		if (format != null)
			return format;
		return "dd/MM/yy";
	}


	// 일요일부터 시작하는 요일 약칭 배열을 반환한다
	static String[] getWeekdayNames(Locale locale) {
		// The "EE" pattern formats a date as the locale's abbreviated day name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE", locale);
		long now = System.currentTimeMillis();
		// The calendar uses the given locale and the default time zone, and both affect which
		// weekday the current instant falls on.
		Calendar cal = Calendar.getInstance(locale);

		String[] weekdayNames = new String[7];
		// Seven consecutive days starting today fall on seven different weekdays, so every slot of
		// the array is filled exactly once, whatever day today is.
		for (int i = 0; i < 7; i++) {
			// Steps by calendar day, so a 23-hour daylight-saving day skips no weekday.
			cal.setTimeInMillis(now);
			cal.add(Calendar.DATE, i);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one puts Sunday at
			// index 0. If today is Wednesday (4), i=0 fills slot 3 and i=4 lands on Sunday,
			// filling slot 0.
			weekdayNames[cal.get(Calendar.DAY_OF_WEEK) - 1] = dateFormat.format(cal.getTime());
		}
		// A new array is returned on every call; nothing is cached.
		return weekdayNames;
	}

}
