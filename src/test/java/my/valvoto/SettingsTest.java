/*
 * Robolectric tests that drive the settings screens the way a user would: launch the main screen,
 * open settings, click rows, pick list entries and press dialog buttons. After each step they
 * check the "valvoto-pref" file and the statics on MainActivity, FloatingWindow and FineDust.
 * Statics such as SDK_INT, the Korea locale flag and the location-permission flag are captured
 * before each test and restored after it, because tests change them directly. Every helper that
 * clicks something idles the main looper afterwards, so posted work and new dialogs exist before
 * the next assertion.
 */
package my.valvoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestBase {
	/**
	 * Values captured in resetSettingsStatics so restoreStatics can put them back; without this,
	 * later tests would run with the SDK level or flags that an earlier test forced.
	 */
	int sdk;
	boolean korea, locationPermission;

	@Before
	public void resetSettingsStatics() {
		sdk = Build.VERSION.SDK_INT;
		korea = MainActivity.isKoreaLocale;
		locationPermission = FineDust.hasPermission;
		// Forced off so the default path has no location step; only tests that set it true see the
		// Korea branch.
		MainActivity.isKoreaLocale = false;
		// Pending permission callbacks and floating-window params from an earlier test would
		// otherwise fire or be read here.
		PrefEtcActivity.grantedAction = null;
		PrefEtcActivity.deniedAction = null;
		FloatingWindow.layoutParams = null;
		// a version check left running by an earlier test would write the cache meanwhile
		waitFor(() -> MainActivity.pool.getActiveCount() == 0, 10000);
	}

	@After
	public void restoreStatics() {
		// SDK_INT is a static final field, so it is restored by reflection, the same way the tests
		// change it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		MainActivity.isKoreaLocale = korea;
		FineDust.hasPermission = locationPermission;
		FloatingWindow.layoutParams = null;
		PrefEtcActivity.grantedAction = null;
		PrefEtcActivity.deniedAction = null;
	}

	/**
	 * Reaches the second settings screen through the first one and builds PrefEtcActivity from the
	 * intent that PrefActivity actually started, so it gets the same extras a real tap would give.
	 */
	PrefEtcActivity openEtc() {
		PrefActivity p = openSettings();
		clickRow(p, "valvoto_etc2");
		return Robolectric.buildActivity(PrefEtcActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
	}

	/** The main screen from the launcher, its must-update notice answered, then its settings button. */
	PrefActivity openSettings() {
		MainActivity a = startMain();
		press(AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.settingBtn).performClick();
		// The intent comes from the main screen's started activity, so this also proves the
		// settings button launched PrefActivity.
		return Robolectric.buildActivity(PrefActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void idle() {
		// Runs only the tasks that are due now; steps that post delayed work use idleFor with a
		// duration instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// press and pick act on whichever AlertDialog was shown last, so calls must follow the
		// order in which the screens open their dialogs.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Matches rows by identity with the Preference object rather than by key or position, because
	 * headers and hidden rows shift the positions; if no row holds the preference, nothing is
	 * clicked and the method only idles.
	 */
	static void clickRow(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == a.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Opens the list row's dialog and picks the entry with that value. */
	static void pick(PreferenceActivity a, String key, String value) {
		clickRow(a, key);
		// findIndexOfValue turns the stored value into its entry index, so callers name entries by
		// value and the test does not depend on entry order.
		shadowOf(dialog()).clickOnItem(((ListPreference) a.findPreference(key)).findIndexOfValue(value));
		idle();
	}

	static SharedPreferences saved(Context c) {
		// Mode 0 is MODE_PRIVATE; reading the file directly checks what was persisted, not just
		// what the UI shows.
		return c.getSharedPreferences("valvoto-pref", 0);
	}

	static String today() {
		// Eight-digit day stamp in the same form as the "20000101" prefix of the cached
		// "date/version" strings, so the cache counts as fresh today.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	@Test
	public void settingsShowRowsAndLatestVersionFromServer() {
		PrefActivity p = openSettings();
		// Defaults on a first run: theme -1 and 90 percent opacity.
		assertEquals("-1", ((ListPreference) p.findPreference("valvoto_theme")).getValue());
		assertEquals("90", ((ListPreference) p.findPreference("valvoto_opacity")).getValue());
		// The calendar entry is only added while the calendar is the chosen below-clock view.
		assertNull(p.findPreference("valvoto_calendar_setup"));
		Preference version = p.findPreference("valvoto_version");
		assertEquals(p.getString(R.string.versioninfo).replace("{0}", "1.7.16"), version.getTitle());
		// The summary is filled in by a background version check, so the test polls for up to 10
		// seconds.
		assertTrue(waitFor(() -> version.getSummary() != null, 10000));
		assertEquals(p.getString(R.string.latestver), version.getSummary().toString());
		// The result of the check is cached as "<day>/<version>", which is what lets later
		// openings skip the fetch.
		assertEquals(today() + "/1.7.16", saved(p).getString("latestver", null));
		clickRow(p, "valvoto_version");
		// With the latest version installed, the row opens the blog page instead of the store.
		assertEquals("https://blog.example/valvoto", shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void themeOffersVariantsAndMainUsesItAfterRestart() {
		PrefActivity p = openSettings();
		// Kept so the test can check later that this instance finishes and starts its own
		// replacement.
		MainActivity first = main.get();
		// 0 and 1 go straight to the restart prompt; declining keeps the saved choice
		pick(p, "valvoto_theme", "1");
		// The theme is saved as soon as it is picked, before the restart prompt is answered.
		assertEquals(1, saved(p).getInt("theme", 0));
		assertEquals(p.getString(R.string.restart_desc), shadowOf(dialog()).getMessage().toString());
		dialog().cancel();
		// negative themes: three variants
		pick(p, "valvoto_theme", "-1");
		assertEquals(p.getString(R.string.selectbg3), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The neutral button picks the third variant: theme -1 becomes -101.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(-101, MainActivity.theme);
		dialog().cancel();
		// themes above 1: two variants, the second is +100
		pick(p, "valvoto_theme", "3");
		// Only two variants here, so the neutral button is hidden.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		// The first press picks the +100 variant (3 becomes 103); the second accepts the restart,
		// which finishes the settings screen.
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals(103, saved(p).getInt("theme", 0));
		// The main screen restarts itself through delayed work, so the looper is run 100 ms ahead
		// before its restart intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(first.isFinishing());
		Intent restart = shadowOf(first).getNextStartedActivity();
		main.pause().stop().destroy();
		// Cleared so that the next assertion proves the new instance reads 103 from storage rather
		// than from the leftover static.
		MainActivity.theme = 0;
		main = Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals(103, MainActivity.theme);
		// theme 103: fixed hue of hour 1 (30°), night colours
		int bg = ((ColorDrawable) main.get().findViewById(R.id.bg).getBackground()).getColor();
		assertEquals(Color.HSVToColor(new float[] {30, 0.5f, 0.1f}), bg);
	}

	@Test
	public void opacityKeepsHighBytesAndMiniSizeKeepsOneBit() {
		PrefActivity p = openSettings();
		// The opacity int keeps the percentage in its low byte and switch bits above it (0x100,
		// 0x10000); picking 50 must give 0x10100 | 50 and leave those bits set.
		MainActivity.opacity = 0x10100 | 90;
		pick(p, "valvoto_opacity", "50");
		assertEquals(0x10100 | 50, saved(p).getInt("opacity", 0));
		// Each mini size is one bit inside mask 0x8001c: "3" gives 0x10, "-1" gives 0x80000, "0"
		// clears all of them.
		pick(p, "valvoto_minisize", "3");
		assertEquals(0x10, MainActivity.flags & 0x8001c);
		pick(p, "valvoto_minisize", "-1");
		assertEquals(0x80000, saved(p).getInt("alive", 0) & 0x8001c);
		pick(p, "valvoto_minisize", "0");
		assertEquals(0, MainActivity.flags & 0x8001c);
		// Setting bit 0x8 directly and reopening shows "2", so the list value is derived from the
		// flag bits rather than from a stored string.
		MainActivity.flags |= 0x8;
		PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertEquals("2", ((ListPreference) again.findPreference("valvoto_minisize")).getValue());
		assertEquals("50", ((ListPreference) again.findPreference("valvoto_opacity")).getValue());
	}

	@Test
	public void belowChoiceRestartsIntoCalendarWithItsSettingsEntry() {
		PrefActivity p = openSettings();
		MainActivity first = main.get();
		ListPreference below = (ListPreference) p.findPreference("valvoto_below");
		assertEquals("0", below.getValue());
		// a cancelled restart puts the list back
		pick(p, "valvoto_below", "1");
		// The list shows the pick until the restart prompt is answered; cancelling puts back "0"
		// and leaves bit 0x1000000 unset.
		assertEquals("1", below.getValue());
		dialog().cancel();
		idle();
		assertEquals("0", below.getValue());
		assertEquals(0, MainActivity.flags & 0x1000000);
		// dust outside Korea: no location step
		pick(p, "valvoto_below", "2");
		// Outside Korea, picking dust goes straight to the dust dialog.
		assertEquals(p.getString(R.string.microdust), shadowOf(dialog()).getTitle().toString());
		dialog().cancel();
		// in Korea the location comes first; once granted, the restart sets dust
		MainActivity.isKoreaLocale = true;
		pick(p, "valvoto_below", "2");
		assertEquals(p.getString(R.string.locationperm), shadowOf(dialog()).getMessage().toString());
		// The neutral button asks for location; the grant is then delivered by hand with request
		// code 1, since no system prompt runs here.
		press(AlertDialog.BUTTON_NEUTRAL);
		p.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		// Dust is stored as bit 0x100 of the orient value, and a fresh settings screen shows "2"
		// from that bit alone.
		assertEquals(0x100, saved(p).getInt("orient", 0) & 0x100);
		p = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertEquals("2", ((ListPreference) p.findPreference("valvoto_below")).getValue());
		pick(p, "valvoto_below", "1");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		// The calendar choice sets both 0x1000000 and 0x8000000 in the alive value and clears the
		// dust bit, so only one below-clock view is ever stored.
		assertEquals(0x9000000, saved(p).getInt("alive", 0) & 0x9000000);
		assertEquals(0, MainActivity.orientFlags & 0x100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent restart = shadowOf(first).getNextStartedActivity();
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, restart).setup();
		// The replacement main screen shows the calendar view, proving the choice survives the
		// restart.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.calendar).getVisibility());
		// while the calendar is chosen, the settings have its entry
		PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertEquals("1", ((ListPreference) again.findPreference("valvoto_below")).getValue());
		clickRow(again, "valvoto_calendar_setup");
		assertEquals(PrefCalendarActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// before API 26 neither is offered
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		again = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertNull(again.findPreference("valvoto_below"));
		assertNull(again.findPreference("valvoto_calendar_setup"));
	}

	@Test
	public void versionRowUsesTodaysCacheOrFetchesOrReportsFailure() throws Exception {
		startMain();
		press(AlertDialog.BUTTON_POSITIVE);
		// today's cache: no fetch, update offered in red with the store link
		MainActivity.latestVersion = today() + "/1.8.0";
		PrefActivity p = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference version = p.findPreference("valvoto_version");
		Spanned summary = (Spanned) version.getSummary();
		assertEquals(p.getString(R.string.updatenow).replace("{0}", "1.8.0"), summary.toString());
		ForegroundColorSpan[] red = summary.getSpans(0, summary.length(), ForegroundColorSpan.class);
		// The summary is coloured 0xFFFF3300 from its first span to its very end.
		assertEquals(0xFFFF3300, red[0].getForegroundColor());
		assertEquals(summary.length(), summary.getSpanEnd(red[0]));
		clickRow(p, "valvoto_version");
		assertEquals("market://details?id=my.valvoto", shadowOf(p).getNextStartedActivity().getDataString());
		// Clicking the store row also records "estimated" as true.
		assertTrue(saved(p).getBoolean("estimated", false));
		// yesterday's cache is fetched again
		MainActivity.latestVersion = "20000101/1.8.0";
		p = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference fetched = p.findPreference("valvoto_version");
		assertTrue(waitFor(() -> fetched.getSummary() != null, 10000));
		assertEquals(p.getString(R.string.latestver), fetched.getSummary().toString());
		// no answer: the check failed, the row still leads to the store
		MainActivity.latestVersion = null;
		int closedPort;
		// Binding to port 0 and closing at once yields a port with nothing listening, so
		// connections through it are refused quickly instead of timing out.
		try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		// An empty non-proxy list makes every host, local ones included, go through the dead
		// proxy.
		System.setProperty("http.nonProxyHosts", "");
		try {
			p = Robolectric.buildActivity(PrefActivity.class).setup().get();
			Preference failed = p.findPreference("valvoto_version");
			assertTrue(waitFor(() -> failed.getSummary() != null, 10000));
			assertEquals(p.getString(R.string.checkfail), failed.getSummary().toString());
		} finally {
			// Cleared in finally so later tests can reach the server even if an assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		// A failed check leaves the cache empty rather than writing a result, and the row still
		// leads to the store.
		assertNull(MainActivity.latestVersion);
		clickRow(p, "valvoto_version");
		assertEquals("market://details?id=my.valvoto", shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void etcSwitchesSetAndSaveTheirBitsAndMainClockFollows() {
		PrefEtcActivity e = openEtc();
		clickRow(e, "valvoto_etc_h24");
		// The 24-hour choice is saved as its own boolean rather than as a bit.
		assertTrue(MainActivity.use24Hour && saved(e).getBoolean("h24", false));
		// key, saved name, bit, whether "on" sets the bit
		Object[][] switches = {{"valvoto_etc_nosync", "alive", 2, false}, {"valvoto_etc_sec01", "alive", 0x80, true},
				{"valvoto_etc_bold", "alive", 0x100000, true}, {"valvoto_etc_nored", "opacity", 0x10000, false},
				{"valvoto_etc_startmini", "opacity", 0x100, true}, {"valvoto_mini_keepalive", "alive", 0x20000000, true},
				{"valvoto_etc_alive", "alive", 1, true}, {"valvoto_etc_lockmini", "alive", 0x40, true},
				{"valvoto_etc_landscapeoff", "alive", 0x400000, true}};
		// Each click toggles one switch; the saved int must equal the in-memory static it mirrors,
		// and the bit must be set exactly when the checked state matches the polarity column (for
		// nosync, "on" clears bit 2).
		for (Object[] sw : switches) {
			SwitchPreference row = (SwitchPreference) e.findPreference((String) sw[0]);
			boolean was = row.isChecked();
			clickRow(e, (String) sw[0]);
			// The key is the message, so a failure names the switch that broke.
			assertNotEquals(sw[0].toString(), was, row.isChecked());
			int value = saved(e).getInt((String) sw[1], 0);
			assertEquals(sw[0].toString(), value, sw[1].equals("alive") ? MainActivity.flags : MainActivity.opacity);
			assertEquals(sw[0].toString(), row.isChecked() == (Boolean) sw[3], (value & (Integer) sw[2]) != 0);
		}
		// back on the main screen: no sync, 24-hour with tenths, no red seconds
		e.finish();
		// Pausing and resuming makes the main screen reread the settings that were just changed.
		main.pause().resume();
		TimeView time = main.get().findViewById(R.id.hms);
		// the text is written in two steps by the ticker thread, so one read is tested
		assertTrue(waitFor(() -> { String t = time.text; return t != null && t.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d"); }, 5000));
		assertEquals(e.getString(R.string.nosync_desc2), ((TextView) main.get().findViewById(R.id.lastsync)).getText().toString());
		assertFalse(time.highlightEnabled);
	}

	@Test
	public void dependentSwitchesFollowAutoRunAndLock() {
		// Starts with pass-through (0x100) and lock (0x40) both set.
		MainActivity.flags = 0x100 | 0x40;
		PrefEtcActivity e = openEtc();
		// auto-run off drops the keep-alive too
		clickRow(e, "valvoto_mini_keepalive");
		clickRow(e, "valvoto_etc_alive");
		assertEquals(0, saved(e).getInt("alive", 0) & 0x20000001);
		// The keep-alive row is unchecked through delayed work, so the looper runs 500 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(((SwitchPreference) e.findPreference("valvoto_mini_keepalive")).isChecked());
		// from API 31 pass-through is forced off with a notice and its row is gone
		MainActivity.flags |= 0x140;
		e = Robolectric.buildActivity(PrefEtcActivity.class).setup().get();
		// The notice names the dropped feature by filling {0} with the pass-through title, and the
		// bit is cleared in storage when the screen opens.
		assertEquals(e.getString(R.string.disabletouchwarn).replace("{0}", e.getString(R.string.passevent)), shadowOf(dialog()).getMessage().toString());
		assertEquals(0, saved(e).getInt("alive", 0) & 0x100);
		assertNull(e.findPreference("valvoto_etc_passevent"));
		// below API 31 pass-through implies the lock, and unlocking drops it
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		// With pass-through already cleared by the previous screen, this also clears the lock, so
		// both start off.
		MainActivity.flags &= ~0x40;
		e = Robolectric.buildActivity(PrefEtcActivity.class).setup().get();
		SwitchPreference pass = (SwitchPreference) e.findPreference("valvoto_etc_passevent");
		clickRow(e, "valvoto_etc_passevent");
		assertEquals(e.getString(R.string.passevent_warn), shadowOf(dialog()).getMessage().toString());
		// Turning pass-through on sets the lock too: both bits of mask 0x140.
		assertEquals(0x140, saved(e).getInt("alive", 0) & 0x140);
		assertTrue(pass.isChecked() && ((SwitchPreference) e.findPreference("valvoto_etc_lockmini")).isChecked());
		clickRow(e, "valvoto_etc_lockmini");
		assertEquals(e.getString(R.string.lockmini_warn), shadowOf(dialog()).getMessage().toString());
		// Unlocking clears both bits, so pass-through is never stored without the lock here.
		assertEquals(0, saved(e).getInt("alive", 0) & 0x140);
		assertFalse(pass.isChecked());
	}

	@Test
	public void miniLayoutListAsksForLocationFromDefaultLayoutInKorea() {
		PrefEtcActivity e = openEtc();
		ListPreference layout = (ListPreference) e.findPreference("valvoto_minilayout");
		// Nine modes are offered at the default SDK level.
		assertEquals(9, layout.getEntryValues().length);
		pick(e, "valvoto_minilayout", "7");
		// Modes 6 to 8 are kept in the orient value (mask 0x3800, mode 7 gives 0x1000), while
		// lower modes use the alive value (mask 0x3e00, mode 3 gives 0x800); picking one clears
		// the other's bits.
		assertEquals(0x1000, saved(e).getInt("orient", 0) & 0x3800);
		pick(e, "valvoto_minilayout", "3");
		assertEquals(0, MainActivity.orientFlags & 0x3800);
		assertEquals(0x800, saved(e).getInt("alive", 0) & 0x3e00);
		MainActivity.isKoreaLocale = true;
		// refused location: nothing changes and the list returns to the saved mode
		pick(e, "valvoto_minilayout", "6");
		assertEquals(e.getString(R.string.locationperm), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(e).getLastRequestedPermission().requestedPermissions[0]);
		// Delivered by hand with request code 1; the denial is handled through delayed work, hence
		// the idleFor.
		e.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("3", layout.getValue());
		assertEquals(0, MainActivity.orientFlags & 0x3800);
		// the dialog dismissed with the back key: the same
		pick(e, "valvoto_minilayout", "7");
		// Cancelling stands for the back key and must have the same effect as a refusal.
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("3", layout.getValue());
		// granted: the layout is applied
		pick(e, "valvoto_minilayout", "8");
		press(AlertDialog.BUTTON_NEUTRAL);
		e.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Once granted, mode 8 gives 0x2000 and the alive layout bits are cleared.
		assertEquals(0x2000, saved(e).getInt("orient", 0) & 0x3800);
		assertEquals(0, MainActivity.flags & 0x3e00);
		// the default layout clears the layout bits again
		pick(e, "valvoto_minilayout", "0");
		assertEquals(0, saved(e).getInt("orient", 0) & 0x3800);
		// before API 26 only modes 0 to 5 are offered
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		e = Robolectric.buildActivity(PrefEtcActivity.class).setup().get();
		layout = (ListPreference) e.findPreference("valvoto_minilayout");
		// Below API 26 only six entries remain, and the value shows "0" because the default layout
		// was the last one picked.
		assertEquals(6, layout.getEntries().length);
		assertEquals("0", layout.getValue());
	}

	@Test
	public void positionListResetsSavedPosition() {
		PrefEtcActivity e = openEtc();
		// Both the saved position and the live window position are seeded so the test can check
		// that all of them are reset.
		saved(e).edit().putInt("w-x", 40).putInt("w-y", 60).commit();
		FloatingWindow.posX = 40;
		FloatingWindow.layoutParams = new WindowManager.LayoutParams();
		FloatingWindow.layoutParams.y = 60;
		pick(e, "valvoto_minipos", "3");
		assertEquals(0x10000, saved(e).getInt("alive", 0) & 0x27c000);
		// Each saved key defaults to 1 when read back, so a sum of zero proves that both keys were
		// written as 0 and that both live values were reset.
		assertEquals(0, FloatingWindow.posX + FloatingWindow.layoutParams.y + saved(e).getInt("w-x", 1) + saved(e).getInt("w-y", 1));
		pick(e, "valvoto_minipos", "6");
		// Position 6 is bit 0x200000 inside mask 0x27c000, replacing the bit for position 3.
		assertEquals(0x200000, MainActivity.flags & 0x27c000);
	}

	@Test
	public void homeButtonAsksForOverlayAndNotificationPermissions() {
		PrefEtcActivity e = openEtc();
		SwitchPreference home = (SwitchPreference) e.findPreference("valvoto_etc_homebuttonon");
		// overlay refused: the switch goes back off
		clickRow(e, "valvoto_etc_homebuttonon");
		// Overlay drawing is not yet allowed, so a notice appears first; its positive button
		// declines and the switch turns back off.
		assertEquals(e.getString(R.string.nooverlay_desc), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(home.isChecked());
		// overlay granted in the system screen, notifications asked next
		clickRow(e, "valvoto_etc_homebuttonon");
		// The negative button opens the system overlay screen for a result.
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent overlay = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		// The grant is simulated before the result arrives, and notifications are disabled so that
		// the next prompt appears.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(e.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		shadowOf(e).receiveResult(overlay, Activity.RESULT_OK, null);
		assertEquals(e.getString(R.string.miniwatch_noti_desc), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(e).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 2 carries the notification grant; only then is bit 0x4000 saved and the
		// switch left on.
		e.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(0x4000, saved(e).getInt("orient", 0) & 0x4000);
		assertTrue(home.isChecked());
		// the home-key watcher is listening
		assertFalse(shadowOf(e.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty());
		clickRow(e, "valvoto_etc_homebuttonon");
		assertTrue(shadowOf(e.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).isEmpty());
		assertEquals(0, saved(e).getInt("orient", 0) & 0x4000);
	}
}
