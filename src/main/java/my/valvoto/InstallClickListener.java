/*
 * Handles the install dialog's confirm button. When AdBoxController.interstitialAd is null it
 * shows a restart-later dialog; otherwise it shows the interstitial and starts downloadFont with
 * the saved key, value and preferences.
 */
package my.valvoto;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class InstallClickListener implements DialogInterface.OnClickListener {
	final FontFragment fragment;
	final String fontKey;
	final String fontValue;
	final SharedPreferences preferences;

	InstallClickListener(FontFragment fontFragment, String key, String value, SharedPreferences preferences) {
		this.fragment=fontFragment;
		this.fontKey=key;
		this.fontValue=value;
		this.preferences=preferences;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if(AdBoxController.interstitialAd==null) {
			// The OK label is on the negative button, which carries RestartDialogListener; the
			// cancel-labelled positive button only closes the dialog.
			ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(fragment.activity).setTitle(R.string.fontinstall).setMessage(R.string.restart_later).setNegativeButton(
					android.R.string.ok, new RestartDialogListener(this)).setPositiveButton(android.R.string.cancel, null));
		} else {
			AdBoxController.showInterstitial(fragment.activity);
			fragment.downloadFont(fontKey,fontValue,preferences);
		}
	}
}
