/*
 * Robolectric tests of the fine-dust panel and the FineDust statics behind it. They cover how a
 * position is resolved, how PM10 and PM2.5 readings become grade text, icons and a background
 * colour, and how failures, retries, moves and setup choices change the panel. FineDust and
 * MainActivity keep their state in statics, so every test starts from resetDustStatics and ends
 * with restore; otherwise one test's state would carry into the next. Expected texts are rebuilt
 * from the data host's own record or feed, so they hold for whatever values it serves.
 */
package my.valvoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import standin.StandInServers;

public class FineDustTest extends AppTestBase {
	/**
	 * GRADES, CATS and HAN are indexed by the result of step(): 0 is the best of eight grades and
	 * 7 the worst. CATS and HAN are the two icon sets the panel can show for the same step.
	 */
	static final int[] GRADES = {R.string.best, R.string.verygood, R.string.good, R.string.normal, R.string.alittlebad, R.string.bad, R.string.worse, R.string.worst};
	static final int[] CATS = {R.drawable.cat0, R.drawable.cat1, R.drawable.cat2, R.drawable.cat3, R.drawable.cat4, R.drawable.cat5, R.drawable.cat6, R.drawable.cat7};
	static final int[] HAN = {R.drawable.han0, R.drawable.han1, R.drawable.han2, R.drawable.han3, R.drawable.han4, R.drawable.han5, R.drawable.han6, R.drawable.han7};
	/**
	 * Each array holds the lower bounds of the steps, so a value equal to a bound already counts
	 * as the next step. K10 and K25 give eight Korean steps; OTHER gives six, which the city-feed
	 * test shifts by two into GRADES.
	 */
	static final int[] K10 = {16, 31, 41, 51, 76, 101, 151}, K25 = {9, 16, 21, 26, 38, 51, 76}, OTHER = {51, 101, 151, 201, 301};
	/**
	 * A saved position in the latlon preference form: latitude, longitude and address, separated
	 * by tabs.
	 */
	static final String CITY_HALL = "37.5663\t126.9779\t서울특별시 중구 세종대로 110";

	/** What a fresh process has; the locale statics follow the test's qualifiers. */
	@Before
	public void resetDust() {
		resetDustStatics();
	}

	/**
	 * Both hooks use this, and restore calls it too. Levels of -1 mean no reading yet, and the
	 * locale flags are derived again from the qualifiers the test runs under.
	 */
	static void resetDustStatics() {
		StandInServers.clearFailing();
		MainActivity.locale = Locale.getDefault();
		MainActivity.isKoreaLocale = "KR".equals(MainActivity.locale.getCountry());
		FineDust.stations.clear();
		FineDust.cachedResult = null;
		FineDust.currentStation = null;
		FineDust.timeKey = null;
		FineDust.servers = null;
		FineDust.retryCount = 0;
		FineDust.pm10Level = FineDust.pm25Level = -1;
		FineDust.lastLocation = null;
		FineDust.locating = FineDust.locationChanged = FineDust.hasPermission = false;
		FineDust.lastFetchTime = 0;
		ValvoToUtils.lastError = "";
		PrefEtcActivity.grantedAction = PrefEtcActivity.deniedAction = null;
	}

	@After
	public void restore() {
		restore(this);
	}

	/** The panel closed, services back and statics as the default configuration has them. */
	static void restore(AppTestBase test) {
		// The activity is closed first, so anything it writes while closing is wiped by the reset
		// that follows.
		test.closeMain();
		test.main = null;
		resetDustStatics();
		// The reset has just derived the locale from this test's qualifiers, which would leave a
		// Korean test's locale in place, so US is set explicitly afterwards.
		MainActivity.locale = Locale.US;
		MainActivity.isKoreaLocale = false;
	}

