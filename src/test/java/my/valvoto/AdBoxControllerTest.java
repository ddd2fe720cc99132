/*
 * Drives AdBoxController through Robolectric activities while StandInServers serves the remote
 * config text. The tests check the step rotation, how the config is parsed, kept and refreshed by
 * period, how boxes are sized, the placeholder colours, and when the interstitial loads and shows.
 * Private statics and fields such as stepIndex, activeTypes and configLoading are read by
 * reflection, and the main looper runs on virtual time through idle. resetAds clears the
 * controller statics before each test. settle waits for every background fetch to end before it
 * restores the served texts, the theme and the screen size, so no test sees another's state.
 */
package my.valvoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServers;

public class AdBoxControllerTest extends AppTestBase {
	/**
	 * Name under which the config text is served. setText replaces it for one test; with no
	 * setText the default checked in remoteConfigIsFetchedOncePerPeriodAndKeptWithItsTime is
	 * served.
	 */
	static final String CONFIG = "1.7.15.txt";
	/**
	 * Types the controller falls back to when the config is "-", when the fetch fails, or when a
	 * list has an odd count of numbers.
	 */
	static final int[] DEFAULT_TYPES = {2, 20, 0, 10};
	int savedTheme, savedScreenSize;

	@Before
	public void resetAds() {
		AdBoxController.releaseAll();
		// Zeroed as a fresh process has them, because statics outlive a test in the sandbox;
		// boxSizesFollowRequestedHeightScreenAndOrientation does the same before it switches to
		// tablet qualifiers.
		AdBoxController.density = 0;
		ValvoToUtils.density = 0;
		MainActivity.latestAd = null;
		// Tests overwrite screenSize and theme, so both are saved here and settle puts them back.
		savedScreenSize = MainActivity.screenSize;
		MainActivity.screenSize = 0;
		savedTheme = MainActivity.theme;
	}

	@After
	public void settle() {
		// no fetch or download of this test may run into the next one
		waitFor(() -> !loading() && MainActivity.pool.getActiveCount() == 0, 10000);
		StandInServers.resetTexts();
		StandInServers.clearFailing();
		MainActivity.theme = savedTheme;
		MainActivity.screenSize = savedScreenSize;
		AdBoxController.density = 0;
		ValvoToUtils.density = 0;
	}

	/**
	 * Reads a declared field of AdBoxController by reflection; passing null as the controller
	 * reads a static field.
	 */
	static Object field(Object controller, String name) throws Exception {
		Field f = AdBoxController.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(controller);
	}

	static int step(AdBoxController c) throws Exception {
		return (Integer) field(c, "stepIndex");
	}

	static int[] types() throws Exception {
		return (int[]) field(null, "activeTypes");
	}

	/**
	 * Advances the main looper's virtual clock by ms and runs every task due within it; the step
	 * timings below rest on this, not on real time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Ten digits from year to hour, the form MainActivity.latestAd begins with, so substring(10)
	 * of a kept value starts at its slash.
	 */
	static String hourStamp(long millis) {
		return new SimpleDateFormat("yyyyMMddHH").format(new Date(millis));
	}

