/*
 * Drives the font picker screen through Robolectric: it starts the screen from the main screen's
 * fonts button, then goes back to the main screen to check what the clock draws. Each test opens
 * the screen with openFonts, moves the pager with turnTo, and acts either on a page's buttons with
 * click or on the latest alert with clickDialog. The main looper is idled after each step, so
 * posted work has run before the asserts. Downloads go through install, which swaps in a stub
 * interstitial and waits until the screen finishes or the Install button comes back with a new
 * toast. The fonts controller and the static interstitial slot are shared state, reset before and
 * after every test.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The fonts screen: paging, applying a bundled font, installing, failing and resetting one. */
public class FontTest extends AppTestBase {
	/**
	 * Installed files are compared byte for byte with this file, so it must exist on the machine
	 * running the tests; Files.readAllBytes throws otherwise.
	 */
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	/**
	 * Null while no fonts screen is live; openFonts destroys the previous one before building the
	 * next, and backToMain clears it.
	 */
	ActivityController<FontActivity> fonts;
	/**
	 * Set by the stub ad's show in install; JUnit makes a new test object for every test, so it
	 * starts false each time.
	 */
	boolean[] interstitialShown = new boolean[1];

	@Before
	public void resetAds() {
		// The interstitial slot is static and outlives a test, so a stub left by one test would
		// make the next one see an ad already loaded.
		AdBoxController.interstitialAd = null;
	}

	@After
	public void closeFonts() {
		AdBoxController.interstitialAd = null;
		// A test may end with the fonts screen open or with it already torn down and cleared by
		// backToMain.
		if (fonts != null)
			fonts.pause().stop().destroy();
	}

	/** The fonts button on the main screen, with the main screen going to the back. */
	FontActivity openFonts() {
		// The first call starts the main screen; a later call tears down the fonts screen still
		// open, so only one is ever alive.
		if (main == null)
			startMain();
		else if (fonts != null)
			fonts.pause().stop().destroy();
		main.get().findViewById(R.id.fontsBtn).performClick();
		// Robolectric records the started intent without launching it, so the fonts screen is
		// built from that intent by hand.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The main screen is paused and stopped only when it is in front, on the first open or
		// after backToMain set fonts to null; with an old fonts screen open it is already stopped.
		if (fonts == null)
			main.pause().stop();
		fonts = Robolectric.buildActivity(FontActivity.class, intent).setup();
		// the interstitial request of onResume answers "no fill" a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return fonts.get();
	}

