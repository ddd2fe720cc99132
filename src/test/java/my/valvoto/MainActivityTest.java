/*
 * Exercises MainActivity and its settings dialogs under Robolectric against the time and web
 * servers of StandInServers. start builds the screen and answers the must-update notice; dialog
 * finds a showing alert by its text; restarted follows the app's self-restart into a new
 * controller stored in main. Preferences are written before start to set up each case. Statics on
 * MainActivity and FineDust are reset around each test because they outlive it. Sync tests poll
 * with waitFor for up to 15 s, as the sync result arrives after the screen has started.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import standin.StandInServers;

public class MainActivityTest extends AppTestBase {
	/**
	 * Written back into alive with extra bits ORed in, so a test changes one setting while the
	 * others keep this value.
	 */
	static final int DEFAULT_FLAGS = 268435457;

	/** Statics that some tests here set directly; they outlive a test in the sandbox. */
	@Before
	@After
	public void resetMainStatics() {
		// Runs both before and after each test, so neither a leftover value nor one set by a test
		// leaks into another.
		MainActivity.locale = ValvoToUtils.getDefaultLocale();
		MainActivity.isKoreaLocale = false;
		MainActivity.theme = -201;
		FineDust.pm10Level = FineDust.pm25Level = -1;
	}

	@Test
	public void launcherShowsClockSyncedFromNtp() {
		// With a 2500 ms offset, the measured skew may differ by up to 300 ms, and the sync line
		// begins like slower formatted with 2.5, the offset in seconds.
		StandInServers.setNtpOffsetMillis(2500);
		MainActivity a = startMain();
		assertEquals(View.VISIBLE, a.findViewById(R.id.clock).getVisibility());
		TextView lastSync = a.findViewById(R.id.lastsync);
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && lastSync.getText().length() > 0, 15000));
		assertEquals(2500, MainActivity.skewMillis, 300);
		assertEquals(View.VISIBLE, a.findViewById(R.id.hms).getVisibility());
		assertTrue(lastSync.getText().toString(), lastSync.getText().toString().startsWith(a.getString(R.string.slower).replace("{0}", "2.5").substring(0, 3)));
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
	}

	static String text(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The showing alert whose message (or, for a list, title) is the given text, or null. */
	static AlertDialog dialog(int res) {
		// Idles first so that a dialog posted by the last step is already showing; # is dropped
		// from both sides before comparing messages, and a list dialog matches by its title only.
		idle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()) {
				AlertDialog a = (AlertDialog) d;
				String m = String.valueOf(shadowOf(a).getMessage()).replace("#", ""), t = String.valueOf(shadowOf(a).getTitle());
				if (text(res).replace("#", "").equals(m) || text(res).equals(t) && a.getListView() != null)
					return a;
			}
		// Null means none is showing; press would then throw, so press(dialog(...)) also asserts
		// that the dialog appeared.
		return null;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static void pick(AlertDialog d, int item) {
		shadowOf(d).clickOnItem(item);
		idle();
	}

	static String opened(MainActivity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Reading the next started intent consumes it, so two calls after one start give the data
		// string and then null.
		return i == null ? null : i.getDataString();
	}

	/** Starts the main screen and answers the must-update notice with Cancel. */
	MainActivity start() {
		MainActivity a = startMain();
		// The positive button clears the notice and stays on the screen;
		// mustUpdateNoticeOkOpensStore shows the negative one opening the store.
		press(dialog(R.string.mustupdate), AlertDialog.BUTTON_POSITIVE);
		return a;
	}

	/** The app's own restart: it finishes and starts itself again from the launcher intent. */
	MainActivity restarted(MainActivity a) {
		// The restart is posted with a delay, so 200 ms pass before the old screen finishes; main
		// then holds the new controller, and later calls on main reach the restarted screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		press(dialog(R.string.mustupdate), AlertDialog.BUTTON_POSITIVE);
		return main.get();
	}

	MainActivity synced() {
		MainActivity a = start();
		TextView lastSync = a.findViewById(R.id.lastsync);
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && lastSync.getText().length() > 0, 15000));
		return a;
	}

	@Test
	public void orientationPickIsStoredAndApplied() {
		// With 0x8000 | 9 stored, the screen requests orientation 9, and the first dialog checks
		// position 3, where 9 sits in values.
		prefs().edit().putInt("orient", 0x8000 | 9).commit();
		MainActivity a = start();
		assertEquals(9, a.getRequestedOrientation());
		int[] values = {4, 1, 0, 9, 8};
		// checked = position-- records the picked position before stepping down: first pick 4
		// (value 8), then the next dialog must show 4 checked while 3 is picked.
		for (int position = 4, checked = 3; position >= 0; checked = position--) {
			a.findViewById(R.id.orientBtn).performClick();
			AlertDialog d = dialog(R.string.orientation);
			assertEquals(checked, d.getListView().getCheckedItemPosition());
			pick(d, position);
			// The 0x8000 bit stays set after every pick, both in the static and in the stored
			// value.
			assertEquals(0x8000 | values[position], MainActivity.orientFlags);
			assertEquals(0x8000 | values[position], prefs().getInt("orient", -1));
			assertEquals(values[position], a.getRequestedOrientation());
		}
	}

	@Test
	public void belowChoiceRestartsIntoCalendar() {
		MainActivity a = start();
		a.findViewById(R.id.calBtn).performClick();
		AlertDialog d = dialog(R.string.calendar);
		// Clock is position 0 by default; picking 1 and restarting shows the calendar grid with at
		// least 28 cells and hides the clock.
		assertEquals(0, d.getListView().getCheckedItemPosition());
		pick(d, 1);
		press(dialog(R.string.restart_desc), AlertDialog.BUTTON_POSITIVE);
		MainActivity b = restarted(a);
		assertEquals(View.VISIBLE, b.findViewById(R.id.calendar).getVisibility());
		assertTrue(((android.widget.GridView) b.findViewById(R.id.grid)).getAdapter().getCount() >= 28);
		assertEquals(View.GONE, b.findViewById(R.id.clock).getVisibility());
	}

	@Test
	public void calendarGuideLeadsToBelowChoiceOnce() {
		// A stored run count of 10 shows the calendar guide; its negative button opens the
		// calendar choice.
		prefs().edit().putInt("run", 10).commit();
		MainActivity a = start();
		press(dialog(R.string.calendar_guide), AlertDialog.BUTTON_NEGATIVE);
		pick(dialog(R.string.calendar), 2);
		press(dialog(R.string.restart_desc), AlertDialog.BUTTON_POSITIVE);
		a = restarted(a);
		// After the restart, the guide is not shown again.
		assertNull(dialog(R.string.calendar_guide));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dust).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.clock).getVisibility());
		a.findViewById(R.id.calBtn).performClick();
		AlertDialog d = dialog(R.string.calendar);
		assertEquals(2, d.getListView().getCheckedItemPosition());
		pick(d, 0);
		press(dialog(R.string.restart_desc), AlertDialog.BUTTON_POSITIVE);
		a = restarted(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.clock).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dust).getVisibility());
	}

	@Test
	public void koreanDustChoiceAsksForLocationFirst() {
		MainActivity.isKoreaLocale = true;
		MainActivity a = start();
		a.findViewById(R.id.calBtn).performClick();
		pick(dialog(R.string.calendar), 2);
		// In a Korean locale, picking 2 asks for location first: the neutral button requests it
		// with code 1, and no restart is offered until a grant.
		press(dialog(R.string.locationperm), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		assertNull(dialog(R.string.restart_desc));
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		press(dialog(R.string.restart_desc), AlertDialog.BUTTON_POSITIVE);
		a = restarted(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.dust).getVisibility());
	}

	ActivityController<SkewActivity> openSkew(MainActivity a) {
		a.findViewById(R.id.skewBtn).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SkewActivity.class.getName(), i.getComponent().getClassName());
		// The main screen goes to the back, as it would when the skew screen opens over it.
		main.pause().stop();
		return Robolectric.buildActivity(SkewActivity.class, i).setup();
	}

	/** Clicks the button with that label. */
	static void click(android.app.Activity a, String label) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// findViewsWithText matches any view containing the text, ignoring case, so only a Button
		// whose whole label equals it is clicked; no match fails the test.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	void backToMain(ActivityController<SkewActivity> c) {
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Idles so the work posted as the main screen resumes has run before the caller's asserts.
		main.restart().resume();
		idle();
	}

	static long millisOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Gives the local time of day in ms: 13:05:07.250 becomes ((13 × 60 + 5) × 60 + 7) × 1000
		// + 250 = 47107250.
		return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L + c.get(Calendar.MILLISECOND);
	}

	@Test
	public void skewMovesClockAndShowsInSyncLine() {
		prefs().edit().putInt("alive", DEFAULT_FLAGS | 0x80).putBoolean("h24", true).commit(); // tenths
		MainActivity a = synced();
		ActivityController<SkewActivity> c = openSkew(a);
		// Fifteen taps of + give +1.50 s, so a tap is 100 ms when sec2 is unchecked; in the next
		// test, with sec2 checked, three taps of − give −0.03 s, 10 ms each.
		for (int n = 0; n < 15; n++)
			click(c.get(), "+");
		assertEquals("+1.50 s", ((TextView) c.get().findViewById(R.id.myskew)).getText().toString());
		click(c.get(), text(android.R.string.ok));
		backToMain(c);
		assertEquals(1500, MainActivity.mySkewMillis);
		assertEquals(1500, prefs().getInt("myskew", 0));
		TextView lastSync = a.findViewById(R.id.lastsync);
		assertTrue(lastSync.getText().toString(), lastSync.getText().toString().endsWith("/" + text(R.string.myskew2) + "(+1.50s)"));
		TimeView clock = a.findViewById(R.id.hms);
		// Cleared so the wait sees text drawn after the skew change, not text left from before.
		clock.text = null;
		assertTrue(waitFor(() -> clock.text != null && !clock.text.isEmpty(), 3000));
		String shown = clock.text;
		long expected = millisOfDay(System.currentTimeMillis() + MainActivity.skewMillis + 1500);
		String[] f = shown.split("[:.]");
		// The shown time is H:M:S.t, so f[3] is tenths, each worth 100 ms.
		long at = ((Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1])) * 60 + Integer.parseInt(f[2])) * 1000L + Integer.parseInt(f[3]) * 100;
		// Wraps the gap into [−12 h, 12 h) across midnight: expected 100 and shown 86399900 give
		// (−86399800 + 129600000) % 86400000 − 43200000 = 200, i.e. 200 ms behind rather than
		// almost a day.
		long diff = (expected - at + 86400000L * 3 / 2) % 86400000L - 43200000L;
		// The shown time is accepted from 200 ms ahead of the expected time to 700 ms behind it.
		assertTrue(shown + " vs " + expected, diff > -200 && diff < 700);
	}

	@Test
	public void skewStepCheckboxIsKeptAndCancelKeepsOldValue() {
		MainActivity a = synced();
		ActivityController<SkewActivity> c = openSkew(a);
		TextView value = c.get().findViewById(R.id.myskew);
		assertEquals("0.00 s", value.getText().toString());
		((CheckBox) c.get().findViewById(R.id.sec2)).setChecked(true);
		for (int n = 0; n < 3; n++)
			click(c.get(), "-");
		assertEquals("-0.03 s", value.getText().toString());
		// Cancel drops the −0.03 s but keeps the sec2 choice, stored as bit 0x20 of alive.
		click(c.get(), text(android.R.string.cancel));
		backToMain(c);
		assertEquals(0, MainActivity.mySkewMillis);
		assertEquals(0x20, prefs().getInt("alive", 0) & 0x20);
		c = openSkew(a);
		CheckBox box = c.get().findViewById(R.id.sec2);
		assertTrue(box.isChecked());
		box.setChecked(false);
		for (int n = 0; n < 3; n++)
			click(c.get(), "-");
		click(c.get(), text(android.R.string.ok));
		backToMain(c);
		// Unchecked again, three taps of − give −300 ms, the bit is cleared, and the sync line
		// ends with the new value.
		assertEquals(-300, MainActivity.mySkewMillis);
		assertEquals(0, prefs().getInt("alive", 0) & 0x20);
		assertTrue(((TextView) a.findViewById(R.id.lastsync)).getText().toString().endsWith("(-0.30s)"));
	}

	@Test
	public void faqOpensGuidePages() {
		MainActivity a = start();
		a.findViewById(R.id.faqBtn).performClick();
		// Negative opens the guide page and positive the battery page, both as view intents.
		press(dialog(R.string.guide_desc), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("https://help.example/guide", opened(a));
		a.findViewById(R.id.faqBtn).performClick();
		press(dialog(R.string.guide_desc), AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://help.example/battery", opened(a));
	}

	@Test
	public void faqKoreanPagesAndNoBrowserToast() {
		MainActivity a = start();
		// The locale is set after start, so only the pages chosen on the following clicks change
		// to their Korean ones.
		MainActivity.locale = Locale.KOREA;
		a.findViewById(R.id.faqBtn).performClick();
		press(dialog(R.string.guide_desc), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("https://help.example/guide-ko", opened(a));
		a.findViewById(R.id.faqBtn).performClick();
		press(dialog(R.string.guide_desc), AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://help.example/battery-ko", opened(a));
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents
		// nothing handles, so each button must fall back to the err toast and start nothing; the
		// toasts are reset each time so the latest one is this click's.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			ShadowToast.reset();
			a.findViewById(R.id.faqBtn).performClick();
			press(dialog(R.string.guide_desc), button);
			assertNull(opened(a));
			assertEquals(text(R.string.err), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void updateNoticeShowsOnceOnFocusAfterVersionChange() {
		// An older stored version with runs behind it shows the updated notice only when the
		// window gains focus, and only once; the stored version is then rewritten.
		prefs().edit().putString("currver", "1.7.0").putInt("run", 3).commit();
		start();
		main.windowFocusChanged(false);
		assertNull(dialog(R.string.updated));
		main.windowFocusChanged(true);
		press(dialog(R.string.updated), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("https://help.example/update", opened(main.get()));
		main.windowFocusChanged(false);
		main.windowFocusChanged(true);
		assertNull(dialog(R.string.updated));
		assertEquals("1.7.16", prefs().getString("currver", null));
	}

	@Test
	public void noUpdateNoticeOnFirstRunOrFrom1715() {
		for (String before : new String[] {null, "1.7.15"}) {
			// Neither a first run nor the listed earlier version shows the notice, though both
			// rewrite the stored version; main is torn down and cleared so the next start begins
			// afresh.
			prefs().edit().putString("currver", before).putInt("run", before == null ? 0 : 3).commit();
			start();
			main.windowFocusChanged(true);
			assertNull(dialog(R.string.updated));
			assertEquals("1.7.16", prefs().getString("currver", null));
			main.pause().stop().destroy();
			main = null;
		}
	}

	@Test
	public void mustUpdateNoticeOkOpensStore() {
		MainActivity a = startMain();
		press(dialog(R.string.mustupdate), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=my.valvoto", opened(a));
	}

	ClosingDialog back(MainActivity a) {
		// Back must be consumed by onKeyDown and open a ClosingDialog instead of leaving.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ClosingDialog && d.isShowing());
		return (ClosingDialog) d;
	}

	static long homeKeyReceivers() {
		// Counts the registered receivers for the close-system-dialogs broadcast, which the
		// home-key watcher listens to.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
			.filter(w -> w.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).count();
	}

	@Test
	public void backKeyYesEndsApp() {
		// With the watcher bit set, one such receiver is registered after start.
		prefs().edit().putInt("orient", 4 | 0x4000).commit(); // home-key watcher on
		MainActivity a = synced();
		assertEquals(1, homeKeyReceivers());
		// Dust levels are set so the test can see Yes reset them to −1.
		FineDust.pm10Level = 40;
		FineDust.pm25Level = 20;
		ClosingDialog d = back(a);
		assertEquals(View.VISIBLE, d.findViewById(R.id.adlayout).getVisibility());
		// Without a rating offer, detail5 reads cancel.
		assertEquals(text(android.R.string.cancel), ((TextView) d.findViewById(R.id.detail5)).getText().toString());
		// Yes finishes the screen, clears the skew and the dust levels, and unregisters the
		// receiver.
		d.findViewById(R.id.yes).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertNull(MainActivity.skewMillis);
		assertEquals(-1, FineDust.pm10Level);
		assertEquals(-1, FineDust.pm25Level);
		assertEquals(0, homeKeyReceivers());
	}

	@Test
	public void backKeyOffersRatingOnEveryFiftiethRunUntilOffered() {
		prefs().edit().putInt("run", 50).commit(); // the 51st run: no offer
		MainActivity a = start();
		back(a).findViewById(R.id.detail5).performClick();
		idle();
		assertNull(dialog(R.string.est_desc));
		assertFalse(a.isFinishing());
		main.pause().stop().destroy();
		// A stored 99 offers rating on back, as 49 does in backKeyRatingOfferOpensMarket, while 50
		// above does not.
		prefs().edit().putInt("run", 99).commit();
		a = start();
		// With this installer package set, the offer opens that store's own link in place of the
		// market link.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("my.valvoto", "com.skt.skaf.A000Z00040");
		TextView detail = back(a).findViewById(R.id.detail5);
		assertEquals(text(R.string.est_close), detail.getText().toString());
		detail.performClick();
		press(dialog(R.string.est_desc), AlertDialog.BUTTON_POSITIVE);
		assertEquals("onestore://common/product/0000686744", opened(a));
		// Once accepted, estimated is stored, and detail5 reads cancel again on the next back.
		assertTrue(prefs().getBoolean("estimated", false));
		detail = back(a).findViewById(R.id.detail5);
		assertEquals(text(android.R.string.cancel), detail.getText().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void backKeyRatingOfferOpensMarket() {
		prefs().edit().putInt("run", 49).commit();
		MainActivity a = start();
		back(a).findViewById(R.id.detail5).performClick();
		press(dialog(R.string.est_desc), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=my.valvoto", opened(a));
	}

	static int tint(View button, int state) {
		StateListDrawable icon = (StateListDrawable) ((ImageButton) button).getDrawable();
		// Index 1 is the normal state and 0 the pressed one, in the order checkTheme passes them.
		return ((PorterDuffColorFilter) icon.getStateDrawable(state).getColorFilter()).getColor();
	}

	static int hsv(int hour, float saturation, float value) {
		// The hue moves 30° an hour and repeats every 12 hours: hours 3 and 15 both give 90°, and
		// hour 12 gives 0°.
		return Color.HSVToColor(new float[] {(hour % 12) * 30, saturation, value});
	}

	/** Theme, then background, text, clock digits, icon (normal, pressed). */
	MainActivity checkTheme(int theme, int opacity, int... colors) {
		// Main is torn down and nulled at the end, so each call starts a fresh screen with the new
		// preferences.
		prefs().edit().putInt("theme", theme).putInt("opacity", opacity).commit();
		MainActivity a = start();
		assertEquals(colors[0], ((android.graphics.drawable.ColorDrawable) a.findViewById(R.id.bg).getBackground()).getColor());
		assertEquals(colors[1], ((TextView) a.findViewById(R.id.date)).getCurrentTextColor());
		assertEquals(colors[2], ((TimeView) a.findViewById(R.id.hms)).paint.getColor());
		assertEquals(colors[3], tint(a.findViewById(R.id.settingBtn), 1));
		assertEquals(colors[4], tint(a.findViewById(R.id.settingBtn), 0));
		// A zero in the 0xff0000 bits of opacity turns on the analog clock's red colour and the
		// time view's highlight: 90 does, while 90 | 0x10000 does not.
		boolean red = (opacity & 0xff0000) == 0;
		assertEquals(red, ((AnalogClock) a.findViewById(R.id.clock)).redColor);
		assertEquals(red, ((TimeView) a.findViewById(R.id.hms)).highlightEnabled);
		main.pause().stop().destroy();
		main = null;
		return a;
	}

	@Test
	public void themesColourMainScreen() {
		// Theme 1 puts light text on black and theme 0 is its inverse, with the icon tints swapped
		// between normal and pressed.
		checkTheme(1, 90 | 0x10000, Color.BLACK, 0xffbababa, Color.WHITE, 0xffefefef, 0xff444444);
		checkTheme(0, 90, Color.WHITE, 0xff606060, Color.BLACK, 0xff444444, 0xffefefef);
		// 105: the hue of hour 3, night; 3: the hue of hour 1, day
		int text = hsv(3, 0.1f, 1);
		checkTheme(105, 90, hsv(3, 0.5f, 0.1f), text, hsv(3, 0.2f, 1), text, hsv(3, 0.1f, 0.7f));
		text = hsv(1, 0.4f, 0.2f);
		checkTheme(3, 90, hsv(1, 0.1f, 1), text, hsv(1, 0.5f, 0.2f), text, hsv(1, 0.4f, 0.5f));
	}

	@Test
	public void hourThemesFollowTheHour() {
		// default theme: night from 19 to 6; the hue moves 30 degrees an hour
		MainActivity.theme = -201;
		// Hour 6 is still night and hour 19 already is, so both ends are included.
		for (int hour = 0; hour < 24; hour++) {
			boolean night = hour <= 6 || hour >= 19;
			assertEquals(night, MainActivity.isNightMode(hour));
			assertEquals(night ? hsv(hour, 0.5f, 0.1f) : hsv(hour, 0.1f, 1), MainActivity.computeBackgroundColor(hour));
			assertEquals(night ? hsv(hour, 0.1f, 1) : hsv(hour, 0.4f, 0.2f), MainActivity.computeTextColor(hour));
		}
		// -101 always night, -1 always day
		MainActivity.theme = -101;
		assertTrue(MainActivity.isNightMode(12));
		assertEquals(hsv(12, 0.5f, 0.1f), MainActivity.computeBackgroundColor(12));
		MainActivity.theme = -1;
		assertFalse(MainActivity.isNightMode(23));
		assertEquals(hsv(23, 0.1f, 1), MainActivity.computeBackgroundColor(23));
	}

	@Test
	@Config(qualifiers = "w900dp-h1400dp-mdpi")
	public void largeScreenGetsBigIcons() {
		MainActivity a = start();
		assertTrue(MainActivity.screenSize >= 10);
		ImageButton settings = a.findViewById(R.id.settingBtn);
		// At mdpi one dp is one pixel, so the 64 icon width and the 70 and 129 button widths are
		// compared directly.
		assertEquals(64, ((StateListDrawable) settings.getDrawable()).getStateDrawable(1).getIntrinsicWidth());
		assertEquals(70, settings.getLayoutParams().width);
		assertEquals(129, a.findViewById(R.id.skewBtn).getLayoutParams().width);
	}

	@Test
	public void noSyncShowsDeviceTimeUntilSyncIsTurnedOn() {
		// Bit 2 of alive turns sync off; the 5000 ms offset would show if a sync ran.
		prefs().edit().putInt("alive", DEFAULT_FLAGS | 2).commit();
		StandInServers.setNtpOffsetMillis(5000);
		MainActivity a = start();
		// Waits 1.5 s for any sign of a sync and expects none: the skew stays a non-null 0, and
		// syncing stays false.
		assertFalse(waitFor(() -> MainActivity.skewMillis == null || MainActivity.skewMillis != 0 || MainActivity.syncing, 1500));
		TextView lastSync = a.findViewById(R.id.lastsync);
		assertEquals(text(R.string.nosync_desc2), lastSync.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.helpbtns1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.hms).getVisibility());
		// an hour on screen: the clock's ticker finds the last sync old and still doesn't sync
		MainActivity.lastSyncMillis -= 61 * 60 * 1000L;
		assertFalse(waitFor(() -> MainActivity.skewMillis != 0 || MainActivity.syncing, 2500));
		// shown again, the hour starts anew; sync turned on within it syncs on the way back
		main.pause().resume().pause();
		PrefEtcActivity e = Robolectric.buildActivity(PrefEtcActivity.class).setup().get();
		SettingsTest.clickRow(e, "valvoto_etc_nosync");
		e.finish();
		main.resume();
		// Back on the screen, sync runs and finds the 5000 ms offset.
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && MainActivity.skewMillis != 0 && lastSync.getText().length() > 0, 15000));
		assertEquals(5000, MainActivity.skewMillis, 300);
		assertTrue(lastSync.getText().toString().startsWith(text(R.string.slower).substring(0, 15)));
	}

	@Test
	public void failedSyncShowsRetryWhichSyncsLater() {
		StandInServers.setNtpEnabled(false);
		MainActivity a = start();
		View retry = a.findViewById(R.id.helpbtns1);
		// With the time server off, the retry buttons appear within 20 s, syncfail is shown and
		// there is no skew.
		assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE, 20000));
		assertEquals(text(R.string.syncfail), ((TextView) a.findViewById(R.id.syncView)).getText().toString());
		assertNull(MainActivity.skewMillis);
		StandInServers.setNtpEnabled(true);
		// Once the server is back, retry syncs within 8 s.
		retry.performClick();
		assertTrue(waitFor(() -> MainActivity.skewMillis != null, 8000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.hms).getVisibility());
	}
}
