/*
 * Shows one ViewPager page per entry of the font string array, starting at the index given by the
 * fontidx extra, with an ad area below driven by AdBoxController. initViews builds the layout,
 * pager and ad helper, and runs both from onCreate and after each configuration change, keeping
 * the current page. While resumed the activity is registered with MainActivity, any FloatingWindow
 * instance is stopped and an interstitial is loaded; onStop unregisters it and onPause resets the
 * ad helper's step.
 */
package my.valvoto;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class FontActivity extends FragmentActivity {
   ViewPager pager;
   FontActivity.FontPagerAdapter pagerAdapter;
   ViewGroup adLayout;
   AdBoxController adHelper;
   String[] fontNames;
   int startPage;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without the extra the pager opens on page 0.
      startPage = getIntent().getIntExtra("fontidx", 0);
      initViews();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Paired with unregisterActivity in onStop rather than onPause.
      MainActivity.registerActivity(this);
      FloatingWindow fw = FloatingWindow.instance;
      if (fw != null) {
         fw.stopWindow();
      }
      AdBoxController.loadInterstitial(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      MainActivity.unregisterActivity(this);
   }

   /**
    * Closes the activity; the View argument is ignored.
    */
   public void cls(View v) {
      finish();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0) {
            int result = grantResults[0];
         }
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // adHelper is set in initViews, so this guards only against a pause before that has run.
      if (adHelper != null) {
         adHelper.resetStep();
      }
   }

   /**
    * Called again on every configuration change, so each call inflates a new layout and builds a
    * new adapter and ad helper.
    */
   private void initViews() {
      setContentView(R.layout.fontscheme);
      // Must load before the adapter is set, since getCount and getItem read fontNames.
      fontNames = getResources().getStringArray(R.array.font);
      pager = findViewById(R.id.pager);
      pagerAdapter = new FontActivity.FontPagerAdapter(getSupportFragmentManager());
      pager.setAdapter(pagerAdapter);
      // setCurrentItem after setAdapter restores the page chosen in onCreate or kept across a
      // configuration change.
      pager.setCurrentItem(startPage);

      adLayout = findViewById(R.id.adlayout);
      adLayout.setVisibility(View.VISIBLE);
      // 90 and false are passed to getInstance as given; runStep then starts the helper on the
      // fresh adLayout.
      adHelper = AdBoxController.getInstance(this, adLayout, 90, false);
      adHelper.runStep();
   }

   @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // rebuild the layout, staying on the current page; the old pager detaches its pages so
      // that the new one can attach them again
      startPage = pager.getCurrentItem();
      pager.setAdapter(null);
      initViews();
   }

   class FontPagerAdapter extends FragmentPagerAdapter {
      public FontPagerAdapter(FragmentManager fm) {
         super(fm);
      }

      // page count
      @Override
      public int getCount() {
         // One page per font name; an empty array shows no pages.
         return fontNames.length;
      }

      // page fragment for the given position
      @Override
      public Fragment getItem(int position) {
         FontFragment frag = new FontFragment();
         // Each page fragment is told its own position and the total page count.
         frag.setPageInfo(position, fontNames.length);
         return frag;
      }
   }
}
