package com.weltaren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ProgressBar;

import com.weltaren.Logger;

public class ProgressDialogHelper {

	/**
	 * Only one dialog is tracked. Each show replaces the reference.
	 */
	private static ProgressDialog dialog;

	public static void show(Activity activity)
	{
		// A dialog still showing is closed first, since only the newest one is tracked.
		dismiss();
		if (activity == null) {
			return;
		}
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(true);

		if (!dialog.isShowing() && activity != null && !activity.isFinishing()) {
			try {
				dialog.show();
				dialog.setContentView(new ProgressBar(activity));
			}
			catch (Exception dialogException) {
				// failure to show the dialog is ignored
			}
		}
	}

	public static void dismiss()
	{
        try
        {
            // Does nothing when no dialog is showing, so repeated calls are harmless.
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }
        }
        catch(IllegalArgumentException iae)
        {
            // Logged rather than thrown, for example when the dialog's window has already been
            // detached.
            Logger.logException(iae, 0);
        }
	}
}
