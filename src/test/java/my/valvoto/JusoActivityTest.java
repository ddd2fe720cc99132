/*
 * Checks the address search screen, JusoActivity, end to end. A keyword is searched through
 * search, a row is picked from the adapter, and select presses the Select button. result then
 * reads the latlon extra the screen finishes with: latitude, longitude and address joined by tabs.
 * StandInServers.setFailing forces failures per path, so the road-address search can give way to
 * the keyword search and geocoding can fail. The last test drives PrefEtcActivity's location
 * dialog and checks which action runs after a permission answer or an address search.
 */
package my.valvoto;

import static my.valvoto.FineDustTest.CITY_HALL;
import static my.valvoto.FineDustTest.click;
import static my.valvoto.FineDustTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import standin.StandInServers;

public class JusoActivityTest extends AppTestBase {
	/**
	 * Passed with permission results, in the same shape a request for fine location has.
	 */
	static final String[] FINE = {"android.permission.ACCESS_FINE_LOCATION"};

	@Before
	public void resetDust() {
		FineDustTest.resetDustStatics();
	}

	@After
	public void restore() {
		FineDustTest.restore(this);
	}

	static String log(JusoActivity j) {
		return j.logView.getText().toString();
	}

	/**
	 * For 2 rows this is normalresult with {0} replaced by 2; comparing the whole log tells a
	 * finished search apart from one still running.
	 */
	static String found(JusoActivity j, int n) {
		return j.getString(R.string.normalresult).replace("{0}", String.valueOf(n));
	}

	static void search(JusoActivity j, String keyword, String expectedLog) {
		j.keywordInput.setText(keyword);
		j.findViewById(R.id.searchbtn).performClick();
		// On timeout, the failing assert shows the log as it stood after up to 10 s.
		assertTrue(log(j), waitFor(() -> log(j).equals(expectedLog), 10000));
	}

	static String row(JusoActivity j, int i) {
		return ((JusoActivity.Address) j.adapter.getItem(i)).roadAddress;
	}

	/** The Select button, in the padded part above the ad box. */
	static void select(JusoActivity j) {
		((ViewGroup) ((ViewGroup) j.findViewById(R.id.bg)).getChildAt(0)).getChildAt(5).performClick();
	}

