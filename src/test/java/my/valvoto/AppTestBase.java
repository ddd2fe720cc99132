/*
 * Base for the Robolectric tests. It starts StandInServers once per class, resets the statics of
 * MainActivity and FloatingWindow before each test, and after each test destroys the MainActivity
 * that startMain built. waitFor connects the virtual main looper with real background threads by
 * draining the looper and sleeping in turns.
 */
package my.valvoto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * Starts the stand-in servers once and resets the app's statics, which outlive a test in
 * Robolectric's sandbox, to what a fresh process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ActivityController<MainActivity> main;

	@BeforeClass
	public static void startServers() {
		StandInServers.start();
	}

	@Before
	public void resetStatics() {
		// Time-server answers are turned on with no offset, so a test that shifts time must set
		// the offset after this runs.
		StandInServers.setNtpEnabled(true);
		StandInServers.setNtpOffsetMillis(0);
		MainActivity.skewMillis = null;
		MainActivity.lastSyncMillis = 0;
		MainActivity.syncing = false;
		MainActivity.forceResync = false;
		MainActivity.fontDirty = true;
		MainActivity.pendingFontChange = null;
		MainActivity.lastHour = -1;
		MainActivity.analogClock = null;
		FloatingWindow.instance = null;
	}

	@After
	public void closeMain() {
		// main is null when a test never called startMain.
		if (main != null)
			main.pause().stop().destroy();
	}

	static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.valvoto");
	}

	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
		return main.get();
	}

	/** Runs the main looper until the condition holds; background threads work meanwhile. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		// The deadline is in real time. Each round drains the tasks due on the main looper, checks
		// the condition, then sleeps 20 ms so worker threads can post.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		// One last drain and check after the deadline catches a result posted during the final
		// sleep.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
