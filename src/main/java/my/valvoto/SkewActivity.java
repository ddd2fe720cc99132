/*
 * Lets the user adjust MainActivity.mySkewMillis with plus and minus buttons, showing the working
 * value in seconds, and stores it only when apply is called; cls discards it. The fine-step
 * checkbox chooses 10 ms or 100 ms steps, and its state is kept in flags bit 0x20, written on
 * every pause.
 */
package my.valvoto;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class SkewActivity extends Activity {

  TextView valueText;
  CheckBox fineStepBox;

  int skew;
  String unit;
  ViewGroup adLayout;
  AdBoxController adBanner;

  /**
   * Milliseconds become seconds with two decimals and an explicit plus sign: 1250 shows "+1.25",
   * -300 shows "-0.30", and 0 shows "0.00" without a sign.
   */
  private void updateSkewText() {
    if (skew > 0)
      valueText.setText(String.format("+%.2f " + unit, skew / 1000F));
    else
      valueText.setText(String.format("%.2f " + unit, skew / 1000F));
  }

  /**
   * The only place the working value is stored and saved.
   */
  public void apply(View v) {
    MainActivity.mySkewMillis = skew;
    MainActivity.savePreferences(this);
    finish();
  }

  public void cls(View v) {
    finish();
  }

  /**
   * Steps by 10 ms (0.01 shown) with the fine box checked, otherwise by 100 ms. There is no lower
   * or upper bound.
   */
  public void minus(View view) {
    if (fineStepBox.isChecked()) {
      skew -= 10;
    } else {
      skew -= 100;
    }
    updateSkewText();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.skewactivity);

    valueText = findViewById(R.id.myskew);
    fineStepBox = findViewById(R.id.sec2);

    // Starts from the stored value, so edits begin where the last apply left off.
    skew = MainActivity.mySkewMillis;
    if ((MainActivity.flags & 0x20) != 0)
      fineStepBox.setChecked(true);

    unit = getString(R.string.sec);
    updateSkewText();

    // In landscape the description's line breaks are joined with ", ".
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      TextView tv_desc = findViewById(R.id.desc);
      tv_desc.setText(getString(R.string.myskew_desc).replace("\n", ", "));
    }

    adLayout = findViewById(R.id.adlayout);
    adLayout.setVisibility(View.VISIBLE);
    adBanner = AdBoxController.getInstance(this, adLayout, 90, false);
    adBanner.runStep();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The checkbox state is saved on every pause, whether or not apply was pressed.
    if (fineStepBox.isChecked()) {
      MainActivity.flags |= 0x20;
    } else {
      MainActivity.flags &= ~0x20;
    }
    MainActivity.savePreferences(this);
    if (adBanner != null) adBanner.resetStep();
  }

  @Override
  public void onResume() {
    super.onResume();
    MainActivity.registerActivity(this);
    if (FloatingWindow.instance != null) FloatingWindow.instance.stopWindow();
  }

  @Override
  public void onStop() {
    super.onStop();
    MainActivity.unregisterActivity(this);
  }

  public void plus(View view) {
    if (fineStepBox.isChecked()) {
      skew += 10;
    } else {
      skew += 100;
    }
    updateSkewText();
  }
}
