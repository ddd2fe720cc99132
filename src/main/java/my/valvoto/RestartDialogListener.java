/*
 * Closes the restart-later dialog and reopens the install dialog with the same key, value and
 * preferences, so the install can be retried.
 */
package my.valvoto;

import android.content.DialogInterface;

class RestartDialogListener implements DialogInterface.OnClickListener {
	final InstallClickListener parent;

	RestartDialogListener(InstallClickListener parent) {
		this.parent=parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		parent.fragment.showInstallDialog(parent.fontKey,parent.fontValue,parent.preferences);
	}
}