	/** The dust panel (orientFlags 0x100 | extra) with latLon saved, behind the must-update notice. */
	static MainActivity startDust(AppTestBase test, int extraFlags, String latLon) {
		// commit rather than apply, so the preferences are written before the activity starts and
		// reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit()
				.putInt("orient", 0x104 | extraFlags).putString("latlon", latLon).commit();
		MainActivity a = test.startMain();
		// The notice must show on every start here. If it is absent, shown returns null and the
		// click fails with a NullPointerException rather than an assertion.
		click(shown(a.getString(R.string.mustupdate)), AlertDialog.BUTTON_POSITIVE);
		return a;
	}

	/** The dialog with this message that is showing, or null. */
	static AlertDialog shown(String message) {
		// Only dialogs still showing count, because the shown-dialog list also holds dismissed
		// ones. String.valueOf turns the CharSequence message into a String, and a null message
		// into "null" instead of throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs whatever the button posted, such as the next dialog or a
		// lookup, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		// Compares by the resource id the drawable was created from, so assertions can name
		// R.drawable entries directly.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts how many bounds v reaches, and that count is its step. step(35, K10) passes 16 and
	 * 31, stops at 41 and returns 2; any value at or above the last bound returns limits.length,
	 * which is 7 for K10.
	 */
	static int step(int v, int[] limits) {
		int i = 0;
		while (i < limits.length && v >= limits[i]) i++;
		return i;
	}

	static String reading(Context c, int grade, int v) {
		return c.getString(GRADES[grade]) + "\n" + v + " ㎍/㎥";
	}

	/**
	 * Fills the measure template with the hour before and the record's hour, showing hour 0 as 23
	 * to 24. For hour 14 the text reads 13 and 14.
	 */
	static String measure(Context c, String station, int hour) {
		return c.getString(R.string.measure).replace("{0}", station).replace("{1}", String.valueOf(hour == 0 ? 23 : hour - 1))
				.replace("{2}", String.valueOf(hour == 0 ? 24 : hour));
	}

	/** The data host's record for the shown station and hour: hour, name, PM10, PM2.5, SO2, CO, O3, NO2. */
	static String[] record(Context c) {
		FineDust.Station s = FineDust.currentStation;
		// The file name is built from the current station's coordinates and fetched under timeKey.
		// Both are only set once the panel has picked a station, so call this after
		// shown(MainActivity).
		return ValvoToUtils.fetchFromServer(c, FineDust.timeKey, "x" + s.latitude + "y" + s.longitude + ".dat", new int[1]).trim().split("\t");
	}

	/**
	 * The source prints as null for a saved address or a device fix and as ip for an IP lookup, as
	 * the resolution test shows.
	 */
	static String where(FineDust.Station s) {
		return s.latitude + "/" + s.longitude + "/" + s.source;
	}

	static boolean shown(MainActivity a) {
		// Waits up to 15 s for a PM10 level and the second reading row; together they mean a
		// reading has been drawn.
		return waitFor(() -> FineDust.pm10Level >= 0 && a.findViewById(R.id.dust2).getVisibility() == View.VISIBLE, 15000);
	}

	static Location location(double lat, double lon) {
		Location l = new Location("fused");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** A fix from play services, then 10 s (twice, in case the loop started late). */
	static void moveTo(LocationCallback callback, double lat, double lon) {
		callback.onLocationResult(LocationResult.create(Collections.singletonList(location(lat, lon))));
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
			// waitFor with a condition that never holds is simply a 200 ms real-time pause for
			// work off the main thread.
			waitFor(() -> false, 200);
		}
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanPanelShowsNearestStationForIpLocation() {
		// 0x8000 adds the third row, which the setup test ties to that bit. With no saved
		// position, an IP lookup places the device at the station named 중구.
		MainActivity a = startDust(this, 0x8000, null);
		assertTrue(shown(a));
		String[] r = record(a);
		assertEquals("중구", r[1]);
		assertEquals("서울특별시 중구", text(a, R.id.addr));
		int pm10 = Integer.parseInt(r[2]), pm25 = Integer.parseInt(r[3]);
		// Each reading's step chooses both its grade text and its cat icon. The colour is checked
		// against getBackgroundColor because it depends on both levels.
		int s10 = step(pm10, K10), s25 = step(pm25, K25);
		assertEquals(reading(a, s10, pm10), text(a, R.id.micro1));
		assertEquals(reading(a, s25, pm25), text(a, R.id.micro2));
		assertEquals(CATS[s10], icon(a, R.id.dustimg1));
		assertEquals(CATS[s25], icon(a, R.id.dustimg2));
		assertEquals(FineDust.getBackgroundColor(), ((ColorDrawable) a.findViewById(R.id.dust).getBackground()).getColor());
		// The info line quotes the station name. The hour is read from the record's first field,
		// after its first eight characters.
		assertEquals(measure(a, "'중구'", Integer.parseInt(r[0].substring(8))), text(a, R.id.dustinfo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dust3).getVisibility());
		// The third row lists the station, then record fields 4 to 7 in ppm, separated by blank
		// lines.
		assertEquals(a.getString(R.string.microdust3) + ": 중구\n\nSO2: " + r[4] + " ppm\n\nCO: " + r[5] + " ppm\n\nO3: " + r[6]
				+ " ppm\n\nNO2: " + r[7] + " ppm", text(a, R.id.micro3));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void positionFromSavedAddressThenDeviceThenIpThenCityFeed() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.latLon = CITY_HALL;
		FineDust.lastLocation = location(37.5172, 127.0473);
		// Highest priority: the saved latLon wins even though a device fix is present.
		assertEquals("37.5663/126.9779/null", where(FineDust.resolveStation(a, 0)));
		MainActivity.latLon = null;
		// With no saved address, the device's last location is used.
		assertEquals("37.5172/127.0473/null", where(FineDust.resolveStation(a, 0)));
		// Without Google services the last-location request fails, which ends the wait with no fix.
		FineDust.lastLocation = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		FineDust.requestLocation(a);
		assertTrue(FineDust.locating);
		assertTrue(waitFor(() -> !FineDust.locating, 5000));
		assertNull(FineDust.lastLocation);
		// With no fix at all, an IP lookup answers, marked with source ip.
		assertEquals("37.5665/126.9780/ip", where(FineDust.resolveStation(a, 0)));
		StandInServers.setFailing("/ipgeo", 503);
		// With /ipgeo failing, another route still answers. The longitude prints as 126.978
		// instead of 126.9780, which shows that a different path produced it.
		assertEquals("37.5665/126.978/ip", where(FineDust.resolveStation(a, 0)));
		StandInServers.setFailing("/feed/here/", 503);
		// With the city feed failing as well, no station is found.
		assertNull(FineDust.resolveStation(a, 0));
		StandInServers.clearFailing();
		StandInServers.setFailing("/ip.html", 503);
		// /ip.html failing on its own is also enough for a null result.
		assertNull(FineDust.resolveStation(a, 0));
	}

	@Test
	public void combinedGradeColourTakesTheWorseReading() {
		// Korea (1) or not (0), PM10, PM2.5, colour
		int[][] rows = {{1, 30, 15, -15173677}, {1, 35, 22, -11432135}, {1, 50, 37, -3372288}, {1, 151, 0, -13619152},
				{0, 50, 50, -8867011}, {0, 50, 51, -5002430}, {0, 300, 10, -7977578}, {0, 301, 0, -13619152}};
		for (int[] row : rows) {
			// Only the locale flag and the two levels are set here; no activity is started.
			MainActivity.isKoreaLocale = row[0] == 1;
			FineDust.pm10Level = row[1];
			FineDust.pm25Level = row[2];
			assertEquals(row[1] + "/" + row[2], row[3], FineDust.getBackgroundColor());
		}
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void stationWithoutReadingsFallsBackToPreviousHourThenNextNearestStation() {
		// At a station without readings; the next nearest is the list's first.
		MainActivity a = startDust(this, 0, "33.2540\t126.5600\t제주특별자치도 서귀포시");
		assertTrue(shown(a));
		assertEquals("이도동", FineDust.currentStation.name);
		String[] r = record(a);
		// Only PM10 and the info line are checked, against the record of the station actually
		// shown.
		assertEquals(reading(a, step(Integer.parseInt(r[2]), K10), Integer.parseInt(r[2])), text(a, R.id.micro1));
		assertEquals(measure(a, "'이도동'", Integer.parseInt(r[0].substring(8))), text(a, R.id.dustinfo));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void missingRecordShowsDotsAndRetriesEveryTenSeconds() {
		// Fails just the record file with this longitude suffix, so the panel has a station but no
		// reading.
		StandInServers.setFailing("y126.9751.dat", 404);
		MainActivity a = startDust(this, 0, CITY_HALL);
		// A dot-led text in the info line marks a pending retry, while the address has already
		// been drawn.
		assertTrue(waitFor(() -> text(a, R.id.dustinfo).startsWith("●"), 10000));
		assertEquals("서울특별시 중구 태평로1가 세종대로", text(a, R.id.addr));
		StandInServers.clearFailing();
		// Advancing 10 s fires the retry, which now finds the record.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(shown(a));
		assertTrue(waitFor(() -> text(a, R.id.dustinfo).contains("'중구'"), 5000));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void addressFallsBackToRegionAndReloadStartsNewLookupAtMostThreeTimes() {
		// Both address sources fail, so the address stays as dots until the reload button replaces
		// it.
		StandInServers.setFailing("/reverse", 503);
		StandInServers.setFailing("/region", 503);
		MainActivity a = startDust(this, 0, CITY_HALL);
		assertTrue(waitFor(() -> "...".equals(text(a, R.id.addr)), 5000));
		assertTrue(waitFor(() -> a.reloadBtn.getVisibility() == View.VISIBLE, 12000));
		assertEquals(View.GONE, a.findViewById(R.id.addr).getVisibility());
		// Status 0 lets /region answer again while /reverse still fails. The address then shows
		// the region without the street.
		StandInServers.setFailing("/region", 0);
		// The click hides the button and shows the address line at once, before any lookup
		// returns.
		a.reloadBtn.performClick();
		assertEquals(View.GONE, a.reloadBtn.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.addr).getVisibility());
		assertTrue(waitFor(() -> "서울특별시 중구 태평로1가".equals(text(a, R.id.addr)), 5000));
		// A reading brings retryCount back to 0.
		assertTrue(waitFor(() -> FineDust.retryCount == 0, 5000));
		// After three starts without a reading the button starts nothing more.
		FineDust.retryCount = 3;
		// reload is called directly; with the count at 3 the address line stays exactly as it was.
		a.reload(a.reloadBtn);
		assertEquals("서울특별시 중구 태평로1가", text(a, R.id.addr));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void moveRefreshesAfterTenSecondsAndFailedRefreshKeepsReadingsForThreeHours() {
		// With no saved address, a device fix set before the start is the one the panel uses.
		FineDust.lastLocation = location(37.5663, 126.9779);
		MainActivity a = startDust(this, 0, null);
		assertTrue(shown(a));
		assertEquals("서울특별시 중구 태평로1가 세종대로", text(a, R.id.addr));
		LocationCallback callback = FineDust.createLocationCallback(1);
		callback.onLocationResult(LocationResult.create(Collections.singletonList(location(37.5667, 126.9779))));
		assertFalse(FineDust.locationChanged); // about 45 m
		// The same station's record with a PM10 that is not a number: the plain view, and polling goes on.
		FineDust.cachedResult[3] = "-";
		moveTo(callback, 37.5641, 126.9751);
		assertTrue(waitFor(() -> a.getString(R.string.delayed).equals(text(a, R.id.dustinfo)), 10000));
		moveTo(callback, 37.5172, 127.0473);
		assertTrue(waitFor(() -> text(a, R.id.dustinfo).contains("'강남구'"), 10000));
		assertEquals("서울특별시 강남구 삼성동 학동로", text(a, R.id.addr));
		String pm10 = text(a, R.id.micro1), info = text(a, R.id.dustinfo);
		// Every .dat fetch fails, so the move to 인계동 switches the station but gets no reading, and
		// lastError keeps the status text.
		StandInServers.setFailing(".dat", 503);
		moveTo(callback, 37.2636, 127.0286);
		assertTrue(waitFor(() -> FineDust.currentStation.name.equals("인계동") && !FineDust.locationChanged && ValvoToUtils.lastError.equals("503"), 10000));
		waitFor(() -> false, 500);
		// The previous readings stay on screen unchanged after the failed refresh.
		assertEquals(pm10, text(a, R.id.micro1));
		assertEquals(info, text(a, R.id.dustinfo));
		// Moving lastFetchTime back just over three hours ages the kept readings. The next failure
		// then shows the delayed text, while the PM10 text and the second row remain.
		FineDust.lastFetchTime -= 3 * 3600000 + 1000;
		moveTo(callback, 35.1796, 129.0756);
		assertTrue(waitFor(() -> a.getString(R.string.delayed).equals(text(a, R.id.dustinfo)), 10000));
		assertEquals(pm10, text(a, R.id.micro1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dust2).getVisibility());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void failedStationListShowsErrorAndOffersStoreWhenVersionCheckFails() {
		// The station list and the version check both fail; the update offer and the error text in
		// the address line then appear together.
		StandInServers.setFailing("/p.dat", 503);
		StandInServers.setFailing("/ver.txt", 503);
		MainActivity a = startDust(this, 0, CITY_HALL);
		assertTrue(waitFor(() -> shown(a.getString(R.string.updateit)) != null, 10000));
		AlertDialog d = shown(a.getString(R.string.updateit));
		assertTrue(waitFor(() -> a.getString(R.string.error_air).equals(text(a, R.id.addr)), 5000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dust4).getVisibility());
		click(d, AlertDialog.BUTTON_NEGATIVE);
		// The negative button opens the store page for the package.
		assertEquals("market://details?id=my.valvoto", shadowOf(a).getNextStartedActivity().getDataString());
		// No offer for a 40x error, nor when the served version is the installed one.
		ValvoToUtils.lastError = "404";
		FineDust.checkAppVersion(a);
		StandInServers.clearFailing();
		ValvoToUtils.lastError = "503";
		FineDust.checkAppVersion(a);
		// Idles so that any dialog these checks post is shown before asserting that none is.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(a.getString(R.string.updateit)));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void dustSetupSwitchesDetailRowIconsAndMiniLayout() {
		MainActivity a = startDust(this, 0, CITY_HALL);
		assertTrue(shown(a));
		View detail = a.findViewById(R.id.dust3);
		// The detail row starts hidden, because startDust gets no extra flag here.
		assertEquals(View.GONE, detail.getVisibility());
		a.findViewById(R.id.iconsBtn).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// Korea gets five setup items; the city-feed test sees three elsewhere.
		assertEquals(5, items.length);
		assertEquals(a.getString(R.string.manualjuso) + a.getString(R.string.microdust3), items[0] + "" + items[1]);
		// Item 1 with the negative button shows the detail row and sets 0x8000; the neutral button
		// undoes both.
		click(choose(a, 1), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertTrue((MainActivity.orientFlags & 0x8000) != 0);
		click(choose(a, 1), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(0, MainActivity.orientFlags & 0x8000);
		// Item 3, choice 2 switches to the HAN icons, seen as 0x400 within the 0x600 bits. The
		// steps stay the same.
		shadowOf(choose(a, 3)).clickOnItem(2);
		assertEquals(0x400, MainActivity.orientFlags & 0x600);
		assertEquals(HAN[step(FineDust.pm10Level, K10)], icon(a, R.id.dustimg1));
		assertEquals(HAN[step(FineDust.pm25Level, K25)], icon(a, R.id.dustimg2));
		// Item 2, choice 3 stores mini layout mode 3.
		shadowOf(choose(a, 2)).clickOnItem(3);
		assertEquals(3, PrefEtcActivity.getMiniLayoutMode());
		assertEquals(a.getString(R.string.valvoto_air_notice), shadowOf(choose(a, 4)).getTitle().toString());
		// Automatic location: the granted permission offers the restart, once.
		click(choose(a, 0), AlertDialog.BUTTON_NEUTRAL);
		// The neutral button clears the saved position and requests location permission with
		// request code 1.
		assertNull(MainActivity.latLon);
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		// A grant sets hasPermission and shows the restart notice, while grantedAction stays null.
		a.onRequestPermissionsResult(1, JusoActivityTest.FINE, new int[] {0});
		assertTrue(FineDust.hasPermission);
		assertNotNull(shown(a.getString(R.string.restart_desc)));
		assertNull(PrefEtcActivity.grantedAction);
	}

	/**
	 * Opens the setup list afresh, picks an item and idles, so the dialog that item opened is the
	 * latest one returned.
	 */
	static AlertDialog choose(MainActivity a, int item) {
		a.findViewById(R.id.iconsBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static JSONObject feed() throws Exception {
		// Reads the city feed directly from cityBaseUrl plus cityUrlParts[0] and returns its data
		// object.
		return new JSONObject(ValvoToUtils.fetchUrlText(FineDust.cityBaseUrl + FineDust.cityUrlParts[0], -1)).getJSONObject("data");
	}

	@Test
	public void otherLocalesPollTheCityFeed() throws Exception {
		// The failing feed leads to the error text, and outside Korea only three setup items are
		// offered.
		StandInServers.setFailing("/feed/here/", 503);
		MainActivity a = startDust(this, 0, null);
		assertTrue(waitFor(() -> a.getString(R.string.error_air).equals(text(a, R.id.addr)), 5000));
		a.findViewById(R.id.iconsBtn).performClick();
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The next poll, 20 minutes on, for an hour not read yet.
		StandInServers.clearFailing();
		JSONObject before = feed();
		FineDust.lastFetchTime -= 1200000;
		assertTrue(shown(a));
		// The feed may change between the two reads, so the expected data is whichever read
		// matches the PM10 level shown.
		JSONObject after = feed(), data = null;
		for (JSONObject f : new JSONObject[] {before, after})
			if (f.getJSONObject("iaqi").getJSONObject("pm10").getInt("v") == FineDust.pm10Level) data = f;
		assertNotNull(data);
		int pm10 = FineDust.pm10Level, pm25 = data.getJSONObject("iaqi").getJSONObject("pm25").getInt("v");
		assertEquals(pm25, FineDust.pm25Level);
		assertEquals("Seoul", text(a, R.id.addr));
		// Maps the six OTHER steps to cat icons, from cat1 at step 0 to cat7 at step 5, while the
		// grade text is the step plus two.
		int[] cat = {1, 3, 4, 5, 6, 7};
		int s10 = step(pm10, OTHER), s25 = step(pm25, OTHER);
		assertEquals(reading(a, s10 + 2, pm10), text(a, R.id.micro1));
		assertEquals(reading(a, s25 + 2, pm25), text(a, R.id.micro2));
		assertEquals(CATS[cat[s10]], icon(a, R.id.dustimg1));
		// The info line has no station name. The hour is characters 11 to 13 of the feed's time
		// string.
		assertEquals(measure(a, "", Integer.parseInt(data.getJSONObject("time").getString("s").substring(11, 13))), text(a, R.id.dustinfo));
	}
}