	static boolean loading() {
		try {
			return (Boolean) field(null, "configLoading");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits up to 5 s of real time for the config load to end, then returns latestAd: the hour
	 * stamp, a slash and the config text, such as a stamp followed by "/-".
	 */
	static String fetched() {
		assertTrue(waitFor(() -> !loading(), 5000));
		return MainActivity.latestAd;
	}

	/**
	 * setup() runs the activity to resumed. Its adBanner and adLayout hold the controller and box
	 * it made, and building it fetches the config only when latestAd is null or stale.
	 */
	static SkewActivity skew() {
		return Robolectric.buildActivity(SkewActivity.class).setup().get();
	}

	@Test
	public void defaultStepsFallFromBannerToNativeToWaitsAndWrap() throws Exception {
		StandInServers.setText(CONFIG, "-");
		AdBoxController c = skew().adBanner;
		assertTrue(fetched().endsWith("/-"));
		assertArrayEquals(DEFAULT_TYPES, types());
		int[] expected = {0, 1, 2, 3, 0, 1};
		// The idle times add up: at 0, 1000, 2000, 2500, 3000 and 4000 ms the step is 0, 1, 2, 3,
		// then wraps to 0, then 1.
		int[] after = {0, 1000, 1000, 500, 500, 1000};
		for (int i = 0; i < expected.length; i++) {
			idle(after[i]);
			assertEquals("step " + i, expected[i], step(c));
		}
	}

	@Test
	public void exitDialogShowsHouseImageForItsDelayAndTapOpensStore() throws Exception {
		StandInServers.setText(CONFIG, "10#2:30:20:30:9:15");
		MainActivity a = startMain();
		fetched();
		// The pairs 2:30, 20:30 and 9:15 give types 2, 20 and 9, each followed by its delay in
		// seconds, so step 2 (type 9) lasts 15 s.
		assertArrayEquals(new int[] {2, 20, 9}, types());
		idle(5000); // the exit dialog's box has been loading meanwhile
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof ClosingDialog);
		ViewGroup box = exit.findViewById(R.id.adlayout);
		// Polls in 100 ms steps, for up to 3 s, until the box's first child is the ImageView that
		// the house image step puts there.
		for (int i = 0; i < 30 && !(box.getChildCount() > 0 && box.getChildAt(0) instanceof ImageView); i++)
			idle(100);
		AdBoxController c = AdBoxController.bannerInstance;
		ImageView image = (ImageView) box.getChildAt(0);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // res myad
		assertEquals(2, step(c));
		// the house image step lasts its own 15 s, then the steps begin again
		idle(14800);
		assertEquals(2, step(c));
		// The two idles add up to 15.1 s, just past the step's 15 s, so the rotation has wrapped
		// to 0.
		idle(300);
		assertEquals(0, step(c));
		// Tapping the image starts a store view and finishes the activity that owns the exit
		// dialog.
		image.performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=example.promo", store.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void dialogResetsItsStepWhenItCloses() throws Exception {
		StandInServers.setText(CONFIG, "-");
		MainActivity a = startMain();
		fetched();
		a.findViewById(R.id.calBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The controller is kept as the tag of the dialog's view with id 1, and it is the shared
		// compact instance.
		AdBoxController c = (AdBoxController) dialog.findViewById(1).getTag();
		assertSame(AdBoxController.compactBannerInstance, c);
		idle(1000);
		// After 1 s the step has moved on, so the reset to 0 below can be seen.
		assertTrue(step(c) != 0);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// idle(0) runs the dismissal that the click posted before the checks.
		idle(0);
		assertFalse(dialog.isShowing());
		assertEquals(0, step(c));
	}

	@Test
	public void remoteConfigIsFetchedOncePerPeriodAndKeptWithItsTime() throws Exception {
		String listed = "10#2:30:20:30:9:15:0:1#20:30:2:30:9:15#7";
		String before = hourStamp(System.currentTimeMillis());
		SkewActivity a = skew();
		String kept = fetched();
		// The hour may roll over during the fetch, so the stamp from either side of it is
		// accepted.
		assertTrue(kept, kept.equals(before + "/" + listed) || kept.equals(hourStamp(System.currentTimeMillis()) + "/" + listed));
		assertEquals(kept, a.getSharedPreferences("valvoto-pref", 0).getString("latestad", null));
		int[] t = types();
		// The list holds two configs and a ratio of 7, so the clock picks one: the first gives
		// types 2, 20, 9, 0 and the second 20, 2, 9.
		assertTrue(Arrays.toString(t), Arrays.equals(t, new int[] {2, 20, 9, 0}) || Arrays.equals(t, new int[] {20, 2, 9}));
		// within the period the kept config is used, and the host is not asked
		StandInServers.setFailing("/" + CONFIG, 404);
		skew();
		assertFalse(loading());
		assertEquals(kept, MainActivity.latestAd);
		// a stale one is fetched again; a failed fetch is remembered as "-"
		MainActivity.latestAd = hourStamp(System.currentTimeMillis() - 86400000L) + kept.substring(10);
		skew();
		assertTrue(waitFor(() -> MainActivity.latestAd.endsWith("/-"), 5000));
		fetched();
		assertArrayEquals(DEFAULT_TYPES, types());
		StandInServers.clearFailing();
		StandInServers.resetTexts();
		// After the failures are cleared, the "-" carries this hour's stamp, so it stays fresh and
		// the defaults remain.
		skew();
		assertTrue(MainActivity.latestAd.endsWith("/-"));
		assertArrayEquals(DEFAULT_TYPES, types());
	}

	@Test
	public void configFormatsPeriodsAndOddLists() throws Exception {
		SkewActivity a = skew();
		fetched();
		ViewGroup box = a.adLayout;
		// Each config has hex flags before the first #, two lists of type:seconds pairs and a
		// ratio. The last four show that an odd list falls back to DEFAULT_TYPES while the flags
		// are still read, as 0x20 for "20#2:4:9".
		String[] configs = {"30#2:5:9:7#20:3:0:4#10", "30#2:5:9:7#20:3:0:4#0", "40#9:2", "2:4:0:1", "20#2:4:9", "2:4:0", "-"};
		// A ratio of 10 always takes the first list and 0 always the second; a config without # is
		// one list with flags 0.
		int[][] expected = {{2, 9}, {20, 0}, {9}, {2, 0}, DEFAULT_TYPES, DEFAULT_TYPES, DEFAULT_TYPES};
		int[] flags = {0x30, 0x30, 0x40, 0, 0x20, 0, 0};
		for (int i = 0; i < configs.length; i++) {
			StandInServers.setText(CONFIG, configs[i]);
			// latestAd is cleared each round so that getInstance fetches again instead of reusing
			// the kept config.
			MainActivity.latestAd = null;
			AdBoxController c = AdBoxController.getInstance(a, box, 90, false);
			assertTrue(fetched().endsWith("/" + configs[i]));
			assertArrayEquals(configs[i], expected[i], types());
			assertEquals(configs[i], flags[i], field(c, "adSizeFlags"));
			if (i == 0)
				assertArrayEquals(new int[] {5000, 7000}, (int[]) field(null, "activeDelays"));
		}
		// a ratio of 7 picks the first config on 7 of each 10 milliseconds
		for (long ms = 0; ms < 10; ms++) {
			// Moves virtual uptime forward until uptimeMillis % 10 equals ms. With a remainder of
			// 3 and ms 0, it advances (10 + 0 - 3) % 10 = 7 ms.
			ShadowSystemClock.advanceBy(Duration.ofMillis((10 + ms - SystemClock.uptimeMillis() % 10) % 10));
			// The current stamp makes getInstance use this config without a fetch, which the
			// loading check confirms.
			MainActivity.latestAd = hourStamp(System.currentTimeMillis()) + "/30#2:5:9:7#20:3:0:4#7";
			AdBoxController.getInstance(a, box, 120, false);
			assertFalse(loading());
			assertEquals("ms " + ms, ms < 7 ? 2 : 20, types()[0]);
		}
		// periods: before 8, 8 to 18, after 18, per day; a stamp without hour counts as 00
		String[][] stale = {{"2026010107", "2026010108"}, {"2026010117", "2026010118"}, {"2026010123", "2026010200"},
				{"20260101", "2026010108"}, {null, "2026010100"}};
		// isConfigStale takes the kept stamp first and the current one second; a null kept stamp
		// counts as stale.
		for (String[] s : stale)
			assertTrue(Arrays.toString(s), AdBoxController.isConfigStale(s[0], s[1]));
		String[][] fresh = {{"2026010100", "2026010107"}, {"2026010108", "2026010117"}, {"2026010118", "2026010123"}, {"20260101", "2026010107"}};
		for (String[] s : fresh)
			assertFalse(Arrays.toString(s), AdBoxController.isConfigStale(s[0], s[1]));
	}

	static Bitmap placeholder(ViewGroup box) {
		// The placeholder is the bitmap that the controller sets as the box's background.
		return ((BitmapDrawable) box.getBackground()).getBitmap();
	}

	/** What was drawn on the placeholder (Robolectric's legacy canvas lists its draws). */
	static String drawn(ViewGroup box) {
		return shadowOf(placeholder(box)).getDescription();
	}

	static void assertBox(ViewGroup box, int width, int height) {
		Bitmap b = placeholder(box);
		assertEquals("width", width, b.getWidth());
		assertEquals("height", height, b.getHeight());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
	public void boxSizesFollowRequestedHeightScreenAndOrientation() throws Exception {
		StandInServers.setText(CONFIG, "-");
		// Theme 0 is the bright theme, whose placeholder is dark, as the check after the tall box
		// shows.
		MainActivity.theme = 0;
		// phone, portrait: 90 dp across the screen; dialogs get the compact 360 x 60 dp box
		SkewActivity a = skew();
		fetched();
		// xhdpi has 2 px per dp: 360 dp across gives 720 px, and 90 dp gives 180 px.
		assertEquals(720, a.adLayout.getLayoutParams().width);
		assertEquals(180, a.adLayout.getLayoutParams().height);
		assertBox(a.adLayout, 720, 180);
		LinearLayout dialogBox = ValvoToUtils.createAdLayout(a);
		// The dialog layout's second child is its box, 60 dp or 120 px tall.
		assertBox((ViewGroup) dialogBox.getChildAt(1), 720, 120);
		ViewGroup tall = new LinearLayout(a);
		tall.setLayoutParams(new ViewGroup.LayoutParams(500, 10));
		// A box with its own width keeps its 500 px, and the requested 120 dp becomes 240 px.
		AdBoxController.getInstance(a, tall, 120, false);
		assertBox(tall, 500, 240);
		// bright theme: dark placeholder; dark theme: light one
		assertTrue(drawn(tall).contains("draw color " + 0xff202020));
		MainActivity.theme = 1;
		AdBoxController.getInstance(a, tall, 120, false);
		assertTrue(drawn(tall).contains("draw color " + 0xffcfcfcf));
		// landscape: the box spans the width with the standard height
		RuntimeEnvironment.setQualifiers("+land");
		a = skew();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.adLayout.getLayoutParams().width);
		// 120 px is 60 dp at this density.
		assertEquals(120, a.adLayout.getLayoutParams().height);
		assertEquals(120, placeholder(a.adLayout).getHeight());
		// a 10" tablet, in a new process: 90 dp boxes whose banner asks for the box width in dp,
		// and compact ones of 640 x 100 dp
		RuntimeEnvironment.setQualifiers("w1400dp-h900dp-land-xhdpi");
		MainActivity.screenSize = 10; // as MainActivity's start works it out
		AdBoxController.releaseAll();
		AdBoxController.density = 0;
		MainActivity.latestAd = null;
		StandInServers.resetTexts(); // its config asks for adaptive banners
		a = skew();
		assertEquals(180, placeholder(a.adLayout).getHeight());
		// The adaptive size reads the box width in dp, 1400, together with the 90 dp height.
		assertEquals("1400x90_as", ((AdView) field(a.adBanner, "adView")).getAdSize().toString());
		dialogBox = ValvoToUtils.createAdLayout(a);
		// 640 x 100 dp is 1280 x 200 px at 2 px per dp.
		assertBox((ViewGroup) dialogBox.getChildAt(1), 1280, 200);
	}

	/**
	 * Its show only records the activity and, if page is set, the guide button's text at that
	 * moment, so a test can see what the screen held when the ad came up, without any real ad
	 * display.
	 */
	static class HeldInterstitial extends InterstitialAd {
		Activity shownOn;
		CharSequence guideTextWhenShown;
		FontFragment page;

		@Override
		public void show(Activity activity) {
			shownOn = activity;
			if (page != null)
				guideTextWhenShown = page.guideButton.getText();
		}
	}

	@Test
	public void interstitialLoadsOnFontScreenResumeAgainAfterItsTimeOrNewApplication() throws Exception {
		// one held from another application is reloaded; with no fill that leaves none
		AdBoxController.interstitialAd = new HeldInterstitial();
		// setup() resumes the font screen, which is when the interstitial is checked.
		ActivityController<FontActivity> font = Robolectric.buildActivity(FontActivity.class).setup();
		idle(1000);
		assertNull(AdBoxController.interstitialAd);
		HeldInterstitial held = new HeldInterstitial();
		AdBoxController.interstitialAd = held;
		// A resume shortly after keeps the held ad, because its time has not run out.
		font.pause().resume();
		idle(1000);
		assertSame(held, AdBoxController.interstitialAd);
		// 449 s more of virtual time ages the held ad past its time, so the next resume replaces
		// it; with no fill it becomes null.
		idle(449000);
		font.pause().resume();
		idle(1000);
		assertNull(AdBoxController.interstitialAd);
		font.pause().stop().destroy();
	}

	static FontFragment page(FontActivity a, int position) {
		for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof FontFragment && ((FontFragment) f).position == position)
				return (FontFragment) f;
		throw new AssertionError("no page " + position);
	}

	@Test
	public void interstitialIsShownBeforeFontDownload() throws Exception {
		// Opens the font screen at index 13, whose page fragment page(a, 13) finds.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontActivity.class).putExtra("fontidx", 13);
		ActivityController<FontActivity> font = Robolectric.buildActivity(FontActivity.class, intent).setup();
		FontActivity a = font.get();
		idle(1000);
		FontFragment page = page(a, 13);
		// none loaded: the notice instead
		page.guideButton.performClick();
		// The confirm dialog's positive button starts the download path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(a.getString(R.string.restart_later), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		HeldInterstitial held = new HeldInterstitial();
		held.page = page;
		AdBoxController.interstitialAd = held;
		page.guideButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertSame(a, held.shownOn);
		// The ad was shown on this activity while the guide button still read install, so the show
		// comes before the download changes the page.
		assertEquals(a.getString(R.string.install), held.guideTextWhenShown.toString());
		assertNull(AdBoxController.interstitialAd); // used up: the next resume loads another
		// then the download began: it set up its progress bar
		assertEquals(99, ((NumberProgressBar) page.rootView.findViewById(R.id.bar)).getMax());
		// Waits for the download's pool threads so they don't run into the next test.
		waitFor(() -> MainActivity.pool.getActiveCount() == 0, 10000);
		font.pause().stop().destroy();
	}
}
