/*
 * Runs the main full-screen clock: it measures how far the device clock is from network time
 * servers, then shows the corrected time as digits, an optional analog dial, a date line and, on
 * newer devices, a calendar or fine-dust panel. Settings live in static fields that are read from
 * and written back to one private preferences file, so other screens and the floating mini window
 * share the same state. Lifecycle callbacks drive the flow: onCreate builds views and loads fonts,
 * and onResume calls refreshState. refreshState either syncs on a shared thread pool or starts a
 * ClockTicker, which repaints every second or every tenth of a second and starts a new sync once
 * an hour has passed. Colors for every theme come from hour-based HSV calculations, and leaving
 * the screen hands off to a floating window service.
 */
package my.valvoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements DialogHost {

	/**
	 * Set in onCreate to the most recently created instance; it is static so code outside the
	 * activity can reach it.
	 */
	static MainActivity instance;
	private ClockTicker clockTicker;
	/**
	 * Built anew by each refreshState call and submitted to the pool only when a sync is due.
	 */
	private Runnable syncTask;
	boolean resumed, windowFocused;
	static int theme;
	/**
	 * These statics are shared with the floating window. syncing is true while a network sync
	 * runs; the ticker skips repaints and showFloating refuses to start while it is set.
	 * forceResync makes needsSync true until refreshState starts the next sync.
	 */
	static boolean use24Hour, rated, syncing, rightAlignFont, fontDirty=true, fontBold, forceResync;
	/**
	 * True when this launch should go straight to the mini window; onResume consumes it once.
	 */
	boolean startMini;
	/**
	 * Static so that one registration survives across activity instances; toggleHomeKeyWatch
	 * creates and removes it.
	 */
	private static HomeKeyWatcher homeKeyWatcher;
	/**
	 * Network time minus device time in milliseconds. Null means unknown: needsSync then reports a
	 * sync as due, the ticker stops painting, and showFloating refuses to start.
	 */
	static Long skewMillis;
	static String fontSpec;
	/**
	 * lastHour holds the hour at which an automatic theme was last reapplied; it starts at -1 so
	 * the first top-of-hour check always differs. fontIndex is 1-based into the fontValues array,
	 * and the low byte of orientFlags is the requested screen orientation.
	 */
	static int runCount, lastHour=-1, shortSide, fontSize, opacity, flags, fontIndex, orientFlags;
	private Button helpBtn;
	static Drawable hourHand, minuteHand, secondHand, redSecondHand, dialFace;
	static Typeface typeface, customTypeface;
	static char separator='.';
	static float density;
	/**
	 * mySkewMillis is the user's own extra offset, added on top of skewMillis in
	 * getSkewedTimeMillis.
	 */
	static int screenSize, guideFlags, mySkewMillis;
	private SimpleDateFormat yearMonthFormat;
	boolean showUpdate;
	static float screenRatio;
	/**
	 * Holds the toString names of started activities; a non-empty list means some screen of the
	 * app is in the foreground, and the tickers stop when it empties.
	 */
	private static ArrayList<String> activeActivities=new ArrayList<String>();

	static Locale locale=ValvoToUtils.getDefaultLocale();
	/**
	 * Computed once when the class loads, from the default locale captured on the line above.
	 */
	static boolean isKoreaLocale=NtpTimeClient.KOREA_COUNTRY.equals(locale.getCountry());
	static boolean isKorean;
	/**
	 * Set by runDelayedRestart so that onDestroy does not release the ads a second time.
	 */
	boolean restarting;
	
	static ThreadPoolExecutor pool;
	/**
	 * One shared Calendar. currentHour and currentSecond reset its time on every call, so callers
	 * read further fields right after such a call, as the ticker does with MINUTE and SECOND.
	 */
	static Calendar calendar=Calendar.getInstance();
	SimpleDateFormat dateFormat;
	TextView lastSyncView, syncView, dateView, localeView, nameView, calendarTitle;
	LinearLayout calendarLayout, adLayout;
	GridView calendarGrid;
	CalendarAdapter calendarAdapter;
	Button reloadBtn, nextMonthBtn, nextYearBtn, prevYearBtn, prevMonthBtn;
	AdBoxController adManager;
	/**
	 * These strings are persisted by savePreferences and reloaded by loadPreferences.
	 */
	static String currentVersion, latestVersion, latestAd, latLon, serverInfo;
	/**
	 * pendingFontChange holds "index:spec" text left by another screen for refreshState to apply.
	 * displayedDate is the last date text shown; the ticker compares against it to spot a date
	 * change.
	 */
	static String pendingFontChange, displayedDate;
	boolean adLoaded;
	
	/**
	 * Static so the ticker can reach it. initViews sets it to null when a calendar or dust panel
	 * replaces the dial, and every user checks for null.
	 */
	static AnalogClock analogClock;
	private ViewGroup rootView;
	/**
	 * Wall-clock time at which the last sync attempt started; 0 means there has been none, which
	 * makes needsSync true.
	 */
	static long lastSyncMillis;
	TimeView timeView;
	FineDust fineDust;

	static {
		// The pool is created when the class loads, so runInBackground always has an executor; it
		// recreates the pool only if it has been shut down.
		createPool();
	}

	private static void createPool(){
		// The pool keeps 3 core threads, grows to 10, lets extra threads die after 5 idle seconds
		// and queues 10 tasks. With all threads busy and the queue full, DiscardPolicy drops a new
		// task silently, so a submitted sync or ticker would not run.
		pool=new ThreadPoolExecutor(3, 10, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10), new ThreadFactory(){
			@Override
			public Thread newThread(Runnable runnable){
				Thread thread=new Thread(runnable);
				// Clock and sync threads get the highest priority so that tick timing competes
				// less with other work.
				thread.setPriority(Thread.MAX_PRIORITY);
				return thread;
			}
		}, new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Loads every persisted setting into the static fields, using the same keys that
	 * savePreferences writes. runCount is raised by one in memory here and stored on the next
	 * save, so each load counts as one run.
	 */
	static void loadPreferences(Context context){
		SharedPreferences sf = context.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);

		use24Hour=sf.getBoolean("h24", false);
		theme=sf.getInt("theme", -201);

		// This default applies when nothing is stored yet.
		flags=sf.getInt("alive", 268435457);
		// With calendar mode (bit 0x1000000) on, the calendar guide is marked as already done so
		// its dialog never appears.
		if((flags&0x1000000)!=0)
			flags |= 0x8000000; // calendar guide done

		fontIndex=sf.getInt("font", 2); // 1:serif, 2:roboto
		// A stored 0 is treated as Roboto, the same as the default.
		if(fontIndex==0)
			fontIndex=2;
		opacity=sf.getInt("opacity", 90);
		FloatingWindow.posX =sf.getInt("w-x", 0);
		FloatingWindow.posY =sf.getInt("w-y", 0);
		runCount=sf.getInt("run", 0)+1;
		rated=sf.getBoolean("estimated", false);
		// The default orientation depends on screenSize, which onCreate fills before it calls this
		// method; a call made before that sees 0 and gets the small-screen default.
		orientFlags=sf.getInt("orient", screenSize>=10?32772:4);
		currentVersion=sf.getString("currver", null);
		latestAd=sf.getString("latestad", null);
		guideFlags=sf.getInt("guides", 0);
		mySkewMillis=sf.getInt("myskew", 0);
		latestVersion=sf.getString("latestver", null);
		latLon=sf.getString("latlon", null);
		serverInfo=sf.getString("svrinfo", null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published first so that code running later in onCreate can already reach the instance.
		instance=this;
		isKorean=locale.getLanguage().equals(Locale.KOREAN.getLanguage());
		// The country's date pattern plus "/EE" adds the short weekday name after the date.
		dateFormat=new SimpleDateFormat(LocaleUtils.getDatePattern(locale.getCountry().toUpperCase())+"/EE", locale);
		Display display =getWindowManager().getDefaultDisplay();
		// The larger of a resource value and the measured diagonal is used, so a resource override
		// can only raise the size class.
		screenSize= Math.max(getResources().getInteger(R.integer.sSize), ValvoToUtils.getScreenDiagonalInches(display));
		screenRatio=ValvoToUtils.getScreenRatio(display);
		shortSide = Math.min(display.getHeight(), display.getWidth());
		density = getResources().getDisplayMetrics().density;
		// Calendar title format: Korean gets its own pattern, countries whose date pattern starts
		// with the year get "yyyy, MMMM", and all others put the month first.
		if(isKorean)
			yearMonthFormat = new SimpleDateFormat("yyyy년 M월");
		else if("yy/MM/dd".equals(LocaleUtils.getDatePattern(locale.getCountry().toUpperCase())))
			yearMonthFormat = new SimpleDateFormat("yyyy, MMMM");
		else
			yearMonthFormat = new SimpleDateFormat("MMMM, yyyy");

		// load preferences
		loadPreferences(this);
		// Any bit set in opacity's 0xff00 byte asks to start in the mini window. A launch coming
		// back from the floating service is excluded, so the app does not bounce straight back to
		// the mini window.
		startMini= (opacity&0xff00)>0 && !getIntent().getBooleanExtra("from-service", false);

		// display
		initViews();
		// fontDirty is forced here so loadFont rebuilds the typefaces even when static ones remain
		// from an earlier instance.
		fontDirty=true;
		loadFont();

		// update
		String version=ValvoToUtils.getAppVersion(this);
		// A first run (no stored version) or a changed version stores the new one. The update
		// notice is shown only when runCount is above 1, so a fresh install gets no notice, and
		// one specific version step is also silent.
		if(currentVersion==null || !version.equals(currentVersion)){
			boolean noMsg="1.7.15".equals(currentVersion) && "1.7.16".equals(version);
			currentVersion=version;
			savePreferences(this);
			if(!noMsg && runCount>1 && currentVersion!=null)
				showUpdate=true;
		}
		// When the screen goes straight to the mini window, the update notice is dropped because
		// the screen would leave at once.
		if(startMini)
			showUpdate = false;

		// must update
		checkMustUpdate();

		AdBoxController.initAds(this);

		// home key watcher
		toggleHomeKeyWatch(this);

		// log
		Bundle bundle = new Bundle();
		// Analytics category order: calendar wins over fine dust, which wins over the plain analog
		// dial, matching the priority used in initViews.
		String appCategory =(flags&0x1000000)!=0?"calendar":(orientFlags & 0x100)!=0?"finedust":"analog";
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, appCategory);
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, String.valueOf(PrefEtcActivity.getMiniLayoutMode()));
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes back from the overlay-permission settings screen. Only when
		// overlays are now allowed and notifications are enabled does the app go on to the
		// floating window; otherwise the notification check shows its own dialog.
		if(requestCode==1){
			if(Settings.canDrawOverlays(this) && checkNotificationPermission(this))
				closeApp();
		}else if(requestCode==3 && data!=null){
			if(resultCode==RESULT_OK){
				latLon=data.getStringExtra("latlon");
				int titleRes=data.getIntExtra("title", R.string.microdust);
				orientFlags|=0x0100; // dust
				// The calendar bit is cleared so that initViews picks the dust panel, since
				// calendar mode takes priority, and the calendar guide is marked as done.
				flags&=0xfeffffff; flags|=0x8000000; // guide done
				savePreferences(this);
				ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
					.setTitle(titleRes)
					.setMessage(R.string.restart_desc)
					.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Panels are built only in initViews, so the new mode needs a restart
							// to appear.
							runDelayedRestart();
						}
					}));
			}
		}
	}

	/**
	 * Returns true at once below API 33 (above S_V2) or when notifications are enabled. Otherwise
	 * it shows a dialog and returns false. Its settings button requests POST_NOTIFICATIONS with
	 * code 2, which onRequestPermissionsResult handles; its cancel button shows a second
	 * explanation.
	 */
	static boolean checkNotificationPermission(final Activity activity){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
			NotificationManager nm=(NotificationManager)activity.getSystemService(NOTIFICATION_SERVICE);
			if(!nm.areNotificationsEnabled()) {
				ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity)
					.setTitle(R.string.miniwatch_noti)
					.setMessage(R.string.miniwatch_noti_desc)
					.setNegativeButton(R.string.showsetting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
						}
					})
					.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity)
								.setTitle(R.string.miniwatch_noti)
								.setMessage(R.string.miniwatch_noti_desc2)
								.setNegativeButton(android.R.string.ok, null));
						}
					}));
				return false;
			} else
				return true;
		} else
			return true;
	}

	/**
	 * On API 31 and above (above R), with the pass-event bit 0x0100 set, it shows a warning whose
	 * only button clears that bit; when close is true, the app then closes only after that button
	 * is pressed. Without the warning, close ends the activity at once.
	 */
	private void warnTouchDisabled(final boolean close){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R && (flags&0x0100)!=0)
			ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
				.setTitle(R.string.guide)
				.setMessage(getString(R.string.disabletouchwarn).replace("{0}", getString(R.string.passevent)))
				.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						flags &= ~0x0100; // pass event
						savePreferences(MainActivity.this);
						if(close)
							closeApp();
					}
				}));
		else if(close)
			closeApp();
	}

	/**
	 * Registers at most one watcher per process while bit 0x4000 is set, and unregisters it when
	 * the bit is clear. The listener keeps the activity passed in on first registration; later
	 * calls with other activities leave it unchanged.
	 */
	static void toggleHomeKeyWatch(final Activity activity){
		if((orientFlags&0x4000)!=0){ // home button
			if(homeKeyWatcher==null){
				homeKeyWatcher=new HomeKeyWatcher(activity.getApplicationContext());
				homeKeyWatcher.setListener(new HomeKeyWatcher.Listener(){
					public void onHomeKey(){
						// On a home press with overlays allowed, the main screen closes into the
						// floating window, and any other activity starts the floating service
						// directly.
						if(checkOverlayPermission(activity, null)){
							if(activity instanceof MainActivity)
								((MainActivity)activity).closeApp();
							else
								startFloatingService(activity);
						}
					}
					public void onRecentApps(){}
				});
				homeKeyWatcher.register();
			}
		}else if(homeKeyWatcher!=null){
			homeKeyWatcher.unregister();
			homeKeyWatcher=null;
		}
	}

	/**
	 * Restarts the clock display: applies orientation and any pending font, optionally restyles,
	 * stops the floating window and the old ticker, then starts a sync or the ticker depending on
	 * the sync flags. It runs on the UI thread from onResume and onConfigurationChanged.
	 */
	@SuppressLint("WrongConstant")
	private void refreshState(boolean loadConfig) {
		// orientation
		setRequestedOrientation(orientFlags & 0xff);
		// Pending font text must hold a decimal index before its first colon. For example,
		// "5:Name.ttf:right:60" gives fontIndex 5 and fontSpec "Name.ttf:right:60". Without a
		// colon or a numeric prefix, substring or parseInt throws.
		if(pendingFontChange!=null){
			String font=pendingFontChange;
			pendingFontChange=null;

			fontDirty=true; // reload
			int idx=font.indexOf(':');
			fontIndex=Integer.parseInt(font.substring(0, idx));
			fontSpec=font.substring(idx+1);
			savePreferences(this);
		}

		// Only the full reload path re-reads the font and the highlight colors. The mini-start
		// path passes false and relies on the loadFont call made in onResume.
		if(loadConfig){
			loadFont(); // reload font

			// activity colors
			if(analogClock!=null)
				analogClock.setRedColor((opacity&0xff0000)==0);
			if(timeView!=null)
				timeView.setHighlight((opacity&0xff0000)==0, 0xffff3300);
		}

		// The full screen takes over from any running floating window.
		if(FloatingWindow.instance!=null) // stop floating
			FloatingWindow.instance.stopWindow();

		// clock display
		if(clockTicker!=null)
			clockTicker.stop();
		clockTicker=new ClockTicker(this, dateView, timeView, syncView, dateFormat,
			use24Hour?new SimpleDateFormat("HH:mm:ss"):new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
		// Setting the format marks restylePending, so the first tick also applies the bold and
		// 24-hour settings.
		updateClockFormat();
		// sync to ntp servers
		syncTask=new Runnable(){
			public void run(){
				if(isFinishing()){
					pool.remove(this);
					return;
				}else
					runOnUiThread(new Runnable(){
						public void run() {
							if(syncView!=null){
								if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
									syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
								else
									syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
								syncView.setTypeface(typeface);
							}
							if(helpBtn!=null)
								helpBtn.setVisibility(View.GONE);
							if(lastSyncView!=null)
								lastSyncView.setText("");
						}
					});
				try{
					// Set before the attempt, so the one-hour wait in needsSync counts from the
					// start of this attempt even when it fails.
					lastSyncMillis=System.currentTimeMillis();

					// sync
					if(!syncTime(1)){
						NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE))
								.getActiveNetworkInfo();
						if(info!=null && info.getType()==ConnectivityManager.TYPE_WIFI)
							runOnUiThread(new Runnable(){
								public void run() {
								if(isFinishing())
									return;
								syncView.setText(R.string.syncfail);
								helpBtn.setVisibility(View.VISIBLE);
								ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(MainActivity.this)
										.setTitle(R.string.sync)
										.setMessage(R.string.networkblock)
										.setPositiveButton(android.R.string.ok, null));
								}
							});
						else
							runOnUiThread(new Runnable(){
								public void run() {
								if(isFinishing())
									return;
								helpBtn.setVisibility(View.VISIBLE);
								}
							});
					}
				}finally{
					pool.remove(this);
				}
			}
		};
		// With syncing turned off, local time is shown with zero skew and the method returns, so
		// the calendar guide below is skipped.
		if((flags&2)!=0){ // don't sync
			applyLocalTime();
			return;
		}else if(!needsSync(this)){
			showSyncResult();
			runInBackground(clockTicker);
		}else{
			// forceResync is cleared before submitting the task, so only this sync consumes the
			// request.
			forceResync=false;
			runInBackground(syncTask);
		}

		// After more than 10 runs without the guide done, the calendar suggestion appears once.
		// Both buttons mark it done, and OK also opens the below-panel picker.
		if((flags&0x8000000)==0 && runCount>10)
			ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
				.setTitle(R.string.calendar)
				.setMessage(R.string.calendar_guide)
				.setNegativeButton(android.R.string.ok, (dialog, which) -> {
					flags|=0x8000000;
					savePreferences(this);
					changeBelow(null);
				}).setPositiveButton(android.R.string.cancel, (dialog, which) -> {
					flags|=0x8000000;
					savePreferences(this);
				}));
	}

	static boolean needsSync(Context context){
		// No sync is due with syncing off (flags bit 2). Otherwise one is due when there has never
		// been one, when the skew is unknown, when one is forced, or when the last one is more
		// than an hour old (60*60*1000 = 3,600,000 ms).
		return (flags&2)==0 && (lastSyncMillis==0 || skewMillis==null || forceResync || System.currentTimeMillis()-lastSyncMillis>60L*60L*1000L);
	}

	/**
	 * Writes every static setting under the keys that loadPreferences reads. commit writes
	 * synchronously, so values are on disk when this returns. The window position is written only
	 * while the floating window has layout params; otherwise the stored position stays as it was.
	 */
	static void savePreferences(Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE).edit();
		e.putBoolean("h24", MainActivity.use24Hour);
		e.putInt("theme", MainActivity.theme);

		e.putInt("alive", flags);
		e.putInt("font", fontIndex);
		e.putInt("opacity", opacity);
		if(FloatingWindow.layoutParams!=null){
			e.putInt("w-x", FloatingWindow.layoutParams.x);
			e.putInt("w-y", FloatingWindow.layoutParams.y);
		}
		e.putInt("run", runCount);
		e.putBoolean("estimated", rated);
		e.putInt("orient", orientFlags);

		e.putString("currver", currentVersion);
		e.putString("latestver", latestVersion);
		e.putString("latestad", latestAd);
		e.putInt("guides", guideFlags);
		e.putInt("myskew", mySkewMillis);
		e.putString("latlon", latLon);
		e.putString("svrinfo", serverInfo);
		e.commit();
	}

	/**
	 * Returns true below API 23 or when overlay drawing is allowed. A MainActivity that is not
	 * resumed gets false without a dialog, so no prompt opens over a hidden screen. Otherwise the
	 * dialog's settings button starts the permission screen with request code 1, and its cancel
	 * button runs onCancel when one is given.
	 */
	static boolean checkOverlayPermission(final Activity activity, final Runnable onCancel){
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M || Settings.canDrawOverlays(activity))
			return true;
		if(activity instanceof MainActivity && !((MainActivity)activity).resumed)
			return false;
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(activity)
			.setTitle(R.string.nooverlay)
			.setMessage(R.string.nooverlay_desc)
			.setNegativeButton(R.string.showsetting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+activity.getPackageName()));
					activity.startActivityForResult(intent, 1);
				}
			})
			.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(onCancel!=null)
						onCancel.run();
				}
			}));
		return false;
	}

	public static boolean hasVisibleActivity(){
		return activeActivities.size()>0;
	}

	/**
	 * Duplicate names are ignored, so registering twice still needs only one unregister.
	 */
	public static void registerActivity(Activity a){
		String name=a.toString();
		if(!activeActivities.contains(name))
			activeActivities.add(name);
	}

	public static void unregisterActivity(Activity a){
		activeActivities.remove(a.toString());
	}

	/**
	 * Part of the DialogHost contract: the ticker stops painting and shuts down while this is
	 * false.
	 */
	@Override
	public boolean canClose(){
		return hasVisibleActivity();
	}
	
	/**
	 * The launch intent starts 100 ms later on a Handler tied to the calling thread's looper,
	 * while finish runs at once. Ads are released here, and restarting keeps onDestroy from
	 * releasing them again.
	 */
	void runDelayedRestart(){
		restarting=true;
		new Handler().postDelayed(new Runnable(){
			public void run() {
				Context context=getBaseContext();
				Intent i = context.getPackageManager().getLaunchIntentForPackage("my.valvoto");
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}, 100);
		AdBoxController.releaseAll();
		finish();
	}
	
	static void startFloatingService(Context c) {
		Intent intent = new Intent(c, FloatingWindow.class);
		// From API 26 a background start must use startForegroundService.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			c.startForegroundService(intent);
		} else {
			c.startService(intent);
		}
	}

	/**
	 * Theme 1 is always night and theme 0 always day. Above 1, the hundreds digit decides (0 is
	 * day). Below 0 it uses Java's truncating division: -201/100 is -2, so day runs from 7 to 18
	 * o'clock; -1 is always night; any other value is day. For example, theme -201 at hour 20 is
	 * night.
	 */
	static boolean isNightMode(int hour) {
		if(theme==1)
			return true;
		else if(theme==0)
			return false;
		else
			return !(theme>1? (theme/100==0) : theme/100==-2?(hour>6 && hour<=18):theme/100!=-1);
	}
	
	/**
	 * The hue steps 30 degrees per hour on a 12-hour wheel. Themes above 1 fix both the hour and
	 * the mode, e.g. theme 105 gives night with hour 3, so hue 90. With theme -201 at hour 20 it
	 * is night with hue (20%12)*30 = 240, saturation 0.5 and brightness 0.1, a dark blue.
	 */
	static int computeBackgroundColor(int hour) {
		if(theme==1)
			return Color.BLACK;
		else if(theme==0)
			return Color.WHITE;
		else {
			boolean day;
			if(theme>1){
				day=(theme/100==0);
				hour=theme%100 - 2;
			}else
				day=!(theme/100==-2? (hour<=6 || hour>18) : theme/100==-1);
			float[] hsv=new float[3];
			hsv[0]=(hour % 12) * 30; // color wheel in degree
			if(day){
				hsv[1]=0.1f; // saturation
				hsv[2]=1; // brightness
			}else{
				hsv[1]=0.5f; // saturation
				hsv[2]=0.1f; // brightness
			}
			return Color.HSVToColor(hsv);
		}
	}

	/**
	 * Uses brightness 0.8 by day and 0.15 by night; for theme 0 the 0.15 night value selects the
	 * lighter gray.
	 */
	static int computeDimColor(int hour) {
		return computeColor(hour, 0.8f, 0.15f);
	}

	/**
	 * Mirrors the background: a dim, saturated color by day and a bright, pale one by night, at
	 * the same hue, so text contrasts with computeBackgroundColor.
	 */
	static int computeTextColor(int hour) {
		if(theme==1)
			return 0xffbababa;
		else if(theme==0)
			return 0xff606060;
		else {
			boolean day;
			if(theme>1){
				day=(theme/100==0);
				hour=theme%100 - 2;
			}else
				day=!(theme/100==-2? (hour<=6 || hour>18) : theme/100==-1);
			float[] hsv=new float[3];
			hsv[0]=(hour % 12) * 30; // color wheel in degree
			if(day){
				hsv[1]=0.4f; // saturation
				hsv[2]=0.2f; // brightness
			}else{
				hsv[1]=0.1f; // saturation
				hsv[2]=1; // brightness
			}
			return Color.HSVToColor(hsv);
		}
	}

	/**
	 * For theme 0 the result depends on nightBrightness: above 0.18 gives the darker gray
	 * 0xffb0b0b0, and 0.18 or below gives the lighter 0xffd0d0d0. Other themes use the shared hue
	 * rule with the given brightness for each mode.
	 */
	static int computeColor(int hour, float dayBrightness, float nightBrightness) {
		if(theme==1)
			return 0xff303030;
		else if(theme==0)
			return nightBrightness>0.18f?0xffb0b0b0:0xffd0d0d0;
		else {
			boolean day;
			if(theme>1){
				day=(theme/100==0);
				hour=theme%100 - 2;
			}else
				day=!(theme/100==-2? (hour<=6 || hour>18) : theme/100==-1);
			float[] hsv=new float[3];
			hsv[0]=(hour % 12) * 30; // color wheel in degree
			if(day){
				hsv[1]=0.1f; // saturation
				hsv[2]=dayBrightness; // brightness
			}else{
				hsv[1]=0.5f; // saturation
				hsv[2]=nightBrightness; // brightness
			}
			return Color.HSVToColor(hsv);
		}
	}

	/**
	 * Like the text color but more saturated by day (0.5) and slightly tinted by night (0.2).
	 */
	static int computeHandColor(int hour) {
		if(theme==1)
			return Color.WHITE;
		else if(theme==0)
			return Color.BLACK;
		else {
			boolean day;
			if(theme>1){
				day=(theme/100==0);
				hour=theme%100 - 2;
			}else
				day=!(theme/100==-2? (hour<=6 || hour>18) : theme/100==-1);
			float[] hsv=new float[3];
			hsv[0]=(hour % 12) * 30; // color wheel in degree
			if(day){
				hsv[1]=0.5f; // saturation
				hsv[2]=0.2f; // brightness
			}else{
				hsv[1]=0.2f; // saturation
				hsv[2]=1; // brightness
			}
			return Color.HSVToColor(hsv);
		}
	}

	/**
	 * Has no case for themes 0 and 1; applyTheme calls it only for other themes.
	 */
	static int computeIconTint(int hour) {
		boolean day;
		if(theme>1){
			day=(theme/100==0);
			hour=theme%100 - 2;
		}else
			day=!(theme/100==-2? (hour<=6 || hour>18) : theme/100==-1);
		float[] hsv=new float[3];
		hsv[0]=(hour % 12) * 30; // color wheel in degree
		if(day){
			hsv[1]=0.4f; // saturation
			hsv[2]=0.5f; // brightness
		}else{
			hsv[1]=0.1f; // saturation
			hsv[2]=0.7f; // brightness
		}
		return Color.HSVToColor(hsv);
	}
	
	/**
	 * Reads the hour on the corrected clock, not the raw device clock.
	 */
	static int currentHour() {
		calendar.setTimeInMillis(getSkewedTimeMillis()); // update calendar
		return calendar.get(Calendar.HOUR_OF_DAY)%24;
	}
	
	static int currentSecond() {
		calendar.setTimeInMillis(getSkewedTimeMillis()); // update calendar
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Device time plus the network skew (0 when unknown) plus the user offset. For example, a
	 * device time of 1,000,000 with skew -1,234 and user offset 500 gives 999,266.
	 */
	static long getSkewedTimeMillis(){
		return System.currentTimeMillis()+(skewMillis==null?0:skewMillis)+mySkewMillis;
	}
	
	/**
	 * Rebuilds the static typeface and font metrics from fontIndex unless they are already built
	 * and clean. Spec strings have the form file:align:size[:bold], and values are read only when
	 * at least three parts exist. Any path that fails falls back to Roboto, saves fontIndex 2 and
	 * shows a notice.
	 */
	void loadFont(){
		if(!fontDirty && customTypeface!=null && typeface!=null)
			return;
		// Defaults are reset first, so settings from the previous font do not carry over when the
		// new spec omits them.
		fontBold=false;
		fontSize=50;
		rightAlignFont=false;
		separator='.';
		String[] fontValues=getResources().getStringArray(R.array.fontValues);
		switch(fontIndex){
		case 1: // serif
			customTypeface=typeface=Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			String[] parts=fontValues[0].split(":");
			if(parts.length>2){
				fontSize=Integer.parseInt(parts[2]);
				if(parts.length>3 && "bold".equals(parts[3]))
					fontBold=true;
			}
			break;
		case 2: // roboto
			// If the bundled Roboto asset cannot be loaded, the system sans-serif is used instead.
			try{ customTypeface=typeface=Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"); }
			catch(Exception e){ customTypeface=typeface=Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);}
			parts = fontValues[1].split(":");
			if(parts.length>2){
				fontSize=Integer.parseInt(parts[2]);
				if(parts.length>3 && "bold".equals(parts[3]))
					fontBold=true;
			}
			break;
		case 3: // bundled asset fonts
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// fontIndex is 1-based, so index 5 reads fontValues[4]. The asset is loaded from
			// fonts/ plus the file part of the spec.
			fontSpec=fontValues[fontIndex-1];
			parts = fontSpec.split(":");
			customTypeface=Typeface.createFromAsset(getAssets(), "fonts/"+parts[0]);
			if(parts.length>2){
				if("right".equals(parts[1]))
					rightAlignFont=true;
				fontSize=Integer.parseInt(parts[2]);
				if(parts.length>3 && "bold".equals(parts[3]))
					fontBold=true;
			}
			// Only the digit typeface changes for these fonts; labels keep the default typeface.
			typeface=Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			break;
		default: // downloaded font files
			// For downloaded fonts, the path was stored under "font-" plus the spec's file name.
			fontSpec=getResources().getStringArray(R.array.fontValues)[fontIndex - 1];
			// This one font draws with '/' between time fields instead of '.'.
			if(fontSpec.startsWith("HB-Sketch-Demo.otf"))
				separator='/';
			parts=fontSpec.split(":");
			SharedPreferences sf=getSharedPreferences("valvoto-pref", Context.MODE_PRIVATE);
			String path=sf.getString("font-"+parts[0], null);
			if(path!=null && new File(path).canRead()){
				try{
					customTypeface=Typeface.createFromFile(path);
				}catch(Exception e){
					ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
						.setTitle(R.string.guide)
						.setMessage(R.string.notapply)
						.setPositiveButton(android.R.string.ok, null));
					fontIndex=2; // use roboto
					customTypeface=typeface=Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
					savePreferences(this);
					// This break leaves the switch, so the alignment and size parsing below is
					// skipped and the defaults set above stay in effect.
					break;
				}
				if(parts.length>2){
					if("right".equals(parts[1]))
						rightAlignFont=true;
					fontSize=Integer.parseInt(parts[2]);
					if(parts.length>3 && "bold".equals(parts[3]))
						fontBold=true;
				}
				typeface=Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}else{
				ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
					.setTitle(R.string.guide)
					.setMessage(R.string.notapply)
					.setPositiveButton(android.R.string.ok, null));
				fontIndex=2; // use roboto
				customTypeface=typeface=Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
				savePreferences(this);
			}
		}
		// These label views must already exist, so initViews has to run before the first loadFont.
		nameView.setTypeface(typeface);
		localeView.setTypeface(typeface);
		dateView.setTypeface(typeface);
		lastSyncView.setTypeface(typeface);

		if(analogClock!=null)
			analogClock.needsRescale=true; // re-adjust size
		fontDirty=false;
	}

	/**
	 * Inflates the layout and rebinds every view field; onConfigurationChanged calls it again for
	 * each new configuration. Typefaces set here may still be null on first create, and the
	 * loadFont call that follows assigns them.
	 */
	private void initViews(){
		setContentView(R.layout.mainlayout);
		rootView = findViewById(R.id.bg);

		nameView = rootView.findViewById(R.id.name);
		nameView.setTypeface(typeface);
		localeView = rootView.findViewById(R.id.locale);
		localeView.setTypeface(typeface);
		dateView = rootView.findViewById(R.id.date);
		dateView.setTypeface(typeface);
		// Non-Korean labels are squeezed to 95% width.
		if(!isKorean) {
			nameView.setTextScaleX(0.95f);
			localeView.setTextScaleX(0.95f);
			dateView.setTextScaleX(0.95f);
		}
		timeView=rootView.findViewById(R.id.hms);
		syncView = rootView.findViewById(R.id.syncView);
		lastSyncView=rootView.findViewById(R.id.lastsync);
		lastSyncView.setTypeface(typeface);
		adLayout=rootView.findViewById(R.id.adlayout);
	
		analogClock=rootView.findViewById(R.id.clock);

		// Calendar and dust panels are shown only on API 26 and later, when not starting in the
		// mini window and not in landscape. Calendar takes priority over dust.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && !startMini && getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
			if((flags&0x1000000)!=0) {
				// Hiding the dial and nulling the static field makes the ticker and applyTheme
				// skip it.
				if(analogClock!=null) {
					analogClock.setVisibility(View.GONE);
					analogClock=null;
				}
				calendarLayout = rootView.findViewById(R.id.calendar);
				if(calendarLayout!=null) {
					calendarLayout.setVisibility(View.VISIBLE);
					calendarTitle=calendarLayout.findViewById(R.id.title);
					// The adapter returns months as "yyyyMM" strings, which this format parses
					// into dates for the title.
					SimpleDateFormat sFormat = new SimpleDateFormat("yyyyMM");
					calendarAdapter = new CalendarAdapter(this, isKorean);
					prevMonthBtn=calendarLayout.findViewById(R.id.prevM);
					prevMonthBtn.setOnClickListener(v -> onPrevMonthClick(sFormat, v));
					prevYearBtn=calendarLayout.findViewById(R.id.prevY);
					prevYearBtn.setOnClickListener(v -> onPrevYearClick(sFormat, v));
					nextMonthBtn=calendarLayout.findViewById(R.id.nextM);
					nextMonthBtn.setOnClickListener(v -> onNextMonthClick(sFormat, v));
					nextYearBtn=calendarLayout.findViewById(R.id.nextY);
					nextYearBtn.setOnClickListener(v -> onNextYearClick(sFormat, v));
					setCalendarMonth(isKorean, new Date());

					// layout height
					int displayWidth;
					// On screens of size class 10 and up, 50 dp is taken off the short side.
					if (screenSize >= 10)
						displayWidth = shortSide - ValvoToUtils.dpToPx(this, 50);
					else
						displayWidth = shortSide;
					// Near-square screens (ratio under 1.15) get a width scaled down by 1.15.
					if(screenRatio>0 && screenRatio<1.15f)
						displayWidth = (int) (displayWidth / 1.15f);
					int cellSize = displayWidth - ValvoToUtils.dpToPx(this, 20 * 2); // cal margin
					// Cell height follows the aspect ratio. For example, if the width is 1080,
					// dpToPx(40) is 120 and screenRatio is 2.0, then cellSize is 960 and
					// cellHeight is round(960 / (7 * 0.89)) = 154. The height then covers 6 rows
					// plus 57 dp and the arrow height.
					int cellHeight = Math.round(cellSize / (7f * (1.78f / screenRatio)));
					int calHeight = cellHeight * 6 // number of rows
							+ValvoToUtils.dpToPx(this, 57) + getResources().getDimensionPixelSize(R.dimen.arrow_w);
					calendarGrid = calendarLayout.findViewById(R.id.grid);
					ViewGroup.LayoutParams layoutParams = calendarLayout.getLayoutParams();
					layoutParams.height = calHeight;
					calendarLayout.setLayoutParams(layoutParams);
					calendarAdapter.setDate(new Date());
					calendarAdapter.setCellHeight(cellHeight);
					calendarGrid.setAdapter(calendarAdapter);

					// The ad area is shown only while a calendar or dust panel is shown.
					adLayout.setVisibility(View.VISIBLE);
				}
			} else if((orientFlags&256)!=0) {
				if(analogClock!=null) {
					analogClock.setVisibility(View.GONE);
					analogClock=null;
				}
				LinearLayout dustLayout=rootView.findViewById(R.id.dust);
				if(dustLayout!=null) {
					reloadBtn=findViewById(R.id.reload2);
					dustLayout.setVisibility(View.VISIBLE);
					// Location is requested before FineDust is built, and the panel starts out
					// visible.
					FineDust.requestLocation(this);
					fineDust=new FineDust(this, rootView.findViewById(R.id.dust));
					adLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		// The help button retries with syncTime(0), a single attempt with no retry, on the pool.
		helpBtn=rootView.findViewById(R.id.helpbtns1);
		helpBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				helpBtn.setVisibility(View.GONE);
				runInBackground(new Runnable(){
					public void run(){
						try{
							if(isFinishing())
								return;
							syncTime(0);
						}finally{
							pool.remove(this);
						}
					}
				});
			}
		});
	}

	/**
	 * A null month from the adapter means there is nothing earlier, and the title stays as it is.
	 * Any exception is caught and ignored, leaving the title unchanged.
	 */
	private void onPrevMonthClick(SimpleDateFormat sFormat, View v){
		try{
			String yearMonth=calendarAdapter.prevMonth();
			if(yearMonth==null)
				return;
			Date d=sFormat.parse(yearMonth);
			setCalendarMonth(isKorean, d);
		}catch(Exception e){}
	}

	private void onPrevYearClick(SimpleDateFormat sFormat, View v){
		try{
			String yearMonth=calendarAdapter.prevYear();
			if(yearMonth==null)
				return;
			Date d=sFormat.parse(yearMonth);
			setCalendarMonth(isKorean, d);
		}catch(Exception e){}
	}

	private void onNextMonthClick(SimpleDateFormat sFormat, View v){
		try{
			String yearMonth=calendarAdapter.nextMonth();
			Date d=sFormat.parse(yearMonth);
			setCalendarMonth(isKorean, d);
		}catch(Exception e){}
	}

	private void onNextYearClick(SimpleDateFormat sFormat, View v){
		try{
			String yearMonth=calendarAdapter.nextYear();
			Date d=sFormat.parse(yearMonth);
			setCalendarMonth(isKorean, d);
		}catch(Exception e){}
	}


	/**
	 * Sets the title, squeezes it on small non-Korean screens, and shows the lunar-limit notice
	 * when a month at or past the limit is shown. The notice is skipped when the previous title
	 * was already past the limit, so stepping within that range does not repeat it; if the old
	 * title cannot be parsed, the notice is shown.
	 */
	private void setCalendarMonth(boolean isKorean, Date d){
		String old=calendarTitle.getText().toString();
		calendarTitle.setText(yearMonthFormat.format(d));
		if(!isKorean && screenSize<7)
			calendarTitle.setTextScaleX(0.8f);
		if(d.getTime()>=2556111600000L){ // from January 2051
			try{
				Date oldDate=yearMonthFormat.parse(old);
				if(oldDate.getTime()>=2556111600000L)
					return;
			}catch(Exception e){}
			ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
				.setTitle(R.string.guide)
				.setMessage(R.string.miniwatch_lunar_limit)
				.setPositiveButton(android.R.string.ok, null));
		}
	}

	/**
	 * Runs on the UI thread and does nothing without a known skew. It prints the date from device
	 * time plus skew, but not the user offset, then describes the skew. For example, -1,234 ms
	 * gives "faster" with round(123.4)/100 = 1.23, and 57 ms gives "same(57ms)".
	 */
	private void showSyncResult(){
		// sync okay
		runOnUiThread(new Runnable(){
			public void run(){
				if(isFinishing() || skewMillis==null)
					return;
				Date now=new Date(System.currentTimeMillis()+skewMillis);
				displayedDate=dateFormat.format(now);
				dateView.setText(displayedDate);
				String text;
				if((flags&2)!=0)
					text=getString(R.string.nosync_desc2);
				else if(skewMillis>-100 && skewMillis<100)
					text=getString(R.string.same)+"("+skewMillis+"ms)";
				else if(skewMillis<=-100){
					text=getString(R.string.faster).replace("{0}",
						String.valueOf(Math.round(-skewMillis/10f)/100f));
				}else{
					text=getString(R.string.slower).replace("{0}",
						String.valueOf(Math.round(skewMillis/10f)/100f));
				}
				// A user offset is appended with two decimals, e.g. 1,500 ms becomes "(+1.50s)"
				// and -250 ms becomes "(-0.25s)".
				if(mySkewMillis>0)
					text+="/"+getString(R.string.myskew2)+String.format("(+%.2fs)", mySkewMillis/1000f);
				else if(mySkewMillis<0)
					text+="/"+getString(R.string.myskew2)+String.format("(%.2fs)", mySkewMillis/1000f);
				// In landscape on displays under 340 ydpi, the line is squeezed to 85% width so it
				// fits.
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE && ValvoToUtils.getDisplayYdpi(getWindowManager().getDefaultDisplay())<340)
					lastSyncView.setTextScaleX(0.85f);
				else
					lastSyncView.setTextScaleX(1);
				lastSyncView.setText(text);
			}
		});
	}

	/**
	 * helpBtn is null only before the views are built; the method then does nothing. Otherwise
	 * zero skew counts as a completed sync, so needsSync stays false for an hour.
	 */
	private void applyLocalTime(){
		if(helpBtn==null) return;
		helpBtn.setVisibility(View.GONE);
		skewMillis=0L;
		lastSyncMillis=System.currentTimeMillis();
		showSyncResult();
		runInBackground(clockTicker);
	}

	/**
	 * The floating service is started before the ticker stops and the activity finishes, so the
	 * time display continues in the window.
	 */
	private void closeApp(){
		startFloatingService(this);
		if(clockTicker!=null){
			clockTicker.stop();
			clockTicker=null;
		}
		finish();
	}

	/**
	 * A shut-down pool is replaced before use. Tasks can still be dropped silently when the pool
	 * is saturated.
	 */
	public static void runInBackground(Runnable task){
		if(pool.isShutdown())
			createPool();
		pool.execute(task);
	}

	// queries the time servers, keeping the offset of the answer with the shortest delay
	boolean syncTime(int maxRetries){
		// The retry text is fetched once, outside the loop.
		final String retryText=getString(R.string.retring);
		long bestDelay=Long.MAX_VALUE;
		Long bestSkew=null;
		int failures=0;
		int successes=0;
		// The loop ends after two successes or after maxRetries+1 failures. With maxRetries 1,
		// "fail, ok, ok" and "fail, fail" both end it. With 0 a single failure ends it.
		do{
			// syncing is set again on each pass so the ticker keeps its hands off the views
			// throughout.
			syncing=true;
			final int failed=failures;
			runOnUiThread(new Runnable(){
				public void run() {
					if(isFinishing())
						return;
					syncView.setVisibility(View.VISIBLE);
					timeView.setVisibility(View.GONE);
					if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
						syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					else
						syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
					syncView.setTypeface(typeface);
					if(failed>0)
						syncView.setText(retryText);
					else
						syncView.setText(R.string.syncing);
				}
			});
			NtpTimeClient ntpClient=new NtpTimeClient();
			Long ntpTime=ntpClient.fetchTime();
			if(ntpTime!=null){
				// Skew is server time minus device time at the moment of receipt.
				Long skew=ntpTime-System.currentTimeMillis();
				if(bestSkew==null){
					bestDelay=ntpClient.getRoundTripDelay();
					bestSkew=skew;
				}else if(ntpClient.getRoundTripDelay()<bestDelay)
					bestSkew=skew;
				successes++;
			}else
				failures++;
			// If syncing is turned off during the loop, it returns true without storing any skew.
			if((flags&2)!=0){ // don't sync
				syncing=false;
				return true;
			}
		}while(failures<=maxRetries && successes<2);
		syncing=false;
		if(bestSkew==null){
			// A null skew blocks the floating window and makes needsSync request a sync again.
			skewMillis=null;
			runOnUiThread(new Runnable(){
				public void run() {
					if(isFinishing())
						return;
					syncView.setText(R.string.syncfail);
					helpBtn.setVisibility(View.VISIBLE);
				}
			});
			return false;
		}
		skewMillis=bestSkew;
		showSyncResult();
		runOnUiThread(new Runnable(){
			public void run() {
				if(isFinishing())
					return;
				syncView.setVisibility(View.GONE);
				timeView.setVisibility(View.VISIBLE);
				helpBtn.setVisibility(View.INVISIBLE);
			}
		});
		// A local copy is taken because the UI thread can set clockTicker to null at any time.
		ClockTicker ticker=clockTicker;
		if(ticker!=null)
			runInBackground(ticker);
		return true;
	}

	/**
	 * Drives the periodic clock repaint for a DialogHost: the main activity or the floating
	 * window. Each instance is single-use, since stop shuts its scheduler down and a shut-down
	 * executor cannot restart; restarting means creating a new ticker. tick runs on a pool thread,
	 * tickTask on the scheduler thread, and updateTask on the main thread through the handler.
	 */
	static class ClockTicker implements Runnable {
		DialogHost host;
		boolean stopped;
		Handler handler=new Handler(Looper.getMainLooper());
		final ScheduledExecutorService scheduler=Executors.newScheduledThreadPool(1);
		TextView dateView, syncView;
		Date now;
		TimeView timeView;
		SimpleDateFormat dateFormat, timeFormat;
		/**
		 * dateReady forces the first date paint. restylePending carries a format change over to
		 * the next update.
		 */
		boolean dateReady, restylePending;

		ClockTicker(DialogHost host, TextView dateView, TimeView timeView, TextView syncView, SimpleDateFormat dateFormat, SimpleDateFormat timeFormat){
			this.host=host;
			this.dateView=dateView;
			this.timeView=timeView;
			this.dateFormat=dateFormat;
			this.timeFormat=timeFormat;
			this.syncView=syncView;
		}

		void setTimeFormat(SimpleDateFormat timeFormat){
			this.timeFormat=timeFormat;
			restylePending = true; // re-apply style on next tick
		}

		private void tick() {
			if(stopped || timeView==null)
				return;
			Context context=host.getContext();
			// ma is null when the host is not a MainActivity. Then the finishing checks are
			// skipped, and the theme update goes through the FloatingWindow cast below.
			final MainActivity ma=(context instanceof MainActivity?(MainActivity)context:null);
			handler.post(new Runnable(){
				public void run() {
					if(ma!=null && ma.isFinishing())
						return;
					if(!timeView.isAttachedToWindow())
						return;
					// The time is cleared and then restyled. The last argument to applyStyle is 10
					// for the activity and 5 otherwise.
					timeView.setTime("", 0, separator);
					if(ma!=null)
						ma.updateClockFormat();
					timeView.applyStyle(customTypeface, rightAlignFont, fontSize, ma!=null?10:5, fontBold);
				}
			});
			
			final Runnable updateTask=new Runnable(){
				public void run() {
					if(ma!=null && ma.isFinishing())
						return;
					// The views are left alone during a sync or when no app screen is in the
					// foreground.
					if(syncing || !host.canClose())
						return;
					timeView.setVisibility(View.VISIBLE);
					syncView.setVisibility(View.GONE);
					try{
						// update
						if(restylePending){
							restylePending=false;
							timeView.setBold((flags&0x00100000)!=0);
							timeView.setH24(use24Hour);
						}

						long nowMillis=getSkewedTimeMillis();
						now = new Date(nowMillis);
						if(analogClock!=null && analogClock.isAttachedToWindow())
							analogClock.setTimeMillis(nowMillis);
						// Only automatic themes (negative values) change with the hour. The theme
						// is reapplied once per hour on the first tick after second 4 of minute 0,
						// and lastHour keeps later ticks in that minute from reapplying it.
						if(theme<0){
							int hour=currentHour();
							if(hour!=lastHour && calendar.get(Calendar.MINUTE)==0 && calendar.get(Calendar.SECOND)>4)
							{
								lastHour=hour;
								if(ma!=null)
									ma.applyTheme();
								else
									((FloatingWindow)host).applyTheme(true);
							}
						}

						timeView.setTime(timeFormat.format(now), nowMillis, separator);
						if(dateView!=null){ // window
							String dateText=dateFormat.format(now);
							// A date change (or the first paint) also moves the calendar to the
							// new date.
							if(!dateReady || !dateText.equals(displayedDate)){ // show date
								displayedDate=dateText;
								dateView.setText(dateText);
								dateReady=true;
								if(ma!=null && ma.calendarAdapter!=null){
									ma.setCalendarMonth(isKorean, now);
									ma.calendarAdapter.setDate(now);
									ma.calendarAdapter.notifyDataSetChanged();
								}
							}
						}
					}catch(Exception e){
					}
				}
			};
			final Runnable tickTask=new Runnable(){
				public void run() {
					// This is the only place the scheduler shuts itself down: on stop, when no app
					// screen is in the foreground, or when the activity is finishing.
					if(stopped || !host.canClose() || (ma!=null && ma.isFinishing())){
						if(!scheduler.isShutdown())
							scheduler.shutdown();
						return;
					}

					// Repaints are skipped while the skew is unknown.
					if(skewMillis!=null)
						handler.post(updateTask);

					// When a sync is due, this ticker shuts down. SyncTask receives a fresh ticker
					// as its completion, so the display resumes only after a successful sync.
					// lastSyncMillis is set now so the next tick does not start another sync.
					if(needsSync(context) && (host.canClose()) && !syncing){
						syncing=true;
						scheduler.shutdown(); // stop update
						lastSyncMillis=System.currentTimeMillis();
						handler.post(new Runnable(){
							public void run() {
								timeView.setVisibility(View.GONE);
								syncView.setVisibility(View.VISIBLE);
								if(context instanceof Activity){
									if(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
										syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
									else
										syncView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);
								}
								syncView.setText(R.string.syncing);
							}
						});
						runInBackground(new SyncTask(syncView, handler, new ClockTicker(host, dateView, timeView, syncView, dateFormat, timeFormat)));
					}
				}
			};

			// The first tick is aligned to the next whole second of corrected time. For example,
			// at 12,345,678 ms the delay is 12,346,000 - 12,345,678 = 322 ms.
			long currentMillis = getSkewedTimeMillis();
			// adjust second
			long initialDelay=(currentMillis/1000+1)*1000-currentMillis;
			if(initialDelay<0)
				initialDelay=0;
			// When more than 50 ms remain, one tick runs immediately so the display is not blank
			// while it waits.
			if(initialDelay > 50)
				tickTask.run(); // update right away

			// Flag 0x80 selects 100 ms updates; otherwise updates come once per second.
			if((flags&0x80)!=0)
				scheduler.scheduleAtFixedRate(tickTask, initialDelay, 100, TimeUnit.MILLISECONDS); // 10fps
			else
				scheduler.scheduleAtFixedRate(tickTask, initialDelay, 1000, TimeUnit.MILLISECONDS); // 1s
		}

		void stop() {
			this.stopped = true;
			scheduler.shutdown();
		}

		/**
		 * Exceptions are swallowed so that a failing start does not kill the pool thread.
		 */
		public void run() {
			try{
				tick();
			}catch(Exception e){
			}
		}
	}
		
	/**
	 * The background sync started by a ticker. It makes up to four attempts; on success it stores
	 * the skew and runs onDone, and on failure it clears the skew and shows the failure text.
	 * syncing is cleared on both paths.
	 */
	static class SyncTask implements Runnable {
		TextView statusView;
		Handler handler;
		Runnable onDone;

		SyncTask(TextView statusView, Handler handler, Runnable onDone) {
			this.statusView = statusView;
			this.handler = handler;
			this.onDone=onDone;
		}

		public void run() {
			NtpTimeClient ntpClient=new NtpTimeClient();
			int failures=0;
			Long delta;
			while(true){
				Long ntpTime = ntpClient.fetchTime();
				if (ntpTime != null) {
					delta = (ntpTime-System.currentTimeMillis());
					ntpClient.getRoundTripDelay();
					break;
				}
				// The pre-increment means the loop gives up on the fourth failure.
				if(++failures>3){
					delta=null;
					break;
				}
			}
			if (delta == null) {
				// exception repeated
				if (handler != null) {
					skewMillis=null; // time dirty. must sync
					handler.post(new Runnable(){
						public void run() {
							// The failure text is not written into a finishing activity.
							if(statusView.getContext() instanceof Activity && ((Activity)statusView.getContext()).isFinishing())
								return;
							statusView.setText(R.string.syncfail);
						}
					});
				}
				syncing=false;
				return;
			}
			skewMillis=delta;
			syncing=false;
			onDone.run();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(clockTicker!=null){
			clockTicker.stop();
			clockTicker=null;
		}
		// When a restart is pending, runDelayedRestart has already released the ads.
		if(!restarting)
			AdBoxController.releaseAll();
		if(fineDust!=null)
			fineDust.stopLocationUpdates();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			new ClosingDialog(this){
				@Override
				public void onConfirm(){
					// Clearing the skew and the dust levels on confirmed exit makes the next
					// launch sync and look up again.
					skewMillis=null;
					FineDust.pm10Level=-1;
					FineDust.pm25Level=-1;
					if(homeKeyWatcher!=null){
						homeKeyWatcher.unregister();
						homeKeyWatcher=null;
					}
					MainActivity.this.finish();
				}
			}.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed=false;
		// Settings are saved on every pause, and the screen may sleep again.
		savePreferences(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is location. A grant runs any action left waiting in
		// PrefEtcActivity.grantedAction once, then clears it.
		if(requestCode==1){ // location
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
				Toast.makeText(this, R.string.accesslocation, Toast.LENGTH_SHORT).show();
				FineDust.hasPermission=true;
				Runnable pending=PrefEtcActivity.grantedAction;
				if(pending!=null){
					pending.run();
					PrefEtcActivity.grantedAction=null;
				}
			}else
				Toast.makeText(this, R.string.faillocation, Toast.LENGTH_SHORT).show();
		}else if(requestCode==2){ // notification
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				closeApp();
			else
				ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
					.setTitle(R.string.miniwatch_noti)
					.setMessage(R.string.miniwatch_noti_desc2)
					.setNegativeButton(android.R.string.ok, null));
		}else if(requestCode==4){
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
				Runnable pending=PrefEtcActivity.grantedAction;
				if(pending!=null){
					pending.run();
					PrefEtcActivity.grantedAction=null;
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering stops this ticker and, through canClose, any ticker that SyncTask started.
		unregisterActivity(this);

		// stop repeat timing
		if(clockTicker!=null){
			clockTicker.stop();
			clockTicker=null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The theme is applied on every start so hour-based colors are current after time away.
		applyTheme();
	}
	
	@Override
	public void onResume() {
		int sdk=Build.VERSION.SDK_INT;
		super.onResume();
		resumed=true;
		registerActivity(this);

		// Ads are set up once per instance. The last flag is true only on API 26+ with a calendar
		// or dust panel.
		if(adLayout!=null && !adLoaded){
			adLoaded=true;
			if(sdk>Build.VERSION_CODES.N_MR1 && ((flags&0x1000000)!=0||(orientFlags & 0x100)!=0))
				adManager=AdBoxController.getInstanceFull(this, adLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, false, true);
			else
				adManager=AdBoxController.getInstanceFull(this, adLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, false, false);
			adManager.setOnDone(()->showAdDialog());
		}

		// In multi-window mode the method returns here, skipping keep-screen-on and the display
		// refresh.
		if (sdk > Build.VERSION_CODES.M && isInMultiWindowMode())
			return;

		// The extra is removed so this intent no longer marks a launch from the service.
		getIntent().removeExtra("from-service");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (startMini) {
			startMini = false;
			loadFont();
			// startMini is cleared first, so this path runs at most once per instance.
			helpBtn.setVisibility(View.GONE);
			if((flags&2)==0){ // sync
				runInBackground(new Runnable() {
					public void run() {
						try {
							// When starting in the mini window, a good sync sends the user on to
							// it once overlay permission is confirmed; a failed sync stays here.
							if (syncTime(1))
								runOnUiThread(new Runnable() {
									public void run() {
										if(checkOverlayPermission(MainActivity.this, null))
											warnTouchDisabled(true);
									}
								});
							else
								runOnUiThread(new Runnable() {
									public void run() {
										refreshState(false);
									}
								});
						}finally{
							pool.remove(this);
						}
					}
				});
			}else{
				// With syncing off, the display starts at once and the app goes to the mini window
				// once overlays are allowed.
				refreshState(false);
				if(checkOverlayPermission(this, null))
					warnTouchDisabled(true);
			}
		} else{
			// The normal path reloads the full configuration and shows the touch warning without
			// closing.
			refreshState(true);
			warnTouchDisabled(false);
		}
	}
	
	private void showAdDialog() {
		AdBoxController.getInstance(this, null, 90, true).runStep();
	}

	/**
	 * Once the device clock passes a fixed instant, every onCreate shows a dialog offering to open
	 * the app store.
	 */
	void checkMustUpdate(){
		if(System.currentTimeMillis()>1780239600000L)
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.guide))
			.setMessage(getString(R.string.mustupdate))
			.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					ValvoToUtils.openMarket(MainActivity.this);
				}
			}).setPositiveButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			windowFocused=true;
			// The update notice waits for window focus so it opens over a visible window; it is
			// shown once per flag.
			if (showUpdate) {
				showUpdate=false;
				ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
					.setTitle(R.string.guide)
					.setMessage(R.string.updated)
					.setPositiveButton(android.R.string.cancel, null)
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int w) {
							try {
								Intent intent=new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://help.example/update"));
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
											Intent.FLAG_ACTIVITY_CLEAR_TOP |
											Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(intent);
							} catch (ActivityNotFoundException ae) {
								Toast.makeText(MainActivity.this, R.string.err, Toast.LENGTH_SHORT).show();
							}
						}
					}));
			}
			// The ad container is attached again each time the window gains focus.
			if (adManager != null)
				adManager.setContainer(adLayout);
		} else
			windowFocused=false;
	}

	public void setOrient(View v) {
		ValvoToUtils.showOrientationDialog(this, new Runnable(){
			@SuppressLint("WrongConstant")
			public void run() {
				// Only the low byte of orientFlags is the orientation value.
				setRequestedOrientation(orientFlags&0xff);
			}
		});
	}

	public void changeBelow(View v) {
		String[] items = getResources().getStringArray(R.array.below);
		// The checked item is 1 for calendar, 2 for dust and 0 for neither; the chosen index is
		// passed as a string.
		int checked=(flags&0x1000000)!=0?1:(orientFlags & 0x100)!=0?2:0;
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
			.setTitle(R.string.calendar)
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					PrefActivity.applyBelowSetting(MainActivity.this, String.valueOf(item));
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}));
	}

	public void dustSetup(View view) {
		String[] items;
		if(isKoreaLocale)
			items=new String[]{getString(R.string.manualjuso), getString(R.string.microdust3), getString(R.string.minilayout), getString(R.string.valvoto_air_dusticon), getString(R.string.valvoto_air_notice)};
		else
			items=new String[]{getString(R.string.minilayout), getString(R.string.valvoto_air_dusticon), getString(R.string.valvoto_air_notice)};
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
			.setTitle(R.string.microdust)
			.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					dialog.dismiss();
					// With the Korean list, two extra entries come first. Shifting by 2 maps them
					// to -2 and -1 and lines the shared entries up with 0 to 2 in both lists.
					if(isKoreaLocale)
						pos=pos-2;
					if(pos==1)
						showDustIconDialog();
					else if(pos==2)
						ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(MainActivity.this)
							.setTitle(R.string.valvoto_air_notice)
							.setMessage(ValvoToUtils.buildStyledMessage(getString(R.string.datafrom), 0, 0))
							.setPositiveButton(android.R.string.ok, null));
					else if(pos==0)
						ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(MainActivity.this)
							.setTitle(R.string.minilayout)
							.setSingleChoiceItems(R.array.minilayout, PrefEtcActivity.getMiniLayoutMode(), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int pos) {
									dialog.dismiss();
									PrefEtcActivity.applyMiniLayout(MainActivity.this, String.valueOf(pos), null);
								}
							})
							.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}));
					else if(pos==-2)
						PrefActivity.showRestartPrompt(MainActivity.this, R.string.manualjuso);
					else if(pos==-1){
						ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(MainActivity.this)
							.setTitle(R.string.microdust3)
							.setMessage(R.string.microdust3_desc)
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which){
									dialog.dismiss();
									// Bit 0x8000 stores whether the dust detail view is visible.
									orientFlags|=0x8000;
									savePreferences(MainActivity.this);
									MainActivity.this.fineDust.setDetailVisible(true);
								}
							})
							.setNeutralButton(R.string.noo, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which){
									dialog.dismiss();
									orientFlags&=~0x8000;
									savePreferences(MainActivity.this);
									MainActivity.this.fineDust.setDetailVisible(false);
								}
							}));
					}
						
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}));
	}

	/**
	 * Bits 0x200 and 0x400 select mutually exclusive icon styles; item 0 clears both.
	 */
	private void showDustIconDialog(){
		String[] items = getResources().getStringArray(R.array.dusticon);
		int checked=0;
		if((orientFlags & 0x200)!=0)
			checked=1;
		else if((orientFlags & 0x400)!=0)
			checked=2;
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
			.setTitle(R.string.valvoto_air_dusticon)
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					orientFlags&=~0x0200;
					orientFlags&=~0x0400;
					if(item==1)
						orientFlags|=0x0200;
					else if(item==2)
						orientFlags|=0x0400;
					savePreferences(MainActivity.this);
					fineDust.refreshIcons();
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}));
	}

	/**
	 * The 12-hour format uses the English locale so the AM/PM marker is always in English.
	 */
	private void updateClockFormat(){
		if(clockTicker==null)
			return;
		if(use24Hour)
			clockTicker.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
		else
			clockTicker.setTimeFormat(new SimpleDateFormat("h:mm:ss a", Locale.ENGLISH));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(clockTicker!=null){
			clockTicker.stop();
			clockTicker=null;
		}
		if(fineDust!=null)
			fineDust.stopLocationUpdates();
		screenRatio=ValvoToUtils.getScreenRatio(getWindowManager().getDefaultDisplay());
		initViews();
		applyTheme();
		refreshState(true);
		// The ad container is reattached only in portrait on API 26+ with a calendar or dust
		// panel, matching where initViews shows the ad area.
		if(adManager!=null && adLayout!=null && getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT && Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 &&
			((flags&0x1000000)!=0 || (orientFlags&0x100)!=0))
				adManager.setContainer(adLayout);
	}

	public void reload(View view){
		reloadBtn.setVisibility(View.GONE);
		fineDust.startLookup();
	}

	public void showFloating(View view) {
		// The floating window needs a known skew and no sync in progress.
		if(syncing){
			Toast.makeText(this, R.string.syncing2, Toast.LENGTH_SHORT).show();
			return;
		}else if(skewMillis==null){
			Toast.makeText(this, R.string.noskew, Toast.LENGTH_SHORT).show();
			return;
		}
		if(!checkOverlayPermission(MainActivity.this, null) || !checkNotificationPermission(MainActivity.this))
			return;
		// Bits 4 to 7 of guideFlags count visits, up to 6. On the fifth visit (count 4) the
		// home-key guide appears. For example, 0x40 reads as 4, is stored as 0x50, and shows the
		// guide.
		int intro=(guideFlags>>4)&0xf;
		if(intro<6){
			int g=guideFlags;
			g&=~0xf0; g|=(intro+1)<<4;
			guideFlags=g;
			savePreferences(this);
		}

		if(intro==4 )
			ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
				.setTitle(R.string.guide)
				.setMessage(ValvoToUtils.buildStyledMessage(getString(R.string.homemini_desc2)
					, 0, 0))
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Accepting the guide enables home-key watching before closing into the
						// floating window.
						orientFlags|=0x4000;
						savePreferences(MainActivity.this);
						toggleHomeKeyWatch(MainActivity.this);
						closeApp();
					}
				}).setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						closeApp();
					}
				}));
		else
			closeApp();
	}

	public void showFont(View view){
		Intent intent=new Intent(this, FontActivity.class);
		// The font screen receives a 0-based index, one less than fontIndex.
		intent.putExtra("fontidx", fontIndex-1);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}
	
	public void showPref(View view){
		Intent intent=new Intent(this, PrefActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}
	
	public void showFaq(View view){
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(this)
			.setTitle(R.string.guide)
			.setMessage(R.string.guide_desc)
			.setNegativeButton(R.string.stardard, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try{
						String url=Locale.KOREAN.getLanguage().equals(MainActivity.locale.getLanguage())?
							"https://help.example/guide-ko":
							"https://help.example/guide";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i);
					}catch(ActivityNotFoundException ae){
						Toast.makeText(MainActivity.this, R.string.err, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setPositiveButton(R.string.battery2, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try{
						String url=Locale.KOREAN.getLanguage().equals(MainActivity.locale.getLanguage())?
							"https://help.example/battery-ko":
							"https://help.example/battery";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i);
					}catch(ActivityNotFoundException e){
						Toast.makeText(MainActivity.this, R.string.err, Toast.LENGTH_SHORT).show();
					}
				}
			}));
	}
	
	public void showSkew(View view){
		Intent intent=new Intent(this, SkewActivity.class);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	/**
	 * Assumes the button sits in a LinearLayout; any other parent's params make the cast throw.
	 */
	private void setButtonSize(ImageButton button, int widthDp, int heightDp){
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		layoutParams.width = ValvoToUtils.dpToPx(this, widthDp);
		layoutParams.height = ValvoToUtils.dpToPx(this, heightDp);
		button.setLayoutParams(layoutParams);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Recolors the whole screen for the current hour. The colors come from the compute methods.
	 * The static hand and dial drawables are rebuilt for the analog clock, and the calendar or
	 * dust panel and the toolbar icons are updated.
	 */
	void applyTheme(){
		if(analogClock!=null) {
			analogClock.setRedColor((opacity & 0xff0000) == 0);
		}

		nameView.setTypeface(typeface);
		localeView.setTypeface(typeface);
		dateView.setTypeface(typeface);
		lastSyncView.setTypeface(typeface);

		Resources res=getResources();
		ImageButton faqBtn=rootView.findViewById(R.id.faqBtn);
		int currentHour=MainActivity.currentHour();
		int bgColor = MainActivity.computeBackgroundColor(currentHour);
		// The background, text, hands and icons all derive from the same hour, so they change
		// together at the hour boundary.
		rootView.setBackgroundColor(bgColor); // highlight color

		int textColor = MainActivity.computeTextColor(currentHour);
		nameView.setTextColor(textColor);
		localeView.setTextColor(textColor);
		dateView.setTextColor(textColor);
		lastSyncView.setTextColor(textColor);
		syncView.setTextColor(textColor);
		if(calendarTitle!=null)
			calendarTitle.setTextColor(textColor);

		int handColor = MainActivity.computeHandColor(currentHour);
		timeView.setTextColor(handColor);
		timeView.configure(MainActivity.customTypeface, MainActivity.rightAlignFont, MainActivity.fontSize, 10,
			MainActivity.fontBold, use24Hour, new ColorDrawable(handColor));

		timeView.setHighlight((opacity&0xff0000)==0, 0xffff3300);
		if(calendarAdapter!=null) {
			// The calendar buttons get a pressed color at 0.8/0.3 brightness, and the bar uses
			// 0.7/0.18.
			int buttonBgColor=MainActivity.computeColor(currentHour, 0.8f, 0.3f);
			int barColor=MainActivity.computeColor(currentHour, 0.7f, 0.18f);
			calendarAdapter.setColors(barColor, bgColor, textColor);
			calendarAdapter.notifyDataSetChanged();
			// change button image color
			prevMonthBtn.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.tintedDrawable(IconUtils.getPrevIcon(res), textColor, res), null, null);
			prevYearBtn.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.tintedDrawable(IconUtils.getFirstIcon(res), textColor, res), null, null);
			nextMonthBtn.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.tintedDrawable(IconUtils.getNextIcon(res), textColor, res), null, null);
			nextYearBtn.setCompoundDrawablesWithIntrinsicBounds(null, IconUtils.tintedDrawable(IconUtils.getEndIcon(res), textColor, res), null, null);

			prevMonthBtn.setBackground(ValvoToUtils.createPressedStateDrawable(bgColor, buttonBgColor));
			prevYearBtn.setBackground(ValvoToUtils.createPressedStateDrawable(bgColor, buttonBgColor));
			nextMonthBtn.setBackground(ValvoToUtils.createPressedStateDrawable(bgColor, buttonBgColor));
			nextYearBtn.setBackground(ValvoToUtils.createPressedStateDrawable(bgColor, buttonBgColor));
		} else if(fineDust!=null) {
			fineDust.updateIndicator(theme);
			if(fineDust.loadingView.getVisibility()==View.VISIBLE)
				fineDust.updateView(true);
		}

		ImageButton settingsBtn=rootView.findViewById(R.id.settingBtn);
		ImageButton resizeBtn=rootView.findViewById(R.id.resizeBtn);
		ImageButton fontsBtn=rootView.findViewById(R.id.fontsBtn);
		ImageButton orientBtn=rootView.findViewById(R.id.orientBtn);
		ImageButton skewBtn=rootView.findViewById(R.id.skewBtn);
		ImageButton calBtn=rootView.findViewById(R.id.calBtn);
		// The calendar button is hidden below API 26, where the calendar panel never appears.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O && calBtn!=null)
			calBtn.setVisibility(View.GONE);

		// icons
		if(theme>=0 && theme<=1){
			if(theme==1){
				hourHand=res.getDrawable(R.drawable.clock_hour_wht);
				minuteHand=res.getDrawable(R.drawable.clock_minute_wht);
				secondHand=res.getDrawable(R.drawable.sec_wht);
				redSecondHand=new BitmapDrawable(res, IconUtils.getSecondHandRed(res));
				dialFace=res.getDrawable(R.drawable.clock_dial_wht);

				settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.settings96), 0xffefefef, 0xff444444, res));
				resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.resize96), 0xffefefef, 0xff444444, res));
				fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.fonts96), 0xffefefef, 0xff444444, res));
				orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.lock96), 0xffefefef, 0xff444444, res));
				skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.skew), 0xffefefef, 0xff444444, res));
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
					calBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.calendar), 0xffefefef, 0xff444444, res));

				if (Locale.KOREAN.getLanguage().equals(MainActivity.locale.getLanguage()))
					faqBtn.setImageResource(R.drawable.faq2_r);
				else faqBtn.setImageResource(R.drawable.faq_r);
			}else{
				hourHand=IconUtils.tintedDrawable(IconUtils.getHourHandWhite(res), 0xff202020, res);
				minuteHand=IconUtils.tintedDrawable(IconUtils.getMinuteHandWhite(res), 0xff202020, res);
				secondHand=IconUtils.tintedDrawable(IconUtils.getSecondHandWhite(res), 0xff202020, res);
				redSecondHand=new BitmapDrawable(res, IconUtils.getSecondHandRed(res));
				dialFace=IconUtils.tintedDrawable(IconUtils.getClockDialWhite(res), 0xff202020, res);

				settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.settings96), 0xff444444, 0xffefefef, res));
				resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.resize96), 0xff444444, 0xffefefef, res));
				fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.fonts96), 0xff444444, 0xffefefef, res));
				orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.lock96), 0xff444444, 0xffefefef, res));
				skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.skew), 0xff444444, 0xffefefef, res));
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
					calBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.calendar), 0xff444444, 0xffefefef, res));

				if (Locale.KOREAN.getLanguage().equals(MainActivity.locale.getLanguage()))
					faqBtn.setImageResource(R.drawable.faq2x);
				else faqBtn.setImageResource(R.drawable.faqx);
			}
		}else{
			hourHand = IconUtils.tintedDrawable(IconUtils.getHourHandWhite(res), textColor, res);
			minuteHand = IconUtils.tintedDrawable(IconUtils.getMinuteHandWhite(res), textColor, res);
			secondHand = IconUtils.tintedDrawable(IconUtils.getSecondHandWhite(res), textColor, res);
			redSecondHand=new BitmapDrawable(res, IconUtils.getSecondHandRed(res));
			dialFace=IconUtils.tintedDrawable(IconUtils.getClockDialWhite(res), textColor, res);

			int tint = MainActivity.computeIconTint(currentHour);
			settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getSettingsIcon(res), textColor, tint, res));
			resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getResizeIcon(res), textColor, tint, res));
			fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getFontsIcon(res), textColor, tint, res));
			orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getLockIcon(res), textColor, tint, res));
			skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getSkewIcon(res), textColor, tint, res));
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
				calBtn.setImageDrawable(IconUtils.tintedStateDrawable(IconUtils.getCalendarIcon(res), textColor, tint, res));

			faqBtn.setImageDrawable(Locale.KOREAN.getLanguage().equals(MainActivity.locale.getLanguage())?IconUtils.tintedStateDrawable(IconUtils.getFaq2Icon(res), textColor, tint, res):IconUtils.tintedStateDrawable(IconUtils.getFaqIcon(res), textColor, tint, res));
		}

		// clock
		if(analogClock!=null)
			analogClock.needsRescale=true; // re-adjust size
		localeView.setText(locale.getDisplayCountry(locale));

		// Screens of size class 10 and up replace the icons just set with large versions and
		// enlarge the buttons; the skew button is wider than the rest.
		if(screenSize>=10){
			if(theme>=0 && theme<=1){
				if(theme==1){
					settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.settings_big), 0xffefefef, 0xff444444, res));
					resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.mini_big), 0xffefefef, 0xff444444, res));
					fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.font_big), 0xffefefef, 0xff444444, res));
					orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.rotate_big), 0xffefefef, 0xff444444, res));
					skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.plus_big), 0xffefefef, 0xff444444, res));
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
						calBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.calendar_big), 0xffefefef, 0xff444444, res));
				}else{
					settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.settings_big), 0xff444444, 0xffefefef, res));
					resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.mini_big), 0xff444444, 0xffefefef, res));
					fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.font_big), 0xff444444, 0xffefefef, res));
					orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.rotate_big), 0xff444444, 0xffefefef, res));
					skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.plus_big), 0xff444444, 0xffefefef, res));
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
						calBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.calendar_big), 0xff444444, 0xffefefef, res));
				}
			}else{
				int tint = MainActivity.computeIconTint(currentHour);
				settingsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.settings_big), textColor, tint, res));
				resizeBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.mini_big), textColor, tint, res));
				fontsBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.font_big), textColor, tint, res));
				orientBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.rotate_big), textColor, tint, res));
				skewBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.plus_big), textColor, tint, res));
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
					calBtn.setImageDrawable(IconUtils.tintedStateDrawable(BitmapFactory.decodeResource(res, R.drawable.calendar_big), textColor, tint, res));
			}

			setButtonSize(settingsBtn, 70, 70);
			setButtonSize(resizeBtn, 70, 70);
			setButtonSize(fontsBtn, 70, 70);
			setButtonSize(orientBtn, 70, 70);
			setButtonSize(skewBtn, 129, 70);
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1 && calBtn!=null)
				setButtonSize(calBtn, 70, 70);
		}
	}

	@Override
	public Context getContext() {
		// DialogHost contract: the ticker reads this to tell whether its host is the activity.
		return this;
	}
}
