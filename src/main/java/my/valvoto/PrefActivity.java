/*
 * Builds the main settings screen from a preference XML chosen by API level and seeds each list
 * from bits in MainActivity's static flags, orientFlags, theme and opacity fields. User changes
 * are written back into those fields and saved with MainActivity.savePreferences.
 * onPreferenceChange is the single entry point for list changes. Theme and below-area changes go
 * through confirmation dialogs that set bit 0x8000000, save, and ask MainActivity.instance for a
 * delayed restart. The version row is filled either from a same-day cached value or by a
 * VersionChecker run in the background, which calls back into fetchText and showVersionStatus.
 */
package my.valvoto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrefActivity extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener
{
  /**
   * Container for the ad banner; it is found and made visible at the end of onCreate and handed to
   * AdBoxController on every resume.
   */
  ViewGroup adLayout;
  /**
   * Null until the first onResume, which is why onPause checks it before use.
   */
  AdBoxController adBanner;

  /**
   * Maps the four mutually exclusive size bits back to the list value that applyMiniSize takes.
   * Bits are tested from 0x10 down, so if several were set the first match wins; with none set the
   * value is "0".
   */
  private String getMiniSizeValue()
  {
    if ((MainActivity.flags & 0x10) != 0)
      return "3";
    if ((MainActivity.flags & 8) != 0)
      return "2";
    if ((MainActivity.flags & 4) != 0)
      return "1";
    if ((MainActivity.flags & 0x80000) != 0)
      return "-1";
    return "0";
  }

  /**
   * Builds the URL from FineDust.fallbackHost, the package name and path (VersionChecker passes
   * "/ver.txt") and returns the body decoded with the platform default charset. Every failure
   * surfaces as IOException, which VersionChecker turns into the check-failed summary. This is
   * network I/O, so it must run off the main thread.
   */
  static String fetchText(Context context, String path)
      throws IOException
  {
    final String urlPrefix = FineDust.fallbackHost
        + context.getApplicationContext().getPackageName();
    URL url = new URL(urlPrefix+path);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

    try
    {
      // Set before getResponseCode, because that call is what opens the connection.
      connection.setConnectTimeout(5000);
      // Any status outside 200..299 fails: 404 / 100 is 4 and throws, while 204 / 100 is 2 and
      // passes.
      if (connection.getResponseCode() / 100 != 2)
        throw new IOException("reponse code="+connection.getResponseCode());

      // Only the first 256 bytes of the response are read
      InputStream input = (InputStream)connection.getContent();
      byte[] buf = new byte[256];
      // A single read may return fewer than 256 bytes; len is -1 only when the stream ends
      // immediately.
      int len = input.read(buf);
      input.close();
      // An empty body fails like any other unreadable answer.
      if (len < 0)
        throw new IOException("empty response");
      return new String(buf, 0, len);
    }
    finally
    {
      // Runs on success and on every throw, so the connection is released either way.
      connection.disconnect();
    }
  }

  /**
   * Runs on the main thread, called either directly from onCreate with the cached version or
   * posted by VersionChecker. A negative compareVersions result means the installed version is
   * older than latest. The row then shows the coloured update text and opens the market on tap;
   * otherwise it shows the up-to-date text and opens a web page.
   */
  final void showVersionStatus(Preference pref, String current, String latest)
  {
    if (ValvoToUtils.compareVersions(current, latest) < 0)
    {
      String newVersion = latest;
      // The {0} placeholder in the updatenow string is replaced with the latest version, e.g.
      // "1.2.4".
      Spannable spanned = new SpannableString(getString(R.string.updatenow).replace("{0}", newVersion));
      // The span covers the whole text, from 0 to its length.
      spanned.setSpan(new ForegroundColorSpan(0xFFFF3300), 0, spanned.length(), 0);

      pref.setSummary(spanned);
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          // The rated flag is set and saved before leaving the app for the market.
          MainActivity.rated = true;
          MainActivity.savePreferences(PrefActivity.this);
          ValvoToUtils.openMarket(PrefActivity.this);
          // Returning false lets the preference's default click handling continue.
          return false;
        }
      });
    }
    else
    {
      pref.setSummary(getString(R.string.latestver));
      pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/valvoto"));
          // NO_HISTORY keeps the opened page's activity out of the back stack once the user leaves
          // it.
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(intent);
          return false;
        }
      });
    }
  }

  // The cached value has the form yyyyMMdd/version and is only used on the same day
  private String getCachedVersion()
  {
    // Null means no version check has been cached yet.
    if (MainActivity.latestVersion == null)
      return null;
    // The date is everything before the first '/' and the version everything after it.
    // VersionChecker writes exactly this shape: today's yyyyMMdd followed by "/1.2.4".
    int i = MainActivity.latestVersion.indexOf('/');
    String date = MainActivity.latestVersion.substring(0, i);
    String ver = MainActivity.latestVersion.substring(i+1);
    // The date is compared as text against today in the default time zone. The cache therefore
    // lapses at local midnight, and the next onCreate fetches again.
    if (date.equals(new SimpleDateFormat("yyyyMMdd").format(new Date())))
      return ver;
    return null;
  }

  /**
   * Used for below value "2" when isKoreaLocale and the default layout both apply. The location
   * dialog receives two actions: one that asks for the restart, and resetList for the other
   * outcomes. The method is static so any Activity can call it, but only a PrefActivity gets its
   * list reset.
   */
  static void showRestartPrompt(final Activity activity, int title)
  {
    // Called from this screen, a cancel or a refused location puts the list back to the unchanged
    // flags.
    final Runnable resetList = new Runnable() {
      public void run() {
        if (activity instanceof PrefActivity)
          ((PrefActivity)activity).updateBelowPref();
      }
    };
    PrefEtcActivity.showLocationPermissionDialog(activity, title, new Runnable() {
      public void run() {
        // Confirming sets 0x100 in orientFlags and clears flag 0x1000000 so the "1" state cannot
        // remain alongside it. It then sets 0x8000000, saves, and restarts through
        // MainActivity.instance if one is registered. This path does not finish the calling
        // activity.
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity).setTitle(R.string.manualjuso).setMessage(R.string.restart_desc)
            .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                MainActivity.orientFlags |= 0x100;
                MainActivity.flags &= ~0x1000000;
                MainActivity.flags |= 0x8000000;
                MainActivity.savePreferences(activity);
                if (MainActivity.instance != null)
                  MainActivity.instance.runDelayedRestart();
              }
            })
            .setOnCancelListener(dialog -> resetList.run())
        );
      }
    }, resetList);
  }

  /**
   * value is the new "valvoto_below" entry. "2" sets orientFlags 0x100, "1" sets flags 0x1000000,
   * and anything else clears both. Nothing changes unless the user confirms the restart.
   */
  static void applyBelowSetting(final Activity activity, final Object value)
  {
    // Only the exact string "2" takes this branch. "1", "0" and any other value reach the else
    // branch, where "1" is tested again after confirmation.
    if ("2".equals(value))
    {
      // In this case the location permission flow runs first, through showRestartPrompt.
      if (MainActivity.isKoreaLocale && PrefEtcActivity.isDefaultLayout())
      {
        showRestartPrompt(activity, R.string.microdust);
      }
      else
      {
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity).setTitle(R.string.microdust).setMessage(R.string.restart_desc)
            .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
            {
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
               // Same bit changes as the confirmed prompt in showRestartPrompt, because "2" and
               // "1" exclude each other.
               MainActivity.flags &= ~0x1000000;
               MainActivity.orientFlags |= 0x100;
               MainActivity.flags |= 0x8000000;
               MainActivity.savePreferences(activity);
               // From MainActivity the restart runs directly. From any other screen, that screen
               // finishes first and the registered MainActivity instance, if any, restarts.
               if (activity instanceof MainActivity)
                 ((MainActivity)activity).runDelayedRestart();
               else
               {
                 activity.finish();
                 if (MainActivity.instance != null)
                   MainActivity.instance.runDelayedRestart();
               }
             }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              // As in the other branch: a cancel puts the list back to the unchanged flags.
              public void onCancel(DialogInterface dialog)
              {
                if (activity instanceof PrefActivity)
                  ((PrefActivity)activity).updateBelowPref();
              }
            })
        );
      }
    }
    else
    {
      // A one-element array lets the click listener record the restart for the cancel listener,
      // because anonymous classes can only capture effectively final locals.
      final boolean[] restart = new boolean[1];
      ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity).setTitle(R.string.calendar).setMessage(R.string.restart_desc)
          .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Value "1" clears orientFlags 0x100 and sets flags 0x1000000; value "0" clears both
              // bits.
              if ("1".equals(value))
              {
                MainActivity.orientFlags &= ~0x100;
                MainActivity.flags |= 0x1000000;
              }
              else
              {
                MainActivity.orientFlags &= ~0x100;
                MainActivity.flags &= ~0x1000000;
              }
              // Every confirmed change sets 0x8000000 before saving.
              MainActivity.flags |= 0x8000000;
              MainActivity.savePreferences(activity);
              restart[0] = true;
              if (activity instanceof MainActivity)
                ((MainActivity)activity).runDelayedRestart();
              else
              {
                activity.finish();
                if (MainActivity.instance != null)
                  MainActivity.instance.runDelayedRestart();
              }
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              // A cancel listener, because showDialog takes the dismiss listener for the ad box.
              // Only on cancel is the list reset, because onPreferenceChange has already accepted
              // the new value.
              public void onCancel(DialogInterface dialog)
              {
                if (!restart[0] && activity instanceof PrefActivity)
                  ((PrefActivity)activity).updateBelowPref();
              }
            })
      );
    }
  }

  /**
   * Resets the list to the state the flags hold, with the same precedence as onCreate: 0x1000000
   * gives "1" before orientFlags 0x100 gives "2". Called only from cancel and refusal paths, to
   * undo the choice the list is showing.
   */
  private void updateBelowPref()
  {
    ListPreference below = (ListPreference)findPreference("valvoto_below");
    if ((MainActivity.flags & 0x1000000) != 0)
      below.setValue("1");
    else if ((MainActivity.orientFlags & 0x100) != 0)
      below.setValue("2");
    else
      below.setValue("0");
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only OK results for request code 3 that carry data are handled.
    if (resultCode == Activity.RESULT_OK && requestCode == 3)
    {
      if (data != null)
      {
        // The chosen position arrives in the "latlon" extra and is stored as given; it is null if
        // the extra is absent.
        MainActivity.latLon = data.getStringExtra("latlon");
        // The flags are changed and saved before the dialog, so they stay set even if it is
        // dismissed. The button only finishes this screen and triggers the restart.
        MainActivity.orientFlags |= 0x100;
        MainActivity.flags &= ~0x1000000;
        MainActivity.flags |= 0x8000000;
        MainActivity.savePreferences(this);
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this).setTitle(R.string.manualjuso).setMessage(R.string.restart_desc)
          .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              PrefActivity.this.finish();
              if (MainActivity.instance != null)
                MainActivity.instance.runDelayedRestart();
            }
          })
        );
      }
    }
  }

  /**
   * Does nothing when theme is unchanged. Otherwise the new value is stored and saved at once, and
   * the dialog only offers the restart; dismissing it leaves the new value saved.
   */
  private void applyTheme(final int theme)
  {
    if (MainActivity.theme == theme)
      return;
    MainActivity.theme = theme;
    MainActivity.savePreferences(PrefActivity.this);
    ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this).setTitle(R.string.theme).setMessage(R.string.restart_desc)
        .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
        {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
           MainActivity.theme = theme;
           MainActivity.savePreferences(PrefActivity.this);
           finish();
           if (MainActivity.instance != null)
             MainActivity.instance.runDelayedRestart();
         }
        })
    );
  }

  /**
   * Clears all four size bits first, so this method leaves at most one set. A value other than 1,
   * 2, 3 or -1, such as 0, leaves none set, which getMiniSizeValue reads back as "0".
   */
  private void applyMiniSize(int value)
  {
    MainActivity.flags &= ~(0x4|0x8|0x10|0x80000);
    if (value == 1)
      MainActivity.flags |= 0x4;
    else if (value == 2)
      MainActivity.flags |= 0x8;
    else if (value == 3)
      MainActivity.flags |= 0x10;
    else if (value == -1)
      MainActivity.flags |= 0x80000;
  }

  @Override
  public void onCreate(Bundle savedBundle)
  {
    super.onCreate(savedBundle);
    // The setup layout provides the adlayout container looked up at the end of onCreate.
    setContentView(R.layout.setup);
    // Above API 25 the larger layout is loaded. The valvoto_below block further down is guarded
    // by the same check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
      addPreferencesFromResource(R.xml.pref);
    else
      addPreferencesFromResource(R.xml.pref_25);

    ListPreference theme = (ListPreference) findPreference("valvoto_theme");
    // Stored themes can carry an offset of +100, -100 or -200 from the background dialogs, and %
    // 100 strips it. For example, 103 shows as 3 and -202 as -2, because Java keeps the sign of
    // the dividend.
    theme.setValue(String.valueOf(MainActivity.theme % 100));
    theme.setOnPreferenceChangeListener(this);

    ListPreference opacity = (ListPreference) findPreference("valvoto_opacity");
    // Only the low byte of opacity belongs to this list.
    opacity.setValue(String.valueOf(MainActivity.opacity & 255));
    opacity.setOnPreferenceChangeListener(this);

    ListPreference miniSize = (ListPreference) findPreference("valvoto_minisize");
    miniSize.setValue(getMiniSizeValue());
    miniSize.setOnPreferenceChangeListener(this);

    // Opens the further settings screen. CLEAR_TOP closes anything above an existing instance of
    // it in the task rather than stacking another copy.
    findPreference("valvoto_etc2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
          Intent intent = new Intent(PrefActivity.this, PrefEtcActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(intent);
          return false;
        }
      });

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
    {
      // Same mapping and precedence as updateBelowPref.
      ListPreference below = (ListPreference)findPreference("valvoto_below");
      if ((MainActivity.flags & 0x1000000) != 0)
        below.setValue("1");
      else if ((MainActivity.orientFlags & 0x100) != 0)
        below.setValue("2");
      else
        below.setValue("0");
      below.setOnPreferenceChangeListener(this);

      final Preference preference = findPreference("valvoto_calendar_setup");
      // The calendar setup row is kept and wired only when flag 0x1000000 is set; otherwise it is
      // removed from its group. Preference.getParent exists only from API 26, which this guard
      // ensures.
      if ((MainActivity.flags & 0x1000000) != 0)
      {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
              @Override
              public boolean onPreferenceClick(Preference pref)
              {
                Intent intent = new Intent(PrefActivity.this, PrefCalendarActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return false;
              }
            });
      }
      else
        preference.getParent().removePreference(preference);
    }

    // The title shows the installed version through the {0} placeholder.
    String currentVersion = ValvoToUtils.getAppVersion(this);
    Preference version = findPreference("valvoto_version");
    version.setTitle(getString(R.string.versioninfo).replace("{0}", currentVersion));

    // A same-day cached value avoids a network request. Otherwise VersionChecker fetches in the
    // background and fills the row later.
    String cachedVersion = getCachedVersion();
    if (cachedVersion != null)
    {
      showVersionStatus(version, currentVersion, cachedVersion);
    }
    else
    {
      Runnable versionChecker = new VersionChecker(this, version, currentVersion);
      MainActivity.runInBackground(versionChecker);
    }
    // The container is shown here, while the banner itself is obtained on each resume.
    adLayout = findViewById(R.id.adlayout);
    adLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The controller is replaced on each onResume; while paused, its step is reset.
    if (adBanner != null)
      adBanner.resetStep();
  }

  /**
   * Returning true lets the list store newValue; false rejects it for any unknown key. Every
   * handled key is saved once at the end. That includes the theme key while its background dialog
   * is still open, when the theme itself may not have changed yet.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    if ("valvoto_theme".equals(preference.getKey()))
    {
      // List values arrive as strings, so theme entries must be integers.
      final int theme = Integer.parseInt(String.valueOf(newValue));
      // Themes above 1 offer two choices: +100 or the plain value. Negative themes offer three
      // choices: -100, plain or -200, so theme -2 becomes -102, -2 or -202. Themes 0 and 1 apply
      // at once.
      if (theme > 1)
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this).setTitle(R.string.selectbg).setMessage(R.string.selectbg_desc)
            .setPositiveButton(R.string.selectbg2, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                applyTheme(theme + 100);
              }
            })
            .setNegativeButton(R.string.selectbg1, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                applyTheme(theme);
              }
            })
        );
      else if (theme < 0)
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this).setTitle(R.string.selectbg).setMessage(R.string.selectbg_desc)
            .setNeutralButton(R.string.selectbg2, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                applyTheme(theme - 100);
              }
            })
            .setNegativeButton(R.string.selectbg1, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                applyTheme(theme);
              }
            })
            .setPositiveButton(R.string.selectbg3, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                applyTheme(theme - 200);
              }
            })
        );
      else
        applyTheme(theme);
    }
    else if ("valvoto_below".equals(preference.getKey()))
    {
      applyBelowSetting(this, newValue);
    }
    else if ("valvoto_opacity".equals(preference.getKey()))
    {
      // Replaces only the low byte: opacity 0x1234 with "200" becomes 0x1200 | 200 = 0x12C8.
      // Entries must lie in 0..255, because higher bits are not cleared.
      MainActivity.opacity &= ~255;
      MainActivity.opacity |= Integer.parseInt(String.valueOf(newValue));
    }
    else if ("valvoto_minisize".equals(preference.getKey()))
    {
      applyMiniSize(Integer.parseInt(String.valueOf(newValue)));
    }
    else
      return false;
    MainActivity.savePreferences(this);
    return true;
  }

  /**
   * Only request code 1 is handled; other codes are ignored. A grant records
   * FineDust.hasPermission and asks for the restart, while a refusal only shows a toast.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults array, as when the request is interrupted, counts as refused.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        FineDust.hasPermission = true;
        Toast.makeText(this, R.string.accesslocation, Toast.LENGTH_SHORT).show();

        // Shared between listeners as in applyBelowSetting, so a cancel after confirming does not
        // reset the list.
        final boolean[] restart = new boolean[1];
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this).setTitle(R.string.calendar).setMessage(R.string.restart_desc)
            .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                restart[0] = true;
                // The pending action (showRestartPrompt's) would only ask for the restart that
                // this dialog confirms, and this screen finishes, so its dust state is set here.
                PrefEtcActivity.grantedAction = null;
                MainActivity.orientFlags |= 0x100;
                MainActivity.flags &= ~0x1000000;
                MainActivity.flags |= 0x8000000;
                MainActivity.savePreferences(PrefActivity.this);
                finish();
                if (MainActivity.instance != null)
                  MainActivity.instance.runDelayedRestart();
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  public void onCancel(DialogInterface dialog)
                  {
                    // Cancelled without a restart: the list goes back to what the unchanged flags
                    // say.
                    if (!restart[0])
                      updateBelowPref();
                  }
                })
        );
      }
      else
      {
        Toast.makeText(this, R.string.faillocation, Toast.LENGTH_SHORT).show();
      }
      break;
    }
  }

  @Override
  @SuppressLint("WrongConstant")
  public void onResume()
  {
    super.onResume();
    MainActivity.registerActivity(this);
    // The low 8 bits of orientFlags hold the requested orientation. The lint check is suppressed
    // because the value is not a named constant.
    setRequestedOrientation(MainActivity.orientFlags & 255);
    FloatingWindow window = FloatingWindow.instance;
    // A floating window, if one is running, is stopped while this screen is shown.
    if (window != null)
      window.stopWindow();
    // Obtained anew on every resume and started with runStep, paired with resetStep in onPause.
    adBanner = AdBoxController.getInstance(this, this.adLayout, 90, false);
    adBanner.runStep();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Pairs with registerActivity in onResume.
    MainActivity.unregisterActivity(this);
  }
}