	static View page(FontActivity f, int position) {
		// The tag is the one FragmentPagerAdapter gives its fragments; only pages the pager has
		// created are found, and for others findFragmentByTag returns null and getView throws, so
		// callers turn to the page first.
		return f.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	static View turnTo(FontActivity f, int position) {
		// Setting the item queues the fragment work; idling runs it so the page exists before page
		// looks it up.
		f.pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return page(f, position);
	}

	static void click(View page, int id) {
		page.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickDialog(int which) {
		// Robolectric's latest alert is the one shown last, so this acts on whatever dialog the
		// previous step opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String fontName(Typeface typeface) {
		return ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
	}

	static File fontDir() {
		// getDir creates the private folder when needed; installed fonts are written here, so
		// tests plant or check files in it.
		return RuntimeEnvironment.getApplication().getDir("font", Context.MODE_PRIVATE);
	}

	/** Install, Download with an interstitial loaded, then waits for the download's end. */
	void install(View page) {
		AdBoxController.interstitialAd = new InterstitialAd() {
			public void show(Activity activity) {
				interstitialShown[0] = true;
			}
		};
		Button guide = page.findViewById(R.id.guide);
		// Counted before the download, so a failure is recognised only by a toast shown after it,
		// not by an older one.
		int toasts = ShadowToast.shownToastCount();
		click(page, R.id.guide);
		// Clicked without idling, so the next line can run just one looper task and see the screen
		// mid-download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click, and nothing the download posts
		// the download has started: the button waits and the bar shows
		assertFalse(guide.isEnabled());
		assertEquals(View.VISIBLE, page.findViewById(R.id.bar).getVisibility());
		// a success finishes the screen, a failure shows Install again after its toast
		assertTrue(waitFor(() -> fonts.get().isFinishing() || guide.isEnabled()
				&& guide.getVisibility() == View.VISIBLE && ShadowToast.shownToastCount() > toasts, 15000));
		// Runs what the end of the download posted, such as the toast or a dialog, before the
		// caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void backToMain() {
		// Setting fonts to null makes the next openFonts pause and stop the main screen again.
		fonts.pause().stop().destroy();
		fonts = null;
		main.restart().start().resume();
		// The main screen applies the pending font change as it comes back; the result of waitFor
		// is not checked here, and the callers' asserts catch a clock that did not change.
		waitFor(() -> main.get().timeView.typeface == MainActivity.customTypeface, 3000);
	}

	@Test
	public void pagesThroughFontsFromTheCurrentOneAndKeepsThePageOnRotation() {
		FontActivity f = openFonts();
		// Paging works as follows: next and end move by one and to the last index, 31 of 32; prev
		// and first go back to 30 and to 0; the arrows pointing past either end are hidden.
		assertEquals(32, f.pagerAdapter.getCount());
		assertEquals(1, f.pager.getCurrentItem()); // Roboto, the default font 2
		View roboto = page(f, 1);
		assertEquals("Roboto", ((TextView) roboto.findViewById(R.id.fontname)).getText().toString());
		assertEquals(R.drawable.sanserif, shadowOf(((ImageView) roboto.findViewById(R.id.preview)).getDrawable()).getCreatedFromResId());
		click(roboto, R.id.next);
		assertEquals(2, f.pager.getCurrentItem());
		click(page(f, 2), R.id.end);
		assertEquals(31, f.pager.getCurrentItem());
		View last = page(f, 31);
		assertEquals(View.INVISIBLE, last.findViewById(R.id.next).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.end).getVisibility());
		click(last, R.id.prev);
		assertEquals(30, f.pager.getCurrentItem());
		click(page(f, 30), R.id.first);
		assertEquals(0, f.pager.getCurrentItem());
		assertEquals(View.INVISIBLE, page(f, 0).findViewById(R.id.first).getVisibility());
		assertEquals(View.INVISIBLE, page(f, 0).findViewById(R.id.prev).getVisibility());

		// Page 5 is chosen so that the kept position can be told apart from the start position 1.
		turnTo(f, 5);
		RuntimeEnvironment.setQualifiers("+land");
		fonts.configurationChange(f.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, f.pager.getCurrentItem());
		// the rebuilt pager shows the page again
		assertSame(f.pager, page(f, 5).getParent());
		assertEquals("Exo 2.0", ((TextView) page(f, 5).findViewById(R.id.fontname)).getText().toString());
	}

	@Test
	public void appliedBundledFontDrawsTheClockWithItsValues() {
		FontActivity f = openFonts();
		click(turnTo(f, 2), R.id.apply);
		// The pending change reads position plus one, file, alignment and baseline percent: page 2
		// gives 3, the same 3 is stored under font, and so the screen reopens on 3 − 1 = 2.
		assertEquals("3:DSDigital.ttf:right:60", MainActivity.pendingFontChange);
		assertTrue(f.isFinishing());
		backToMain();
		TimeView clock = main.get().timeView;
		assertEquals("fonts/DSDigital.ttf", fontName(clock.typeface));
		assertTrue(clock.rightAlign);
		assertEquals(60, clock.baselinePercent);
		assertFalse(clock.bold);
		assertEquals(3, prefs().getInt("font", 0));

		// the fonts screen now opens on DS-Digital; Exo 2.0 is left aligned, size 50 and bold
		f = openFonts();
		assertEquals(2, f.pager.getCurrentItem());
		click(turnTo(f, 5), R.id.apply);
		backToMain();
		// clock is the TimeView fetched before the second change, so the main screen keeps the
		// same view and only its drawing values change.
		assertEquals("fonts/Exo20.ttf", fontName(clock.typeface));
		assertFalse(clock.rightAlign);
		assertEquals(50, clock.baselinePercent);
		assertTrue(clock.bold);
	}

	@Test
	public void installsFontFromTheTextHostAfterWarningAndInterstitial() throws Exception {
		FontActivity f = openFonts();
		View page = turnTo(f, 13);
		Button guide = page.findViewById(R.id.guide);
		// A font that is not installed shows Install on its guide button and no Apply button.
		assertEquals(f.getString(R.string.install), guide.getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.apply).getVisibility());
		click(page, R.id.guide);
		assertEquals(f.getString(R.string.downloadwarn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The warning's neutral button opens the font's info page as a view intent and starts no
		// download.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		Intent info = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, info.getAction());
		assertEquals("https://fontguide.example/info", info.getDataString());
		// no interstitial loaded: the restart-later notice, whose OK shows the warning again
		click(page, R.id.guide);
		// Positive on the warning with no interstitial loaded shows the restart-later notice
		// instead of downloading, and nothing is pending afterwards.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(f.getString(R.string.restart_later), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(f.getString(R.string.downloadwarn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(interstitialShown[0]);
		assertNull(MainActivity.pendingFontChange);

		install(page);
		assertTrue(interstitialShown[0]);
		assertEquals("14:BernadetteRough.ttf:left:50", MainActivity.pendingFontChange);
		assertTrue(f.isFinishing());
		assertEquals(f.getString(R.string.installed), ShadowToast.getTextOfLatestToast());
		String path = prefs().getString("font-BernadetteRough.ttf", null);
		assertEquals(new File(fontDir(), "BernadetteRough.ttf").getAbsolutePath(), path);
		assertArrayEquals(Files.readAllBytes(Paths.get(DEJAVU)), Files.readAllBytes(Paths.get(path)));
		backToMain();
		assertEquals(14, MainActivity.fontIndex);
		assertEquals("BernadetteRough.ttf", fontName(main.get().timeView.typeface)); // the file's name
	}

	@Test
	public void zipInstallExtractsTheNamedEntryOrElseTheFirstFont() throws Exception {
		byte[] dejavu = Files.readAllBytes(Paths.get(DEJAVU));
		// Bradley Gratis: the zip's entry fonts/DejaVuSans.ttf is named
		install(turnTo(openFonts(), 14));
		// Page 14 gives 15; the stored path points at the zip entry's own file name, not at the
		// name in the preference key.
		assertEquals("15:BradleyGratis.ttf:left:50", MainActivity.pendingFontChange);
		File named = new File(fontDir(), "DejaVuSans.ttf");
		assertEquals(named.getAbsolutePath(), prefs().getString("font-BradleyGratis.ttf", null));
		assertArrayEquals(dejavu, Files.readAllBytes(named.toPath()));
		// Doctrin: no entry named, the first .ttf/.otf is taken under its lowercased name
		MainActivity.pendingFontChange = null;
		// pendingFontChange was cleared above, so this assert sees only the second install;
		// opening the screen again destroys the first one without stopping the main screen twice.
		install(turnTo(openFonts(), 16));
		assertEquals("17:Doctrin.ttf:left:50", MainActivity.pendingFontChange);
		File first = new File(fontDir(), "dejavusans.ttf");
		assertEquals(first.getAbsolutePath(), prefs().getString("font-Doctrin.ttf", null));
		assertArrayEquals(dejavu, Files.readAllBytes(first.toPath()));
		// the temporary zips are gone
		assertEquals(2, fontDir().list().length);
	}

	@Test
	public void failedInstallResetsTheButtonAndTheSecondOffersTheErrorReport() {
		FontActivity f = openFonts();
		// Cash Currency: its .ttf is missing on the host
		View page = turnTo(f, 15);
		Button guide = page.findViewById(R.id.guide);
		// The first failure only resets the page: the error toast, Install again, the bar hidden
		// and the warning dialog closed.
		install(page);
		assertEquals(f.getString(R.string.downloaderror), ShadowToast.getTextOfLatestToast());
		assertTrue(guide.isEnabled());
		assertEquals(f.getString(R.string.install), guide.getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.bar).getVisibility());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A second failure on the same page offers the error report instead; its positive button
		// starts a chooser whose wrapped send intent carries the failed path and the response
		// code.
		install(page);
		assertNull(MainActivity.pendingFontChange);
		assertEquals(f.getString(R.string.errormail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/files/Missing.ttf\nresponse code:404"));

		// Marcelle: the zip lacks the named entry
		page = turnTo(f, 20);
		// After two failures on another page, this page's first failure again offers no report; it
		// takes a second failure here.
		install(page);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		install(page);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		mail = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/files/DejaVuSans.zip,unzip error"));
		assertNull(prefs().getString("font-Marcelle.ttf", null));

		// Bernadette Rough: its file cannot be written, as on a full disk (a folder holds its name)
		assertTrue(new File(fontDir(), "BernadetteRough.ttf").mkdir());
		// Writing over a folder fails, so the download ends in the error toast and no path is
		// stored.
		install(turnTo(f, 13));
		assertEquals(f.getString(R.string.downloaderror), ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("font-BernadetteRough.ttf", null));
	}

	@Test
	public void missingInstalledFileFallsBackToRobotoWithNoticeAndOffersInstallAgain() {
		// Stored font 14 points at a file that was never written, so the main screen cannot load
		// it.
		prefs().edit().putInt("font", 14).putString("font-BernadetteRough.ttf", new File(fontDir(), "BernadetteRough.ttf").getPath()).commit();
		startMain();
		boolean notice = false;
		// Every shown dialog is searched, since other alerts such as the must-update notice may
		// have been shown after this notice.
		for (Dialog d : ShadowDialog.getShownDialogs())
			notice |= d instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(R.string.notapply)
					.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		assertTrue(notice);
		// The fallback is font 2, which is also written back to preferences, so the fonts screen
		// opens on page 2 − 1 = 1.
		assertEquals(2, MainActivity.fontIndex);
		assertEquals(2, prefs().getInt("font", 0));
		FontActivity f = openFonts();
		assertEquals(1, f.pager.getCurrentItem());
		assertEquals(f.getString(R.string.install), ((Button) turnTo(f, 13).findViewById(R.id.guide)).getText().toString());
	}

	@Test
	public void resetForgetsTheInstalledFontAndDeletesOnlyPrivateFiles() throws Exception {
		// Two files are recorded as installed: one inside the private font folder and one outside
		// it.
		File privateFile = new File(fontDir(), "BernadetteRough.ttf");
		Files.copy(Paths.get(DEJAVU), privateFile.toPath());
		File sharedFile = File.createTempFile("font", ".ttf");
		prefs().edit().putString("font-BernadetteRough.ttf", privateFile.getPath())
				.putString("font-BradleyGratis.ttf", sharedFile.getPath()).commit();
		// an installed font applies without a download
		View page = turnTo(openFonts(), 13);
		Button guide = page.findViewById(R.id.guide);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reset), guide.getText().toString());
		// With a stored path, the page offers Reset, and Apply works at once without a download.
		click(page, R.id.apply);
		assertEquals("14:BernadetteRough.ttf:left:50", MainActivity.pendingFontChange);

		// Opening again tears down the screen left open by the apply above.
		FontActivity f = openFonts();
		click(turnTo(f, 13), R.id.guide);
		assertEquals(f.getString(R.string.reset_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reset removes the key and deletes the private file, then falls back to font 2 and
		// finishes the screen.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(prefs().getString("font-BernadetteRough.ttf", null));
		assertFalse(privateFile.exists());
		assertEquals("2:Roboto-Regular.ttf:left:50", MainActivity.pendingFontChange);
		assertTrue(f.isFinishing());

		// a file outside the private font folder is only forgotten
		click(turnTo(openFonts(), 14), R.id.guide);
		// A path outside fontDir only loses its key and the file stays, so the test deletes its
		// temp file itself.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertNull(prefs().getString("font-BradleyGratis.ttf", null));
		assertTrue(sharedFile.exists());
		sharedFile.delete();
	}
}
