/*
 * Dialog button handler that both clears history and resets the start warning before closing the
 * dialog and starting the connection.
 */
package coco.mobile;

import android.content.DialogInterface;

class VpnContinueNoShowListener implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	VpnContinueNoShowListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		launchPad.historyStore.clearHistory();
		launchPad.historyStore.resetStartWarning();
		dialog.dismiss();	
		launchPad.startConnection();
	}
	
}
