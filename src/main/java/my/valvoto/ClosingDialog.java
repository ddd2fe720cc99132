/*
 * Shows an exit-confirmation dialog with two buttons. Each button records which one was tapped and
 * then dismisses the dialog, and the dismiss listener routes to onConfirm, to the rating prompt,
 * or to the empty cancel(). Colors are computed from the current hour, the width comes from the
 * screen's diagonal and orientation, and an ad box fills a container in the layout. The rating
 * prompt marks the app as rated in MainActivity, saves preferences, and offers a store page built
 * by createStoreIntent. Callers show the dialog through showSafely.
 */
package my.valvoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 앱 종료를 확인하는 다이얼로그.
 */
public class ClosingDialog extends Dialog {
	/**
	 * Host activity: supplies the window manager and resources used for sizing, is checked by
	 * showSafely, and is handed to the ad box and the rating dialog.
	 */
	Activity activity;
	ViewGroup adLayout;

	/** OK 버튼 클릭 시 참. */
	boolean confirmed = false;
	/** 안내를 눌렀을 때 참. */
	boolean detailClicked = false;

	public ClosingDialog(final Activity activity) {
		super(activity, android.R.style.Theme_Dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// A transparent window background under Theme_Dialog, so only the closing layout's own
		// backgrounds are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.activity = activity;
		
		setContentView(R.layout.closing);
		{
			TextView title = findViewById(android.R.id.title);
			// Hides the framework title view so that it takes no space above the layout.
			title.setVisibility(View.GONE);
		}
		
		final TextView yes = findViewById(R.id.yes);
		final TextView detail = findViewById(R.id.detail5);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss listener reads this flag, so it must be set before dismiss() fires
				// that listener.
				confirmed = true;
				dismiss();
			}
		});
		// Decided once per dialog. The same value relabels the second button and decides whether
		// tapping it leads to the rating dialog. Without a prompt, the button only dismisses.
		final boolean prompt = shouldPrompt();
		if (prompt)
			detail.setText(R.string.est_close);
		detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prompt)
					detailClicked = true;
				dismiss();
			}
		});
			
		// All three colors come from the same hour, so the text and the button states stay
		// consistent.
		final int currentHour = MainActivity.currentHour();
		final int textColor = MainActivity.computeTextColor(currentHour);
		final int bgColor = MainActivity.computeBackgroundColor(currentHour);
		final int bgDimColor = MainActivity.computeDimColor(currentHour);
		yes.setTextColor(textColor);
		detail.setTextColor(textColor);

		StateListDrawable background1;
		StateListDrawable background2;
		View btnBg = findViewById(R.id.btns);
		/* 두 색의 비교 결과에 따라 버튼 배경의 색 순서를 정한다 */
		if (IconUtils.brightnessDelta(bgColor, bgDimColor) > 0) {
			// Two separate drawables are built because a StateListDrawable tracks pressed state,
			// and one instance shared by both buttons would share that state. The argument order
			// flips with the sign of brightnessDelta.
			background1 = IconUtils.colorStateDrawable(bgColor, bgDimColor);
			background2 = IconUtils.colorStateDrawable(bgColor, bgDimColor);
			btnBg.setBackgroundColor(0xff101010);
		}
		else {
			background1 = IconUtils.colorStateDrawable(bgDimColor, bgColor);
			background2 = IconUtils.colorStateDrawable(bgDimColor, bgColor);
			btnBg.setBackgroundColor(0xffa0a0a0);
		}
		yes.setBackground(background1);
		detail.setBackground(background2);

		// Ad Box
		adLayout = findViewById(R.id.adlayout);
		// Made visible here; the ad box controller fills it at the end of the constructor.
		adLayout.setVisibility(View.VISIBLE);
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Every dismissal passes through here. OK calls onConfirm, and the prompted second
				// button opens the rating dialog. Anything else, such as the unprompted second
				// button or the back key, calls cancel(), which does nothing in this class.
				if (confirmed)
					onConfirm();
				else if (detailClicked)
					showRateDialog(activity);
				else
					cancel();
			}
		});
		
		// set width, height
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		Window window = getWindow();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// The wide branch is used only when the diagonal is at least 10 inches and the device is
		// in landscape. The same tablet in portrait takes the default branch.
		if (ValvoToUtils.getScreenDiagonalInches(display) >= 10 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 가로 모드 전용
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			// Capped at 728dp, or at the screen width when that is smaller.
			layoutParams.width = Math.min(width, ValvoToUtils.dpToPx(activity, 728));
		}
		else {
			// default : 세로 모드
			int minSide = Math.min(display.getHeight(), display.getWidth());
			// Otherwise the width is at least 360dp, or the shorter screen side when that is
			// larger, but never wider than the screen.
			layoutParams.width = Math.min(Math.max(ValvoToUtils.dpToPx(activity, 360), minSide), display.getWidth());
		}
		// Only the width is computed; the height wraps the layout's content.
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// With FLAG_DIM_BEHIND set, the activity behind is darkened by a dim amount of 0.7.
		window.setDimAmount(0.7f);
		
		AdBoxController.getInstance(activity, adLayout, 90, true).runStep();
	}
	
	/**
	 * 다이얼로그에서 'OK' 버튼을 눌렀을 때 호출된다.
	 */
	public void onConfirm() {
		throw null;
	}
	
	static Intent createStoreIntent(Context context) {
		Intent intent = null;
		
		PackageManager pm = context.getPackageManager();
		// When the installer is null or unmatched, no intent is created here and the market link
		// below applies.
		if (pm != null) {
			String installer = pm.getInstallerPackageName(context.getPackageName());
			if ("com.skt.skaf.A000Z00040".equals(installer)) {		// onestore
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://common/product/0000686744"));
			}
		}
		
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.valvoto"));
		}
		// setFlags replaces any existing flags. NO_HISTORY keeps the store activity off the back
		// stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		return intent;
	}
	
	public static boolean shouldPrompt() {
		// Prompts on runs 0, 50, 100 and so on, until the rating dialog has been shown once.
		return MainActivity.rated == false && MainActivity.runCount % 50 == 0;
	}
	
	public static void showRateDialog(final Activity hostActivity) {
		// Set and saved before the dialog appears, so shouldPrompt returns false from now on
		// whether or not OK is tapped.
		MainActivity.rated = true;
		MainActivity.savePreferences(hostActivity);
		String message = hostActivity.getString(R.string.est_desc);
		SpannableString s;
		int mark = message.indexOf('#');
		// A '#' at index 0 counts as no marker, so the message is shown unstyled with its '#'
		// characters kept.
		if (mark > 0) {
			int markClose = message.indexOf('#', mark + 1);
			s = new SpannableString(message.replace("#", ""));
			// For "Rate #us# now", mark is 5 and markClose is 8, and the stripped text is "Rate us
			// now". The span [5,7) covers "us" because removing the first '#' shifts the closing
			// one left by one.
			s.setSpan(new StyleSpan(Typeface.BOLD), mark, markClose - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(0xffbfa300), mark, markClose - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else {
			s = new SpannableString(message);
		}
		
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(hostActivity)
			.setTitle(R.string.est_close)
			.setMessage(s)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						// The dialog is dismissed first. If no app handles the store intent, a
						// short toast is shown instead.
						hostActivity.startActivity(createStoreIntent(hostActivity));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(hostActivity, hostActivity.getString(R.string.est_error), Toast.LENGTH_SHORT).show();
					}
				}
			}));
	}
	
	public void showSafely() {
		// Showing for a finishing activity is skipped. Any failure from show() is swallowed, so
		// the dialog simply does not appear.
		if (activity.isFinishing()) return;
		try {
			super.show();
		} catch (Throwable e) {
			// may throw a BadTokenException
		}
	}
	
	/**
	 * Empty override, so cancel() calls on this dialog, including the one from the dismiss
	 * listener, have no effect.
	 */
	@Override
	public void cancel() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is turned into dismiss(), so it runs the dismiss listener with neither
			// flag set.
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
};
