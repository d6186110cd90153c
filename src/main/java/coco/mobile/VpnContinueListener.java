/*
 * Dialog button handler that only closes the dialog and starts the connection, leaving the history
 * store untouched.
 */
package coco.mobile;

import android.content.DialogInterface;

class VpnContinueListener implements DialogInterface.OnClickListener {
	final LaunchPad launchPad;
	
	VpnContinueListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		launchPad.startConnection();
	}
	
}
