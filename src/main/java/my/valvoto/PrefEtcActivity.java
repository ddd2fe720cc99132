/*
 * Settings screen that ties each switch and list on the pref_etc screen to bits of the static
 * fields MainActivity.flags, orientFlags and opacity. onCreate reads those bits into the widgets,
 * and onPreferenceChange writes them back, saving after each change. Mini layout and mini position
 * are single choices stored as one bit out of a group, so each write clears the whole group first.
 * Some changes wait on an outside result. Layout modes 6 to 8 may first ask for a location through
 * a dialog, a permission request or JusoActivity, and the home-button switch waits on overlay and
 * notification permission. A pending outcome travels through the static grantedAction and
 * deniedAction runnables, or the switch is reset from the flags once the result arrives.
 */
package my.valvoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

/**
 * Listens to its own preferences. Every change is accepted with true, so a refused or deferred
 * change has to be put back on the widget afterwards.
 */
public class PrefEtcActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

  ViewGroup adLayout;
  AdBoxController adBanner;

  /**
   * Checks the layout bits in a fixed order, so the first set bit wins; flags with 0x800 set give
   * "3". The orientFlags bits for modes 6 to 8 count only above API 25, which matches the
   * six-entry list that setupMiniLayoutList builds there. With no bit set the result is 0, the
   * default layout.
   */
  static int getMiniLayoutMode() {
    if ((MainActivity.flags & 0x200) != 0) return 1;
    if ((MainActivity.flags & 0x400) != 0) return 2;
    if ((MainActivity.flags & 0x800) != 0) return 3;
    if ((MainActivity.flags & 0x1000) != 0) return 4;
    if ((MainActivity.flags & 0x2000) != 0) return 5;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      if ((MainActivity.orientFlags & 0x800) != 0) return 6;
      if ((MainActivity.orientFlags & 0x1000) != 0) return 7;
      if ((MainActivity.orientFlags & 0x2000) != 0) return 8;
    }
    return 0;
  }

  /**
   * Same mapping for the position group: 0x4000 gives 1 through 0x40000 gives 5, while 6 comes
   * from 0x200000, which sits outside the run of the others. With none of them set the result is
   * 0.
   */
  private int getMiniPosition() {
    if ((MainActivity.flags & 0x4000) != 0) return 1;
    if ((MainActivity.flags & 0x8000) != 0) return 2;
    if ((MainActivity.flags & 0x10000) != 0) return 3;
    if ((MainActivity.flags & 0x20000) != 0) return 4;
    if ((MainActivity.flags & 0x40000) != 0) return 5;
    if ((MainActivity.flags & 0x200000) != 0) return 6;
    return 0;
  }

  /**
   * Makes the keep-alive switch match the bit that onPreferenceChange has already cleared. It runs
   * through a posted delay, not inside the change callback.
   */
  private void resetMiniKeepAlive() {
    SwitchPreference pref = (SwitchPreference) findPreference("valvoto_mini_keepalive");
    pref.setChecked(false);
    pref.setOnPreferenceChangeListener(this);
  }

  private void refreshMiniLayout() {
    setupMiniLayoutList();
  }

  /**
   * Cancel callback for layout modes 6 to 8. The list already shows the refused mode because
   * onPreferenceChange returned true, so after 100 ms the selection is reset from the flags, which
   * did not change.
   */
  private void postRefreshMiniLayout() {
    new Handler().postDelayed(() -> refreshMiniLayout(), 100);
  }

  /**
   * Passed as a callback to checkOverlayPermission; it resets the switch from orientFlags bit
   * 0x4000.
   */
  private void updateHomeButtonPref() {
    SwitchPreference pref = (SwitchPreference) findPreference("valvoto_etc_homebuttonon");
    pref.setChecked((MainActivity.orientFlags & 0x4000) != 0);
  }

  /**
   * True only when none of orientFlags 0x100, 0x800, 0x1000 and 0x2000 is set. clearLayoutFlags
   * does not clear 0x100, so while that bit is set, clearing the layout does not by itself make
   * this true.
   */
  static boolean isDefaultLayout() {
    return (MainActivity.orientFlags & 0x100) == 0
            && (MainActivity.orientFlags & 0x800) == 0
            && (MainActivity.orientFlags & 0x1000) == 0
            && (MainActivity.orientFlags & 0x2000) == 0;
  }

  /**
   * 0x3e00 covers flags bits 0x200 to 0x2000 (modes 1 to 5), and 0x3800 covers orientFlags bits
   * 0x800 to 0x2000 (modes 6 to 8). After any mode is applied, at most one layout bit is set.
   */
  static void clearLayoutFlags() {
    MainActivity.flags &= ~0x3e00;
    MainActivity.orientFlags &= ~0x3800;
  }

  /**
   * Moves the floating window back to 0,0 in three places: the static position fields, the live
   * layout params when a window exists, and the saved "w-x" and "w-y" keys. commit writes them
   * synchronously.
   */
  private void resetWindowPosition() {
    FloatingWindow.posY = 0;
    FloatingWindow.posX = 0;
    WindowManager.LayoutParams lp = FloatingWindow.layoutParams;
    if (lp != null) {
      lp.y = 0;
      lp.x = 0;
    }
    SharedPreferences.Editor editor = this.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit();
    editor.putInt("w-x", 0);
    editor.putInt("w-y", 0);
    editor.commit();
  }

  /**
   * Asks how to get a location before running onGranted. The negative button picks a manual
   * address, the neutral button uses the device location, and a back-key cancel runs onDenied.
   * Paths that wait on another screen or a permission store both runnables in the static fields.
   * onActivityResult (code 3) and onRequestPermissionsResult (code 1) run one of them and null it.
   */
  static void showLocationPermissionDialog(final Activity activity, final int titleRes,
      final Runnable onGranted, final Runnable onDenied) {
    // Clears runnables left from an earlier dialog, so a result that arrives before a button is
    // pressed finds nothing to run.
    grantedAction = null; deniedAction = null;
    ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity)
        .setTitle(titleRes)
        .setMessage(R.string.locationperm)
        .setNegativeButton(R.string.manualjuso2, (dialog, which) -> {
          grantedAction = onGranted;
          deniedAction = onDenied;
          // When an address is already saved, shows its third tab-separated field and offers two
          // choices: keep it (OK runs onGranted at once) or pick another. latLon needs at least
          // three tab-separated fields, or the index throws.
          if (MainActivity.latLon != null) {
            ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity)
                .setTitle(titleRes)
                .setMessage(ValvoToUtils.buildStyledMessage(
                    activity.getString(R.string.manualjuso3) + "\n\n- "
                        + MainActivity.latLon.split("\t")[2], 0, 0))
                .setNegativeButton(android.R.string.ok, (d, w) -> {
                  if (onGranted != null) onGranted.run();
                })
                .setPositiveButton(R.string.manualjuso2, (d, w) -> {
                  // JusoActivity gets the dialog title and the current window width. Its result
                  // returns under code 3, where the "latlon" extra replaces MainActivity.latLon.
                  Intent intent = new Intent(activity, JusoActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("title", titleRes);
                  intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
                  activity.startActivityForResult(intent, 3);
                }));
          } else {
            Intent intent = new Intent(activity, JusoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("title", titleRes);
            intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
            activity.startActivityForResult(intent, 3);
          }
        })
        .setNeutralButton(R.string.autolocation, (dialog, which) -> {
          // Choosing the device location drops any saved manual address and saves that before
          // permission is checked.
          MainActivity.latLon = null;
          MainActivity.savePreferences(activity);
          // Either the fine or the coarse grant counts as permission and runs onGranted directly;
          // when neither is granted, only fine location is requested.
          if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                  && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
              grantedAction = onGranted;
              deniedAction = onDenied;
              ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
              grantedAction = onGranted;
              deniedAction = onDenied;
              ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
          } else {
            if (onGranted != null) onGranted.run();
          }
        })
        // Cancelled with the back key: denied, as PrefActivity's dialogs reset on cancel.
        .setOnCancelListener(dialog -> {
          if (onDenied != null) onDenied.run();
        }));
  }

  /**
   * Pending outcome of showLocationPermissionDialog. The fields are static, so they outlive the
   * dialog and the activity that opened it.
   */
  static Runnable grantedAction;
  static Runnable deniedAction;
  /**
   * Applies a list value from "0", the default layout, to "8". Any other value changes nothing.
   * Each mode clears every other layout bit before setting its own, then saves.
   */
  static void applyMiniLayout(Activity activity, String mode, Runnable onCancel) {
    if ("0".equals(mode)) {
      clearLayoutFlags();
      MainActivity.savePreferences(activity);
    }
    else if ("1".equals(mode)) {
      clearLayoutFlags();
      MainActivity.flags |= 0x200;
      MainActivity.savePreferences(activity);
    }
    else if ("2".equals(mode)) {
      clearLayoutFlags();
      MainActivity.flags |= 0x400;
      MainActivity.savePreferences(activity);
    }
    else if ("3".equals(mode)) {
      clearLayoutFlags();
      MainActivity.flags |= 0x800;
      MainActivity.savePreferences(activity);
    }
    else if ("4".equals(mode)) {
      clearLayoutFlags();
      MainActivity.flags |= 0x1000;
      MainActivity.savePreferences(activity);
    }
    else if ("5".equals(mode)) {
      clearLayoutFlags();
      MainActivity.flags |= 0x2000;
      MainActivity.savePreferences(activity);
    }
    else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      if ("6".equals(mode)) {
        // In the Korea locale, leaving the default layout for mode 6 goes through the location
        // dialog first. The flags change only inside onGranted, and onCancel runs on denial. Once
        // a mode from 6 to 8 is set, isDefaultLayout is false, so switching among 6, 7 and 8 skips
        // the dialog.
        if (MainActivity.isKoreaLocale && isDefaultLayout()) {
          showLocationPermissionDialog(activity, R.string.minilayout, () -> {
            clearLayoutFlags();
            MainActivity.orientFlags |= 0x800;
            MainActivity.savePreferences(activity);
          }, onCancel);
        } else {
          clearLayoutFlags();
          MainActivity.orientFlags |= 0x800;
          MainActivity.savePreferences(activity);
        }
      }
      else if ("7".equals(mode)) {
        if (MainActivity.isKoreaLocale && isDefaultLayout()) {
          showLocationPermissionDialog(activity, R.string.minilayout, () -> {
            clearLayoutFlags();
            MainActivity.orientFlags |= 0x1000;
            MainActivity.savePreferences(activity);
          }, onCancel);
        } else {
          clearLayoutFlags();
          MainActivity.orientFlags |= 0x1000;
          MainActivity.savePreferences(activity);
        }
      }
      else if ("8".equals(mode)) {
        if (MainActivity.isKoreaLocale && isDefaultLayout()) {
          showLocationPermissionDialog(activity, R.string.minilayout, () -> {
            clearLayoutFlags();
            MainActivity.orientFlags |= 0x2000;
            MainActivity.savePreferences(activity);
          }, onCancel);
        } else {
          clearLayoutFlags();
          MainActivity.orientFlags |= 0x2000;
          MainActivity.savePreferences(activity);
        }
      }
    }
  }

  /**
   * The position is one bit out of group 0x27c000, which holds the six bits read in
   * getMiniPosition. The group is cleared first, so "0" or an unknown value leaves no bit set.
   * Every change also resets the saved window position, and onPreferenceChange then saves the
   * flags.
   */
  private void applyMiniPosition(String pos) {
    MainActivity.flags &= ~0x27c000;
    if ("1".equals(pos)) MainActivity.flags |= 0x4000;
    else if ("2".equals(pos)) MainActivity.flags |= 0x8000;
    else if ("3".equals(pos)) MainActivity.flags |= 0x10000;
    else if ("4".equals(pos)) MainActivity.flags |= 0x20000;
    else if ("5".equals(pos)) MainActivity.flags |= 0x40000;
    else if ("6".equals(pos)) MainActivity.flags |= 0x200000;
    resetWindowPosition();
  }

  /**
   * Below API 26 the list is cut to its first six labels and values, matching the modes
   * getMiniLayoutMode can return there. Both arrays need at least six entries or arraycopy throws.
   * refreshMiniLayout calls this again to reset the selection from the flags.
   */
  void setupMiniLayoutList() {
    ListPreference pref = (ListPreference) findPreference("valvoto_minilayout");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      String[] labels = getResources().getStringArray(R.array.minilayout);
      String[] firstSixLabels = new String[6];
      System.arraycopy(labels, 0, firstSixLabels, 0, 6);
      String[] values = getResources().getStringArray(R.array.minilayoutValues);
      String[] firstSixValues = new String[6];
      System.arraycopy(values, 0, firstSixValues, 0, 6);
      pref.setEntries(firstSixLabels);
      pref.setEntryValues(firstSixValues);
    }
    pref.setValue(String.valueOf(getMiniLayoutMode()));
    pref.setOnPreferenceChangeListener(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 1 here is an activity result, separate from permission request code 1 in
    // onRequestPermissionsResult. The home-button bit is set only when overlay drawing (API 23 and
    // above) and notification permission are both granted; otherwise the switch is reset from the
    // bit.
    if (requestCode == 1) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)
          && MainActivity.checkNotificationPermission(this)) {
        MainActivity.orientFlags |= 0x4000;
        MainActivity.savePreferences(this);
        MainActivity.toggleHomeKeyWatch(this);
      } else {
        SwitchPreference pref = (SwitchPreference) findPreference("valvoto_etc_homebuttonon");
        pref.setChecked((MainActivity.orientFlags & 0x4000) != 0);
      }
    } else if (requestCode == 3) {
      // Any return that is not OK or carries no data counts as denial. On success the granted
      // action runs before latLon is replaced and saved.
      if (data == null || resultCode != Activity.RESULT_OK) {
        if (deniedAction != null) { deniedAction.run(); deniedAction = null; }
      } else {
        if (grantedAction != null) { grantedAction.run(); grantedAction = null; }
        MainActivity.latLon = data.getStringExtra("latlon");
        MainActivity.savePreferences(this);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setup);
    addPreferencesFromResource(R.xml.pref_etc);

    SwitchPreference h24_mode = (SwitchPreference) findPreference("valvoto_etc_h24");
    h24_mode.setChecked(MainActivity.use24Hour);
    h24_mode.setOnPreferenceChangeListener(this);

    SwitchPreference auto_run = (SwitchPreference) findPreference("valvoto_etc_alive");
    auto_run.setChecked((MainActivity.flags & 1) > 0);
    auto_run.setOnPreferenceChangeListener(this);

    // MINI 별도 자동 실행
    SwitchPreference mini_keepalive = (SwitchPreference) findPreference("valvoto_mini_keepalive");
    mini_keepalive.setChecked((MainActivity.flags & 0x20000000) > 0);
    mini_keepalive.setOnPreferenceChangeListener(this);

    // MINI 보기로 시작
    SwitchPreference start_mini = (SwitchPreference) findPreference("valvoto_etc_startmini");
    // Any nonzero value in the second byte of opacity reads as start-in-mini.
    start_mini.setChecked((MainActivity.opacity & 0xff00) > 0);
    start_mini.setOnPreferenceChangeListener(this);

    // 초기에 레드펠롱 끄기
    SwitchPreference nored = (SwitchPreference) findPreference("valvoto_etc_nored");
    // Inverted: the switch is checked when the third byte of opacity is zero.
    nored.setChecked((MainActivity.opacity & 0xff0000) == 0);
    nored.setOnPreferenceChangeListener(this);

    // 동기화 모드
    SwitchPreference nosync = (SwitchPreference) findPreference("valvoto_etc_nosync");
    // Inverted as well: checked when flags bit 2 is clear.
    nosync.setChecked((MainActivity.flags & 2) == 0);
    nosync.setOnPreferenceChangeListener(this);

    // MINI를 고정
    SwitchPreference mini_lock = (SwitchPreference) findPreference("valvoto_etc_lockmini");
    mini_lock.setChecked((MainActivity.flags & 0x40) != 0);
    mini_lock.setOnPreferenceChangeListener(this);

    // 터치 이벤트 통과
    SwitchPreference pass_event = (SwitchPreference) findPreference("valvoto_etc_passevent");
    // Above API 30 touch pass-through is forced off, saved, and its switch removed from the
    // screen. The notice appears only if it was on.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      if ((MainActivity.flags & 0x100) != 0) {
        ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
            .setTitle(R.string.guide)
            .setMessage(getString(R.string.disabletouchwarn)
                    .replace("{0}", getString(R.string.passevent)))
            .setNegativeButton(android.R.string.ok, null));
      }
      MainActivity.flags &= ~0x100;
      MainActivity.savePreferences(this);
      pass_event.getParent().removePreference(pass_event);
    } else {
      pass_event.setChecked((MainActivity.flags & 0x100) != 0);
    }
    pass_event.setOnPreferenceChangeListener(this);

    // sec을 0.1단위로 보기
    SwitchPreference sec01 = (SwitchPreference) findPreference("valvoto_etc_sec01");
    sec01.setChecked((MainActivity.flags & 0x80) != 0);
    sec01.setOnPreferenceChangeListener(this);

    // 굵은 글씨
    SwitchPreference bold = (SwitchPreference) findPreference("valvoto_etc_bold");
    bold.setChecked((MainActivity.flags & 0x100000) != 0);
    bold.setOnPreferenceChangeListener(this);

    // MINI 레이아웃
    setupMiniLayoutList();

    // MINI 위치 옵션
    ListPreference minipos = (ListPreference) findPreference("valvoto_minipos");
    minipos.setValue(String.valueOf(getMiniPosition()));
    minipos.setOnPreferenceChangeListener(this);

    // 가로모드 MINI 끄기
    SwitchPreference landscape_off = (SwitchPreference) findPreference("valvoto_etc_landscapeoff");
    landscape_off.setChecked((MainActivity.flags & 0x400000) != 0);
    landscape_off.setOnPreferenceChangeListener(this);

    // 홈버튼 누르면 MINI 보기
    SwitchPreference home_button = (SwitchPreference) findPreference("valvoto_etc_homebuttonon");
    home_button.setChecked((MainActivity.orientFlags & 0x4000) != 0);
    home_button.setOnPreferenceChangeListener(this);

    // Only made visible here; the banner itself is created in onResume.
    adLayout = findViewById(R.id.adlayout);
    adLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with runStep in onResume.
    if (adBanner != null) adBanner.resetStep();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if ("valvoto_etc_h24".equals(preference.getKey())) {
      MainActivity.use24Hour = (Boolean) newValue;
    }
    else if ("valvoto_etc_alive".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 1;
      } else {
        MainActivity.flags &= ~1;
        MainActivity.flags &= ~0x20000000;
        // Turning auto-run off also clears the mini keep-alive bit. Its switch is unchecked 500 ms
        // later, after this callback has returned.
        new Handler().postDelayed(() -> resetMiniKeepAlive(), 500);
      }
    }
    else if ("valvoto_mini_keepalive".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 0x20000000;
      } else {
        MainActivity.flags &= ~0x20000000;
      }
    }
    else if ("valvoto_etc_startmini".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        // Enabling sets only 0x100, while disabling clears the whole 0xff00 byte, so any leftover
        // value in that byte is wiped.
        MainActivity.opacity |= 0x100;
      } else {
        MainActivity.opacity &= ~0xff00;
      }
    }
    else if ("valvoto_etc_nored".equals(preference.getKey())) {
      // Switch on clears the third byte of opacity; switch off sets 0x10000.
      if ((Boolean) newValue) {
        MainActivity.opacity &= ~0xff0000;
      } else {
        MainActivity.opacity |= 0x10000;
      }
    }
    else if ("valvoto_etc_nosync".equals(preference.getKey())) {
      // Checked means bit 2 is clear. Turning the switch on also sets forceResync.
      if ((Boolean) newValue) {
        MainActivity.flags &= ~2;
        MainActivity.forceResync = true;
      } else {
        MainActivity.flags |= 2;
      }
    }
    else if ("valvoto_etc_lockmini".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 0x40;
      }
      else {
        // Pass-through (0x100) depends on the lock (0x40). Unlocking warns if pass-through was on,
        // clears it too, and unchecks its switch. That switch may be absent above API 30, because
        // onCreate removes it.
        if ((MainActivity.flags & 0x100) != 0) {
          ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
              .setTitle(R.string.lockmini)
              .setMessage(R.string.lockmini_warn)
              .setPositiveButton(android.R.string.yes, null));
        }
        MainActivity.flags &= ~0x40;
        MainActivity.flags &= ~0x100;
        SwitchPreference pass_event = (SwitchPreference) findPreference("valvoto_etc_passevent");
        if (pass_event != null) pass_event.setChecked(false);
      }
    }
    else if ("valvoto_etc_passevent".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        // Above API 30 the request is refused: the guide dialog is shown, the flag is left as it
        // was, and the switch is unchecked 100 ms later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
          ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
              .setTitle(R.string.guide)
              .setMessage(getString(R.string.disabletouchwarn)
                  .replace("{0}", getString(R.string.passevent)))
              .setNegativeButton(android.R.string.ok, null));
          new Handler().postDelayed(() -> ((SwitchPreference)preference).setChecked(false), 100);
          return true;
        } else {
          // The warning appears only when the lock was off. Enabling pass-through also sets the
          // lock and checks its switch, so 0x100 is set only together with 0x40.
          if ((MainActivity.flags & 0x40) == 0) {
            ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
                .setTitle(R.string.passevent)
                .setMessage(R.string.passevent_warn)
                .setPositiveButton(android.R.string.yes, null));
          }
          MainActivity.flags |= 0x40;
          MainActivity.flags |= 0x100;
          SwitchPreference mini_lock = (SwitchPreference) findPreference("valvoto_etc_lockmini");
          mini_lock.setChecked(true);
        }
      } else {
        MainActivity.flags &= ~0x100;
      }
    }
    else if ("valvoto_etc_sec01".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 0x80;
      } else {
        MainActivity.flags &= ~0x80;
      }
    }
    else if ("valvoto_etc_bold".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 0x100000;
      } else {
        MainActivity.flags &= ~0x100000;
      }
    }
    else if ("valvoto_minilayout".equals(preference.getKey())) {
      // The list value arrives as a String. The cancel callback puts the selection back when a
      // location-gated mode is refused.
      applyMiniLayout(this, String.valueOf(newValue), () -> postRefreshMiniLayout());
    }
    else if ("valvoto_minipos".equals(preference.getKey())) {
      applyMiniPosition(String.valueOf(newValue));
    }
    else if ("valvoto_etc_landscapeoff".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        MainActivity.flags |= 0x400000;
      } else {
        MainActivity.flags &= ~0x400000;
      }
    }
    else if ("valvoto_etc_homebuttonon".equals(preference.getKey())) {
      if ((Boolean) newValue) {
        // When either check returns false, the bit stays clear, yet the method still saves and
        // returns true. The switch then shows on until updateHomeButtonPref or a code 1 or 2
        // result resets it from the bit.
        if (MainActivity.checkOverlayPermission(this, () -> updateHomeButtonPref())
            && MainActivity.checkNotificationPermission(this)) {
          MainActivity.orientFlags |= 0x4000;
          MainActivity.savePreferences(this);
          MainActivity.toggleHomeKeyWatch(this);
          return true;
        }
      } else {
        // Turning the switch off is not saved here; the common save below covers it.
        MainActivity.orientFlags &= ~0x4000;
        MainActivity.toggleHomeKeyWatch(this);
      }
    }

    MainActivity.savePreferences(this);
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 answers the location request from showLocationPermissionDialog. An empty grantResults
    // counts as denial. A grant also sets FineDust.hasPermission before the granted action runs.
    if (requestCode == 1) {
      if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(PrefEtcActivity.this, R.string.faillocation, Toast.LENGTH_SHORT).show();
        if (deniedAction != null) { deniedAction.run(); deniedAction = null; }
      } else {
        Toast.makeText(PrefEtcActivity.this, R.string.accesslocation, Toast.LENGTH_SHORT).show();
        FineDust.hasPermission = true;
        if (grantedAction != null) { grantedAction.run(); grantedAction = null; }
      }
    } else if (requestCode == 2) {
      // Code 2 sets the home-button bit only when the first result is granted; the switch is reset
      // from the bit either way.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        MainActivity.orientFlags |= 0x4000;
        MainActivity.savePreferences(this);
        MainActivity.toggleHomeKeyWatch(this);
      }
      SwitchPreference pref = (SwitchPreference) findPreference("valvoto_etc_homebuttonon");
      pref.setChecked((MainActivity.orientFlags & 0x4000) != 0);
    }
  }

  @SuppressLint("WrongConstant")
  @Override
  public void onResume() {
    super.onResume();
    MainActivity.registerActivity(this);
    // The low byte of orientFlags holds the requested orientation and is passed straight through;
    // the higher bits are option flags.
    setRequestedOrientation(MainActivity.orientFlags&0xff);
    // The floating window is stopped while this screen is shown.
    if (FloatingWindow.instance != null) FloatingWindow.instance.stopWindow();
    // The banner is obtained and started again on each resume; onPause resets it.
    adBanner = AdBoxController.getInstance(this, adLayout, 90, false);
    adBanner.runStep();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Registration spans onResume to onStop, so a paused but still visible screen stays
    // registered.
    MainActivity.unregisterActivity(this);
  }
}