	static String result(JusoActivity j) {
		// Select finishes the screen only after its answer, which may need a geocoding call, so
		// finishing is awaited for up to 5 s.
		assertTrue(waitFor(j::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(j).getResultCode());
		return shadowOf(j).getResultIntent().getStringExtra("latlon");
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void addressPickedFromDustSetupIsStoredAndRestartsIntoDustPanel() {
		MainActivity a = FineDustTest.startDust(this, 0, null);
		// The negative button of the address-source choice opens the search for a result, with
		// request code 3.
		click(FineDustTest.choose(a, 0), AlertDialog.BUTTON_NEGATIVE);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		JusoActivity j = Robolectric.buildActivity(JusoActivity.class, started.intent).setup().get();
		search(j, "세종대로", found(j, 2));
		assertEquals("서울특별시 중구 세종대로 110", row(j, 0));
		// The list click picks row 1; the selected line shows its road address with a second line
		// in parentheses.
		shadowOf(j.listView).performItemClick(1);
		assertEquals("서울특별시 중구 세종대로 99\n(정동)", j.selectedView.getText().toString());
		select(j);
		// The road-address rows have no coordinates, so the address is geocoded.
		assertEquals("37.5658\t126.9751\t서울특별시 중구 세종대로 99", result(j));
		// The result is handed back by hand, since Robolectric does not return it to the caller.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(j).getResultIntent());
		click(shown(a.getString(R.string.restart_desc)), AlertDialog.BUTTON_POSITIVE);
		// The restart is delayed, so 200 ms of looper time pass before the old screen is seen
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// main is torn down so startMain builds the restarted screen, which opens on the dust
		// panel and fills its address in within 10 s.
		main.pause().stop().destroy();
		MainActivity b = startMain();
		click(shown(b.getString(R.string.mustupdate)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, b.findViewById(R.id.dust).getVisibility());
		assertTrue(waitFor(() -> "서울특별시 중구 태평로1가 세종대로".equals(FineDustTest.text(b, R.id.addr)), 10000));
	}

	@Test
	public void keywordServiceTakesOverPageByPageAndItsRowsNeedNoGeocoding() {
		// With both the road search and geocoding failing, rows can only come from the keyword
		// search, and they must carry their own coordinates.
		StandInServers.setFailing("/juso", 503);
		StandInServers.setFailing("/geocode", 503);
		JusoActivity j = Robolectric.buildActivity(JusoActivity.class, new Intent().putExtra("title", R.string.microdust)).setup().get();
		// A row without a road address sorts by the lot address it shows.
		j.addresses.add(new JusoActivity.Address(null, null, "서울특별시 중구 정동 5-1", "126.9751", "37.5658"));
		j.addresses.add(new JusoActivity.Address("서울특별시 강남구 학동로 426", "강남구청", "서울특별시 강남구 삼성동 8", "127.0473", "37.5172"));
		// finishSearch is private, so it runs by reflection on two hand-made rows; the row with no
		// road address sorts by its lot address and ends second.
		ReflectionHelpers.callInstanceMethod(j, "finishSearch", ClassParameter.from(int.class, 2));
		assertEquals("서울특별시 중구 정동 5-1", j.addresses.get(1).jibunAddress);
		search(j, "서울특별시", found(j, 4));
		assertEquals("서울특별시 강남구 학동로 426", row(j, 0));
		assertEquals("서울특별시 중구 세종대로 99", row(j, 3));
		shadowOf(j.listView).performItemClick(0);
		select(j);
		// The coordinates come from the row itself, since geocoding would fail.
		assertEquals("37.5172\t127.0473\t서울특별시 강남구 학동로 426", result(j));
		// The title extra given to the screen comes back in the result.
		assertEquals(R.string.microdust, shadowOf(j).getResultIntent().getIntExtra("title", 0));
	}

	@Test
	public void shortEmptyAndFailedSearchesUnpickedRowsAndLeaving() throws InterruptedException {
		int[] denied = {0};
		PrefEtcActivity.deniedAction = () -> denied[0]++;
		ActivityController<JusoActivity> c = Robolectric.buildActivity(JusoActivity.class, new Intent()).setup();
		JusoActivity j = c.get();
		// With one character, the screen shows the two-more notice and runs no search.
		j.keywordInput.setText("세");
		j.findViewById(R.id.searchbtn).performClick();
		assertEquals(j.getString(R.string.twomore), log(j));
		search(j, "없는 주소", found(j, 0));
		// An empty result shows the guides in place of the list.
		assertEquals(View.VISIBLE, j.guidesView.getVisibility());
		assertEquals(View.GONE, j.listView.getVisibility());
		// A second tap while the search runs starts no second search into the same rows.
		j.keywordInput.setText("세종대로");
		j.findViewById(R.id.searchbtn).performClick();
		j.findViewById(R.id.searchbtn).performClick();
		assertTrue(waitFor(() -> log(j).equals(found(j, 2)), 10000));
		// A plain 500 ms pause gives a second search time to add its rows; still only 2 are there.
		waitFor(() -> false, 500);
		assertEquals(2, j.adapter.getCount());
		select(j);
		assertEquals(j.getString(R.string.selectone), ShadowToast.getTextOfLatestToast());
		// One row is picked by itself; its geocoding fails twice. Select while the row is not yet shown picks nothing.
		StandInServers.setFailing("/geocode", 503);
		j.keywordInput.setText("경복궁");
		j.findViewById(R.id.searchbtn).performClick();
		// Waits up to 5 s until the background search has added its row, so Select is pressed in
		// the gap before the list shows it.
		for (int i = 0; i < 500 && j.addresses.isEmpty(); i++) Thread.sleep(10);
		select(j);
		assertTrue(waitFor(() -> log(j).equals(found(j, 1)), 10000));
		assertEquals("서울특별시 종로구 사직로 161\n(세종로)", j.selectedView.getText().toString());
		select(j);
		// Geocoding the picked row fails, so Select ends in searcherror2 and the screen stays
		// open.
		assertTrue(waitFor(() -> j.getString(R.string.searcherror2).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(j.isFinishing());
		StandInServers.setFailing("/juso", 503);
		StandInServers.setFailing("/keyword", 503);
		// With both search paths failing, the search reports zero rows rather than an error.
		search(j, "세종대로", found(j, 0));
		// Leaving by back, then destroying, runs the stored denied action exactly once and clears
		// it.
		j.onBackPressed();
		c.pause().stop().destroy();
		assertEquals(1, denied[0]);
		assertNull(PrefEtcActivity.deniedAction);
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void locationDialogRunsGrantedOrDeniedActionOnce() {
		// Only the 0x3800 bits of orientFlags are asserted below; the start value 4 has none of
		// them set.
		MainActivity.flags = 0x10000001;
		MainActivity.orientFlags = 4;
		MainActivity.latLon = CITY_HALL;
		PrefEtcActivity p = Robolectric.buildActivity(PrefEtcActivity.class).setup().get();
		Preference mini = p.findPreference("valvoto_minilayout");
		String ask = p.getString(R.string.locationperm);
		// Automatic location drops the saved address and asks for the permission.
		p.onPreferenceChange(mini, "6");
		click(shown(ask), AlertDialog.BUTTON_NEUTRAL);
		assertNull(MainActivity.latLon);
		assertEquals(FINE[0], shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
		// A grant sets the asserted bits to 0x800; a second grant after the reset leaves them 0,
		// so the granted action runs once.
		p.onRequestPermissionsResult(1, FINE, new int[] {0});
		assertEquals(0x800, MainActivity.orientFlags & 0x3800);
		MainActivity.orientFlags = 4;
		p.onRequestPermissionsResult(1, FINE, new int[] {0});
		assertEquals(0, MainActivity.orientFlags & 0x3800);
		p.onPreferenceChange(mini, "7");
		click(shown(ask), AlertDialog.BUTTON_NEUTRAL);
		// A denial shows faillocation, sets none of the bits and clears the denied action.
		p.onRequestPermissionsResult(1, FINE, new int[] {-1});
		assertEquals(p.getString(R.string.faillocation), ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainActivity.orientFlags & 0x3800);
		assertNull(PrefEtcActivity.deniedAction);
		// A manual address comes back from the address search.
		p.onPreferenceChange(mini, "8");
		// The negative button starts the address search for a result, passing the preference's
		// title on.
		click(shown(ask), AlertDialog.BUTTON_NEGATIVE);
		IntentForResult search = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(JusoActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(R.string.minilayout, search.intent.getIntExtra("title", 0));
		// The returned latlon is saved, and the bits become 0x2000.
		shadowOf(p).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("latlon", CITY_HALL));
		assertEquals(0x2000, MainActivity.orientFlags & 0x3800);
		assertEquals(CITY_HALL, MainActivity.latLon);
		// With an address saved, keeping it runs the action at once.
		MainActivity.orientFlags = 4;
		// With CITY_HALL saved, the negative button offers to keep it, and keeping it sets 0x800
		// without any search.
		p.onPreferenceChange(mini, "6");
		click(shown(ask), AlertDialog.BUTTON_NEGATIVE);
		click(shown(p.getString(R.string.manualjuso3) + "\n\n  - 서울특별시 중구 세종대로 110"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0x800, MainActivity.orientFlags & 0x3800);
	}
}
