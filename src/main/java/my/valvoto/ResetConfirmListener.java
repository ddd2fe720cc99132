/*
 * Carries out a confirmed reset: removes the "font-" plus key preference, deletes the stored file
 * only when its path starts with the private font directory, then queues page 2's value and
 * finishes the activity.
 */
package my.valvoto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.File;

class ResetConfirmListener implements DialogInterface.OnClickListener {
	final ResetClickListener parent;

	ResetConfirmListener(ResetClickListener parent) {
		this.parent=parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor=parent.preferences.edit();
		editor.remove("font-"+parent.fontKey);
		editor.commit();
		if(parent.savedPath.startsWith(parent.fragment.requireContext().getDir("font",Context.MODE_PRIVATE).getAbsolutePath())) {
			new File(parent.savedPath).delete();
		}
		MainActivity.pendingFontChange="2:"+parent.values[1];
		parent.fragment.activity.finish();
	}
}
