/*
 * Holds the state a font reset needs, and on click shows a confirmation dialog. Only its OK button
 * acts, through ResetConfirmListener, which reads these fields.
 */
package my.valvoto;

import android.content.SharedPreferences;
import android.view.View;

class ResetClickListener implements View.OnClickListener {
	final FontFragment fragment;
	final SharedPreferences preferences;
	final String fontKey;
	final String savedPath;
	/**
	 * The whole fontValues array; the confirm step uses only values[1].
	 */
	final String[] values;

	ResetClickListener(FontFragment fontFragment, SharedPreferences preferences, String fontKey, String savedPath, String[] values) {
		this.fragment=fontFragment;
		this.preferences=preferences;
		this.fontKey=fontKey;
		this.savedPath=savedPath;
		this.values=values;
	}

	@Override
	public void onClick(View v) {
		ValvoToUtils.showDialog(ValvoToUtils.createDialogBuilder(fragment.activity).setTitle(R.string.reset).setMessage(R.string.reset_desc).setPositiveButton(
				android.R.string.ok, new ResetConfirmListener(this)));
	}
}
