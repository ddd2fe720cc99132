/*
 * Declares what a dialog's host supplies: whether it may close, and a Context.
 */
package my.valvoto;

import android.content.Context;

public interface DialogHost {

	boolean canClose();

	Context getContext();
}
