// The start: Robolectric stands in for the device. It starts the stand-in servers, launches
// MainActivity from its launcher intent, waits for the NTP sync, prints the texts on the screen
// and writes a PNG screenshot of the main screen to target/valvoto-main.png where Robolectric's
// native graphics runs (the pom turns it on for the start on x86_64).
package my.valvoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServers.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.valvoto");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		long end = System.currentTimeMillis() + 20000;
		TextView lastSync = activity.findViewById(R.id.lastsync);
		while (System.currentTimeMillis() < end && lastSync.getText().length() == 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(1500); // let the clock tick once with the synced time
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== main screen ==");
		printTexts(root);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog ==");
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			System.out.println("no screenshot: Robolectric's native graphics has no library for this machine");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/valvoto-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/valvoto-main.png");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view instanceof TimeView)
			System.out.println(((TimeView) view).text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
