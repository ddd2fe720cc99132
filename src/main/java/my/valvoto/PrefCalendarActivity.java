/*
 * Shows the calendar options as three switches, each mirroring one bit of MainActivity.flags:
 * 0x2000000 for valvoto_cal_lunar, 0x4000000 for valvoto_cal_staturered and 0x10000000 for
 * valvoto_cal_anniversary. onCreate sets each switch from its bit and registers this screen as
 * listener. onPreferenceChange then sets or clears the bit and saves. Lifecycle handling matches
 * PrefActivity: register and start the ad box on resume, reset it on pause, unregister on stop.
 */
package my.valvoto;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

public class PrefCalendarActivity extends PreferenceActivity
  implements Preference.OnPreferenceChangeListener
{
  ViewGroup adLayout;
  AdBoxController adBanner;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setup);
    // The XML is chosen by the same API 25 cut-off as the main settings screen.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
      addPreferencesFromResource(R.xml.pref_calendar);
    else
      addPreferencesFromResource(R.xml.pref_calendar_25);

    SwitchPreference lunarCalendar = (SwitchPreference) findPreference("valvoto_cal_lunar");
    lunarCalendar.setChecked((MainActivity.flags & 0x2000000) != 0);
    lunarCalendar.setOnPreferenceChangeListener(this);

    SwitchPreference saturdayRed = (SwitchPreference) findPreference("valvoto_cal_staturered");
    saturdayRed.setChecked((MainActivity.flags & 0x4000000) != 0);
    saturdayRed.setOnPreferenceChangeListener(this);

    SwitchPreference anniversary = (SwitchPreference) findPreference("valvoto_cal_anniversary");
    // The anniversary switch is bound only when isKorean. Otherwise it is removed on API 26 and
    // above, where Preference.getParent exists.
    if (MainActivity.isKorean)
    {
      anniversary.setChecked((MainActivity.flags & 0x10000000) != 0);
      anniversary.setOnPreferenceChangeListener(this);
    }
    else
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        anniversary.getParent().removePreference(anniversary);
    }
    adLayout = findViewById(R.id.adlayout);
    adLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (adBanner != null)
      adBanner.resetStep();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    // Each switch delivers a Boolean; true sets its bit and false clears it.
    if ("valvoto_cal_lunar".equals(preference.getKey()))
    {
      if ((Boolean)newValue)
        MainActivity.flags |= 0x2000000;
      else
        MainActivity.flags &= ~0x2000000;
    }
    else if ("valvoto_cal_staturered".equals(preference.getKey()))
    {
      if ((Boolean)newValue)
        MainActivity.flags |= 0x4000000;
      else
        MainActivity.flags &= ~0x4000000;
    }
    else if ("valvoto_cal_anniversary".equals(preference.getKey()))
    {
      if ((Boolean)newValue)
        MainActivity.flags |= 0x10000000;
      else
        MainActivity.flags &= ~0x10000000;
    }

    // Saves and accepts the change for every key, including one that matches none of the branches.
    MainActivity.savePreferences(this);
    return true;
  }

  @Override
  @SuppressLint("WrongConstant")
  public void onResume()
  {
    super.onResume();
    MainActivity.registerActivity(this);
    // Orientation comes from the low 8 bits of orientFlags, as in PrefActivity.
    setRequestedOrientation(MainActivity.orientFlags & 255);
    FloatingWindow window = FloatingWindow.instance;
    if (window != null)
      window.stopWindow();
    adBanner = AdBoxController.getInstance(this, this.adLayout, 90, false);
    adBanner.runStep();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    MainActivity.unregisterActivity(this);
  }
}
