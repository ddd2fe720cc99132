package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import standin.StandInServers;

public class MainActivityTest extends AppTestBase {
	@Test
	public void launcherShowsClockSyncedFromNtp() {
		StandInServers.setNtpOffsetMillis(2500);
		MainActivity a = startMain();
		assertEquals(View.VISIBLE, a.findViewById(R.id.clock).getVisibility());
		TextView lastSync = a.findViewById(R.id.lastsync);
		assertTrue(waitFor(() -> MainActivity.skewMillis != null && lastSync.getText().length() > 0, 15000));
		assertEquals(2500, MainActivity.skewMillis, 300);
		assertEquals(View.VISIBLE, a.findViewById(R.id.hms).getVisibility());
		assertTrue(lastSync.getText().toString(), lastSync.getText().toString().startsWith(a.getString(R.string.slower).replace("{0}", "2.5").substring(0, 3)));
	}
}
