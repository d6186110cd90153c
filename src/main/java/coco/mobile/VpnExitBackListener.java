/*
 * Dialog button handler that only dismisses the dialog, so no connection is started and nothing is
 * cleared.
 */
package coco.mobile;

import android.content.DialogInterface;

class VpnExitBackListener implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	VpnExitBackListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
