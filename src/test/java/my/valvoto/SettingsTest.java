package my.valvoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {
	@Before
	public void resetSettingsStatics() {
		MainActivity.isKoreaLocale = false;
		PrefEtcActivity.grantedAction = null;
		PrefEtcActivity.deniedAction = null;
		// a version check left running by an earlier test would write the cache meanwhile
		waitFor(() -> MainActivity.pool.getActiveCount() == 0, 10000);
	}

	/** The main screen from the launcher, its must-update notice answered, then its settings button. */
	PrefActivity openSettings() {
		MainActivity a = startMain();
		press(AlertDialog.BUTTON_POSITIVE);
		a.findViewById(R.id.settingBtn).performClick();
		return Robolectric.buildActivity(PrefActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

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
		shadowOf(dialog()).clickOnItem(((ListPreference) a.findPreference(key)).findIndexOfValue(value));
		idle();
	}

	static SharedPreferences saved(android.content.Context c) {
		return c.getSharedPreferences("valvoto-pref", 0);
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	@Test
	public void settingsShowRowsAndLatestVersionFromServer() {
		PrefActivity p = openSettings();
		assertEquals("-1", ((ListPreference) p.findPreference("valvoto_theme")).getValue());
		assertEquals("90", ((ListPreference) p.findPreference("valvoto_opacity")).getValue());
		assertNull(p.findPreference("valvoto_calendar_setup"));
		Preference version = p.findPreference("valvoto_version");
		assertEquals(p.getString(R.string.versioninfo).replace("{0}", "1.7.16"), version.getTitle());
		assertTrue(waitFor(() -> version.getSummary() != null, 10000));
		assertEquals(p.getString(R.string.latestver), version.getSummary().toString());
		assertEquals(today() + "/1.7.16", saved(p).getString("latestver", null));
		clickRow(p, "valvoto_version");
		assertEquals("https://blog.example/valvoto", shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void themeOffersVariantsAndMainUsesItAfterRestart() {
		PrefActivity p = openSettings();
		MainActivity first = main.get();
		// 0 and 1 go straight to the restart prompt; declining keeps the saved choice
		pick(p, "valvoto_theme", "1");
		assertEquals(1, saved(p).getInt("theme", 0));
		assertEquals(p.getString(R.string.restart_desc), shadowOf(dialog()).getMessage().toString());
		dialog().cancel();
		// negative themes: three variants
		pick(p, "valvoto_theme", "-1");
		assertEquals(p.getString(R.string.selectbg3), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(-101, MainActivity.theme);
		dialog().cancel();
		// themes above 1: two variants, the second is +100
		pick(p, "valvoto_theme", "3");
		assertEquals(android.view.View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals(103, saved(p).getInt("theme", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(first.isFinishing());
		Intent restart = shadowOf(first).getNextStartedActivity();
		main.pause().stop().destroy();
		MainActivity.theme = 0;
		main = Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals(103, MainActivity.theme);
		// theme 103: fixed hue of hour 1 (30°), night colours
		int bg = ((android.graphics.drawable.ColorDrawable) main.get().findViewById(R.id.bg).getBackground()).getColor();
		assertEquals(Color.HSVToColor(new float[] {30, 0.5f, 0.1f}), bg);
	}

	@Test
	public void opacityKeepsHighBytesAndMiniSizeKeepsOneBit() {
		PrefActivity p = openSettings();
		MainActivity.opacity = 0x10100 | 90;
		pick(p, "valvoto_opacity", "50");
		assertEquals(0x10100 | 50, saved(p).getInt("opacity", 0));
		pick(p, "valvoto_minisize", "3");
		assertEquals(0x10, MainActivity.flags & 0x8001c);
		pick(p, "valvoto_minisize", "-1");
		assertEquals(0x80000, saved(p).getInt("alive", 0) & 0x8001c);
		pick(p, "valvoto_minisize", "0");
		assertEquals(0, MainActivity.flags & 0x8001c);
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
		assertEquals("1", below.getValue());
		dialog().cancel();
		idle();
		assertEquals("0", below.getValue());
		assertEquals(0, MainActivity.flags & 0x1000000);
		// dust outside Korea: no location step
		pick(p, "valvoto_below", "2");
		assertEquals(p.getString(R.string.microdust), shadowOf(dialog()).getTitle().toString());
		dialog().cancel();
		pick(p, "valvoto_below", "1");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals(0x9000000, saved(p).getInt("alive", 0) & 0x9000000);
		assertEquals(0, MainActivity.orientFlags & 0x100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent restart = shadowOf(first).getNextStartedActivity();
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, restart).setup();
		assertEquals(android.view.View.VISIBLE, main.get().findViewById(R.id.calendar).getVisibility());
		// while the calendar is chosen, the settings have its entry
		PrefActivity again = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertEquals("1", ((ListPreference) again.findPreference("valvoto_below")).getValue());
		clickRow(again, "valvoto_calendar_setup");
		assertEquals(PrefCalendarActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void versionRowUsesTodaysCacheOrFetchesOrReportsFailure() throws Exception {
		MainActivity a = startMain();
		press(AlertDialog.BUTTON_POSITIVE);
		// today's cache: no fetch, update offered in red with the store link
		MainActivity.latestVersion = today() + "/1.8.0";
		PrefActivity p = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference version = p.findPreference("valvoto_version");
		Spanned summary = (Spanned) version.getSummary();
		assertEquals(p.getString(R.string.updatenow).replace("{0}", "1.8.0"), summary.toString());
		ForegroundColorSpan[] red = summary.getSpans(0, summary.length(), ForegroundColorSpan.class);
		assertEquals(0xFFFF3300, red[0].getForegroundColor());
		assertEquals(summary.length(), summary.getSpanEnd(red[0]));
		clickRow(p, "valvoto_version");
		assertEquals("market://details?id=my.valvoto", shadowOf(p).getNextStartedActivity().getDataString());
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
		try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		System.setProperty("http.nonProxyHosts", "");
		try {
			p = Robolectric.buildActivity(PrefActivity.class).setup().get();
			Preference failed = p.findPreference("valvoto_version");
			assertTrue(waitFor(() -> failed.getSummary() != null, 10000));
			assertEquals(p.getString(R.string.checkfail), failed.getSummary().toString());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		assertNull(MainActivity.latestVersion);
		clickRow(p, "valvoto_version");
		assertEquals("market://details?id=my.valvoto", shadowOf(p).getNextStartedActivity().getDataString());
	}
}
