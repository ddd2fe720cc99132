/*
 * Robolectric tests of the FloatingWindow service, a mini clock drawn over other apps, and of the
 * MainActivity paths that start and stop it. startWindow writes the preferences the service reads,
 * marks the clock as freshly synced, and builds the service through create then startCommand, as
 * the system does. windows() lists the views the shadow window manager holds, so a test can tell
 * whether the clock's root view is on screen. layoutParams, instance and the FineDust statics
 * outlive a single start, so the @Before hook clears them. @After stops any running window and
 * puts back the locale flag captured when the test object was built.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServers;

public class FloatingWindowTest extends AppTestBase {
	Application app;
	ServiceController<FloatingWindow> service;
	/**
	 * Read when JUnit builds the test object, before any test changes it, and restored in
	 * stopWindow.
	 */
	boolean korea = MainActivity.isKoreaLocale;
	/**
	 * Written to the guides preference by startWindow; the hint test changes it before each start.
	 */
	int guides = 2;

	@Before
	public void resetWindowStatics() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		// Expected pixel sizes use this same density, so the dp-to-pixel rounding matches the
		// service's.
		MainActivity.density = app.getResources().getDisplayMetrics().density;
		// layoutParams is static, so it is cleared to keep one test's position and size from
		// reaching the next.
		FloatingWindow.layoutParams = null;
		FloatingWindow.batteryIcon = null;
		FloatingWindow.batteryScale = 0;
		FineDust.servers = null;
		FineDust.stations.clear();
		FineDust.cachedResult = null;
		FineDust.currentStation = null;
		FineDust.timeKey = null;
		FineDust.lastFetchTime = 0;
		FineDust.pm10Level = -1;
		// homeKeyWatcher is private and static, so reflection clears it; otherwise a watcher
		// turned on in one test would still be set in the next.
		Field watcher = MainActivity.class.getDeclaredField("homeKeyWatcher");
		watcher.setAccessible(true);
		watcher.set(null, null);
	}

	@After
	public void stopWindow() {
		// instance is null when a test never started the service.
		if (FloatingWindow.instance != null)
			FloatingWindow.instance.stopWindow();
		MainActivity.isKoreaLocale = korea;
	}

	/** Stores the settings as the settings screens do and starts the service as the system does. */
	FloatingWindow startWindow(int flags, int orient, boolean h24, int opacity) {
		app.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit().putInt("alive", flags)
			.putInt("orient", orient).putBoolean("h24", h24).putInt("opacity", opacity).putInt("guides", guides)
			.putString("latlon", "37.5663\t126.9779").commit();
		// A zero skew with a current lastSyncMillis stands for a sync just made; a null skew means
		// no sync, as the permission test shows.
		MainActivity.skewMillis = 0L;
		MainActivity.lastSyncMillis = System.currentTimeMillis();
		// create must come before startCommand; the arguments are no flags and start id 1.
		service = Robolectric.buildService(FloatingWindow.class).create().startCommand(0, 1);
		return service.get();
	}

	List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Builds an event at the current uptime with meta state 0 and dispatches it straight to
		// the view.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 50, 50);
		touch(v, MotionEvent.ACTION_UP, 50, 50);
		// The 200 ms idle lets any timeout the view posted on the tap run before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity startSynced() {
		MainActivity a = startMain();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The positive button closes the first dialog; the wait then holds for up to 15 s until a
		// skew is set and syncing has ended.
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && !MainActivity.syncing, 15000));
		return a;
	}

	// showFloating starts the service; notification, window, hint, ticking synced clock.
	@Test
	public void showFloatingStartsWindowWithSyncedClock() throws Exception {
		// The time server reports three hours ahead, so the clock text must show that offset.
		StandInServers.setNtpOffsetMillis(3 * 3600_000L);
		MainActivity a = startSynced();
		a.findViewById(R.id.resizeBtn).performClick();
		// Pressing resize finishes the activity and leaves a service start on the application; the
		// service is then built from that very intent.
		assertTrue(a.isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FloatingWindow.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(FloatingWindow.class, started).create().startCommand(0, 1);
		FloatingWindow fw = service.get();

		Notification n = shadowOf(fw).getLastForegroundNotification();
		// Foreground notification id 1003 on channel my.valvoto; tapping it reopens MainActivity
		// with the from-service extra.
		assertEquals(1003, shadowOf(fw).getLastForegroundNotificationId());
		assertEquals("my.valvoto", n.getChannelId());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("my.valvoto"));
		assertEquals(R.drawable.noti, n.getSmallIcon().getResId());
		assertEquals(fw.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		assertTrue(tapped.getBooleanExtra("from-service", false));

		assertTrue(windows().contains(fw.clockView.getRootView()));
		// At first the hint is shown and the clock is hidden.
		assertEquals(View.VISIBLE, fw.hintView.getVisibility());
		assertEquals(fw.getString(R.string.doubletap), fw.hintView.getText().toString());
		assertEquals(View.GONE, fw.clockView.getVisibility());
		// After 3 s the hint gives way to the clock. The expected text is the time three hours
		// ahead, less 2 s of slack, so a minute turning during the check does not fail it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SimpleDateFormat format = new SimpleDateFormat("h:mm", Locale.ENGLISH);
		assertTrue(waitFor(() -> fw.clockView.text != null
			&& fw.clockView.text.startsWith(format.format(new Date(System.currentTimeMillis() + 3 * 3600_000L - 2000)))
			&& fw.clockView.getVisibility() == View.VISIBLE, 5000));
		String first = fw.clockView.text;
		// A change of text proves the clock ticks.
		assertTrue(waitFor(() -> !first.equals(fw.clockView.text), 3000));

		// An app screen coming to the front stops the mini clock.
		startMain();
		// The window is gone and the service has stopped itself.
		assertFalse(windows().contains(fw.clockView.getRootView()));
		assertTrue(shadowOf(fw).isStoppedBySelf());
	}

	// showFloating refuses without a sync, asks for notifications and the overlay, and goes on once granted.
	@Test
	public void showFloatingNeedsSyncAndPermissions() {
		MainActivity a = startSynced();
		View button = a.findViewById(R.id.resizeBtn);
		// With no skew, resize refuses and shows the noskew toast.
		MainActivity.skewMillis = null;
		button.performClick();
		assertEquals(a.getString(R.string.noskew), ShadowToast.getTextOfLatestToast());
		MainActivity.skewMillis = 0L;
		// With notifications off, the prompt's negative button requests POST_NOTIFICATIONS. The
		// for-result start is drained so the next one read is the overlay screen.
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		button.performClick();
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(a).getNextStartedActivityForResult();
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
		ShadowSettings.setCanDrawOverlays(false);
		// Without overlay permission nothing starts and the activity stays open; the prompt's
		// negative button opens the overlay settings.
		button.performClick();
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		// Returning from settings with the permission granted finishes the activity and starts the
		// service.
		shadowOf(a).receiveResult(settings, 0, null);
		assertTrue(a.isFinishing());
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	// Hint only for the first two starts.
	@Test
	public void hintShownForFirstTwoStartsOnly() {
		// guides holds 0x30 plus a start count. At counts 0 and 1 the hint shows and clockUpdater
		// stays null; at 2 neither happens. Each start stores the count plus one, capped at 2, so
		// count 0 leaves 0x31.
		for (int count = 0; count < 3; count++) {
			guides = 0x30 | count;
			FloatingWindow fw = startWindow(0, 4, true, 90);
			assertEquals(count < 2, fw.getString(R.string.doubletap).equals(fw.hintView.getText().toString()));
			assertEquals(count < 2, fw.clockUpdater == null);
			assertEquals(0x30 | Math.min(count + 1, 2), MainActivity.guideFlags);
			fw.stopWindow();
		}
	}

	// layout modes 0 to 8 in 24- and 12-hour widths.
	@Test
	public void layoutModesBuildTheirViewsAndSizes() {
		// flags bit, orientFlags bit, width dp (24h), height dp, 12h extra, icon, dust, date
		int[][] modes = {
			{0, 0, 173, 40, 5, 0, 0, 1}, {0x200, 0, 89, 50, 0, 1, 0, 1}, {0x400, 0, 177, 24, 5, 1, 0, 1},
			{0x800, 0, 123, 24, 5, 1, 0, 0}, {0x1000, 0, 146, 24, 5, 0, 0, 1}, {0x2000, 0, 78, 24, 5, 0, 0, 0},
			{0, 0x800, 98, 50, 0, 0, 1, 1}, {0, 0x1000, 190, 24, 5, 0, 1, 1}, {0, 0x2000, 136, 24, 5, 0, 1, 0}};
		// Pixels are (int)(dp * density + 0.5f), so 173 dp at density 2 gives 346. In 12-hour mode
		// m[4] dp is added to the width first.
		float d = MainActivity.density;
		for (int[] m : modes) {
			for (boolean h24 : new boolean[] {true, false}) {
				FloatingWindow fw = startWindow(m[0], 4 | m[1], h24, 90);
				String what = Integer.toHexString(m[0]) + "/" + Integer.toHexString(m[1]) + " " + h24;
				assertEquals(what, (int) ((m[2] + (h24 ? 0 : m[4])) * d + 0.5f), FloatingWindow.layoutParams.width);
				assertEquals(what, (int) (m[3] * d + 0.5f), FloatingWindow.layoutParams.height);
				assertEquals(what, m[5] == 1, fw.iconView != null);
				assertEquals(what, m[6] == 1, fw.dustView != null);
				assertEquals(what, m[7] == 1, fw.dateView != null);
				// modes[0] is compared by reference; only that first mode, with no bits set,
				// builds a title view.
				assertEquals(what, m == modes[0], fw.titleView != null);
				fw.stopWindow();
			}
		}
	}

	// Size setting scales the window; opacity sets its alpha.
	@Test
	public void sizeSettingScalesAndOpacitySetsAlpha() {
		// 0x80000 shrinks, no bit leaves the base size, and 0x4, 0x8 and 0x10 enlarge it. The base
		// 78 dp is rounded to pixels first, then scaled and truncated: 78 px times 1.2 gives 93.
		// The opacity value carries 60 in its low bits, which is read as alpha 0.6.
		int[] bits = {0x80000, 0, 0x4, 0x8, 0x10};
		float[] scales = {0.8f, 1, 1.2f, 1.5f, 2};
		for (int i = 0; i < bits.length; i++) {
			startWindow(0x2000 | bits[i], 4, true, 0x10100 | 60);
			assertEquals((int) ((int) (78 * MainActivity.density + 0.5f) * scales[i]), FloatingWindow.layoutParams.width);
			assertEquals(0.6f, FloatingWindow.layoutParams.alpha, 0.001f);
			FloatingWindow.instance.stopWindow();
		}
	}

	// battery broadcasts redraw the icon with the level, the charging icon while charging.
	@Test
	public void batteryBroadcastRedrawsIcon() {
		FloatingWindow fw = startWindow(0x200, 4, true, 90);
		// Each case is level, scale and battery status, and drawn lists the name pieces the
		// bitmap's description must contain. Only status 2, charging, draws battery_charge. 45 of
		// 50 is 90 percent and is drawn as n90 and n0; 23 of 100 is drawn as n20 and n3.
		int[][] cases = {{45, 50, 2}, {45, 50, 3}, {100, 100, 5}, {23, 100, 3}, {7, 100, 3}};
		String[][] drawn = {{"/battery_charge ", "width=15.0 "}, {"/battery_n90 ", "/battery_n0 ", "width=15.0 "},
			{"/battery_n100 ", "/battery_n00 ", "/battery_n0 "}, {"/battery_n20 ", "/battery_n3 "}, {"/battery_n7 "}};
		for (int i = 0; i < cases.length; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, cases[i][0])
				.putExtra(BatteryManager.EXTRA_SCALE, cases[i][1]).putExtra(BatteryManager.EXTRA_STATUS, cases[i][2]));
			shadowOf(Looper.getMainLooper()).idle();
			String icon = shadowOf(((BitmapDrawable) fw.iconView.getDrawable()).getBitmap()).getDescription();
			for (String part : drawn[i])
				assertTrue(i + ": " + icon, icon.contains(part));
			assertEquals(i == 0, icon.contains("battery_charge"));
		}
	}

	// dust badge from the data host in Korea.
	@Test
	public void dustBadgeShowsGradeFromDataHostInKorea() {
		MainActivity.isKoreaLocale = true;
		// 0x800 in orient shows the dust badge, which in Korea is filled from the data host's
		// record.
		FloatingWindow fw = startWindow(0, 4 | 0x800, true, 90);
		assertTrue(waitFor(() -> !fw.dustUnavailable && !" - ".equals(fw.dustView.getText().toString()), 10000));
		assertEquals("중구", FineDust.cachedResult[2]);
		assertEquals(fw.getString(FineDust.getGradeLabel()), fw.dustView.getText().toString());
		// a move brings back the same station's record, now with a PM10 that is not a number
		FineDust.cachedResult[3] = "-";
		// locationChanged makes the 11 s advance refetch, and the cached record's '-' turns the
		// badge into the placeholder.
		FineDust.locationChanged = true;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(waitFor(() -> " - ".equals(fw.dustView.getText().toString()), 10000));
	}

	// Dust badge from the city feed elsewhere.
	@Test
	public void dustBadgeShowsGradeFromCityFeedElsewhere() {
		MainActivity.isKoreaLocale = false;
		FloatingWindow fw = startWindow(0, 4 | 0x2000, true, 90);
		assertTrue(waitFor(() -> !fw.dustUnavailable && !" - ".equals(fw.dustView.getText().toString()), 10000));
		assertTrue(FineDust.pm10Level > 0);
		assertEquals(fw.getString(FineDust.getGradeLabel()), fw.dustView.getText().toString());
	}

	// Placeholder when no reading is at hand; the loop restarts on screen on.
	@Test
	public void dustBadgePlaceholderWithoutReading() {
		MainActivity.isKoreaLocale = true;
		// A server list that cannot answer leaves no reading, so the loop ends with
		// dustUnavailable set and the badge at " - ".
		FineDust.servers = new String[] {"localhost:1"};
		FloatingWindow fw = startWindow(0, 4 | 0x800, true, 90);
		assertTrue(waitFor(() -> fw.dustView.getTextScaleX() == 1f && !fw.dustLoopRunning, 10000));
		assertTrue(fw.dustUnavailable);
		assertEquals(" - ", fw.dustView.getText().toString());
		FineDust.servers = null;
		// Screen on restarts the loop, which finds a reading now that servers is null again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(waitFor(() -> !fw.dustUnavailable && !" - ".equals(fw.dustView.getText().toString()), 10000));
	}

	// drag within the screen, lock, presets, saved position, rotation.
	@Test
	public void dragMovesWithinScreenUnlessLocked() {
		FloatingWindow fw = startWindow(0x2000, 4, true, 90);
		View root = fw.clockView.getRootView();
		WindowManager.LayoutParams lp = FloatingWindow.layoutParams;
		// The window moves by the pointer's offset from the down point, (30, 50). A far move is
		// clamped to minX and maxY.
		touch(root, MotionEvent.ACTION_DOWN, 100, 100);
		touch(root, MotionEvent.ACTION_MOVE, 130, 150);
		assertEquals(30, lp.x);
		assertEquals(50, lp.y);
		touch(root, MotionEvent.ACTION_MOVE, -5000, 5000);
		assertEquals(fw.minX, lp.x);
		assertEquals(fw.maxY, lp.y);
		touch(root, MotionEvent.ACTION_UP, -5000, 5000);
		fw.stopWindow();
		// After the release and the stop, w-x holds the clamped x.
		assertEquals(fw.minX, app.getSharedPreferences("valvoto-pref", 0).getInt("w-x", 0));
		// The saved position comes back.
		root = startWindow(0x2000 | 0x40, 4, true, 90).clockView.getRootView();
		assertEquals(fw.minX, FloatingWindow.layoutParams.x);
		assertEquals(fw.maxY, FloatingWindow.layoutParams.y);
		touch(root, MotionEvent.ACTION_DOWN, 100, 100);
		touch(root, MotionEvent.ACTION_MOVE, 200, 200);
		assertEquals(fw.minX, FloatingWindow.layoutParams.x);
	}

	@Test
	public void presetCornersPlaceWindow() {
		// Preset bits; for index i the expected x and y come from the parallel arrays, and index
		// 0, with no preset, stays at 0.
		int[] bits = {0, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x200000};
		for (int i = 0; i < bits.length; i++) {
			FloatingWindow fw = startWindow(0x2000 | bits[i], 4, true, 90);
			int[] expected = {new int[] {0, fw.minX, 0, fw.maxX, fw.minX, 0, fw.maxX}[i],
				new int[] {0, fw.minY, fw.minY, fw.minY, fw.maxY, fw.maxY, fw.maxY}[i]};
			assertEquals("preset " + i, expected[0], FloatingWindow.layoutParams.x);
			assertEquals("preset " + i, expected[1], FloatingWindow.layoutParams.y);
			// minX and minY are negative, so presets can place the window on either side of 0.
			assertTrue(fw.minX < 0 && fw.minY < 0);
			// Zeroed after each start, so the next preset cannot pass on leftover values.
			FloatingWindow.layoutParams.x = FloatingWindow.layoutParams.y = 0;
			fw.stopWindow();
		}
	}

	@Test
	public void rotationKeepsRelativePositionOrHidesInLandscape() {
		FloatingWindow fw = startWindow(0x2000, 4, true, 90);
		// Halfway across and at the top. After rotating, x follows the larger maxX to its half,
		// within one pixel, and y stays at minY.
		FloatingWindow.layoutParams.x = fw.maxX / 2;
		FloatingWindow.layoutParams.y = fw.minY;
		int oldMaxX = fw.maxX;
		RuntimeEnvironment.setQualifiers("+land");
		fw.onConfigurationChanged(app.getResources().getConfiguration());
		assertTrue(fw.maxX > oldMaxX);
		assertEquals(fw.maxX / 2f, FloatingWindow.layoutParams.x, 1);
		assertEquals(fw.minY, FloatingWindow.layoutParams.y);
		assertTrue(fw.clockView.isAttachedToWindow());
		fw.stopWindow();
		RuntimeEnvironment.setQualifiers("+port");
		// With 0x400000, landscape removes the window, and returning to portrait reattaches a
		// clock once the looper is idle.
		FloatingWindow hidden = startWindow(0x2000 | 0x400000, 4, true, 90);
		View root = hidden.clockView.getRootView();
		RuntimeEnvironment.setQualifiers("+land");
		hidden.onConfigurationChanged(app.getResources().getConfiguration());
		assertFalse(root.isAttachedToWindow());
		RuntimeEnvironment.setQualifiers("+port");
		hidden.onConfigurationChanged(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hidden.clockView.isAttachedToWindow());
	}

	// double tap opens MainActivity and removes the window.
	@Test
	public void doubleTapOpensMainActivity() {
		FloatingWindow fw = startWindow(0x2000, 4, true, 90);
		View root = fw.clockView.getRootView();
		tap(root);
		// Taps 600 ms apart do not count as a double tap; the third tap follows the second within
		// 200 ms and opens the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		tap(root);
		assertNull(shadowOf(app).getNextStartedActivity());
		tap(root);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("from-service", false));
		assertFalse(windows().contains(root));
		assertTrue(shadowOf(fw).isStoppedBySelf());
		// The skew is cleared on the way out, so the opened activity syncs again and then stays
		// open.
		assertNull(MainActivity.skewMillis);
		main = Robolectric.buildActivity(MainActivity.class, opened).setup();
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && !MainActivity.syncing, 15000));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.get().isFinishing());
	}

	// With the start-mini setting, a launcher start syncs and returns to the mini clock.
	@Test
	public void startMiniSettingSyncsAndReturnsToMiniClock() {
		// 0x100 in opacity is the start-mini setting: a launcher start syncs, finishes and starts
		// the service.
		app.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit().putInt("opacity", 0x100 | 90).commit();
		MainActivity a = startMain();
		assertTrue(waitFor(() -> a.isFinishing(), 15000));
		assertNotNull(MainActivity.skewMillis);
		assertEquals(FloatingWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// screen off/on and unlock with and without keep-alive.
	@Test
	public void screenOffKeepsWindowWithKeepAliveAndResumesOnUnlock() {
		// Flag 1 keeps the window through screen off but stops the ticker. Without 0x20000000 no
		// player is made.
		FloatingWindow fw = startWindow(1, 4, true, 90);
		assertNull(fw.mediaPlayer);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fw.clockView.isAttachedToWindow());
		assertNull(fw.clockUpdater);
		shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
		// Screen on while the keyguard is in restricted input mode does not restart the ticker.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fw.clockUpdater);
		// The window was taken off meanwhile, so unlocking rebuilds it, and its hint holds the one ticker back.
		fw.getSystemService(WindowManager.class).removeView(fw.clockView.getRootView());
		// guides 0x30 sets the start count back to zero, so the rebuilt window shows its hint and
		// starts its ticker only after 3 s.
		app.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit().putInt("guides", 0x30).commit();
		shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(false);
		// A 5 s offset from the time server makes a skew above 4000 proof that a new sync ran.
		StandInServers.setNtpOffsetMillis(5000);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, fw.hintView.getVisibility());
		assertNull(fw.clockUpdater);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull(fw.clockUpdater);
		assertTrue(fw.clockView.isAttachedToWindow());
		// The resumed clock syncs again.
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && MainActivity.skewMillis > 4000, 10000));
	}

	@Test
	public void screenOffRemovesWindowWithoutKeepAlive() {
		FloatingWindow fw = startWindow(0, 4, true, 90);
		// Without flag 1, screen off removes the window and the service stops itself.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(windows().contains(fw.clockView.getRootView()));
		assertTrue(shadowOf(fw).isStoppedBySelf());
	}

	@Test
	public void keepAliveSoundAndMediaSession() {
		// Every media source reports a length of 1000 ms, so the shadow player can prepare and
		// play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// 0x20000000 with keep-alive starts a looping player and an active media session;
		// stopWindow releases both and sets the fields to null.
		FloatingWindow fw = startWindow(1 | 0x20000000, 4, true, 90);
		assertNotNull(fw.mediaPlayer);
		assertTrue(fw.mediaPlayer.isPlaying());
		assertTrue(fw.mediaPlayer.isLooping());
		assertTrue(fw.mediaSession.isActive());
		fw.stopWindow();
		assertNull(fw.mediaPlayer);
		assertNull(fw.mediaSession);
	}

	// home key opens the mini clock; the fifth start offers the setting.
	@Test
	public void homeKeyOpensMiniClock() {
		MainActivity a = startMain();
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
		// The home key is ignored until the watch is turned on.
		app.sendBroadcast(home);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		// The settings screen sets the bit and toggles the watcher.
		MainActivity.orientFlags |= 0x4000;
		MainActivity.toggleHomeKeyWatch(a);
		// Only the homekey reason counts; recentapps leaves the activity open.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		app.sendBroadcast(home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(FloatingWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fifthMiniClockStartOffersHomeKey() {
		// guides 0x40 sets up the start on which resize first offers the home-key setting. The
		// negative button accepts it: 0x4000 is set, guides becomes 0x50, and the mini clock
		// starts.
		app.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit().putInt("guides", 0x40).commit();
		MainActivity a = startSynced();
		a.findViewById(R.id.resizeBtn).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.guide), shadowOf(offer).getTitle().toString());
		assertFalse(a.isFinishing());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue((MainActivity.orientFlags & 0x4000) != 0);
		assertEquals(0x50, MainActivity.guideFlags);
		assertTrue(a.isFinishing());
		assertEquals(FloatingWindow.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
