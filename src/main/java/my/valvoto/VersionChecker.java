/*
 * Fetches the latest version text off the main thread and posts the outcome to the version row of
 * a PrefActivity. On success the result is cached in MainActivity.latestVersion as today's
 * yyyyMMdd, a slash and the text, then saved and passed to showVersionStatus. On IOException the
 * row shows the check-failed text and opens the market when tapped.
 */
package my.valvoto;

import android.preference.Preference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class VersionChecker implements Runnable
{
  final PrefActivity activity;
  final Preference preference;
  /**
   * The installed version, compared against the fetched one.
   */
  final String version;

  VersionChecker(PrefActivity activity, Preference preference, String version)
  {
    super();
    this.activity = activity;
    this.preference = preference;
    this.version = version;
  }

  @Override
  public void run()
  {
    final String latestVersion;
    try
    {
      // A blocking network call; PrefActivity starts this runnable through
      // MainActivity.runInBackground.
      latestVersion = PrefActivity.fetchText(activity, "/ver.txt");
      // 최신 버전 정보를 캐싱한다
      MainActivity.latestVersion = new SimpleDateFormat("yyyyMMdd").format(new Date())+"/"+latestVersion;
      MainActivity.savePreferences(activity);
    }
    catch (IOException ioe)
    {
      // Preference changes are posted to the UI thread, because run executes in the background.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          preference.setSummary(activity.getString(R.string.checkfail));
          preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
          {
            @Override
            public boolean onPreferenceClick(Preference myPref)
            {
              MainActivity.rated = true;
              MainActivity.savePreferences(activity);
              ValvoToUtils.openMarket(activity);
              return false;
            }
          });
        }
      });
      // Returning here keeps latestVersion, a final local assigned only in the try, definitely
      // assigned for the code below.
      return;
    }

    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // version is the installed one and latestVersion the fetched one, the argument order
        // showVersionStatus compares.
        activity.showVersionStatus(preference, version, latestVersion);
      }
    });
  }
}
