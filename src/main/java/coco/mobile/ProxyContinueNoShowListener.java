/*
 * Dialog button handler that calls resetStartWarning on the history store, then closes the dialog
 * and starts the connection.
 */
package coco.mobile;

import android.content.DialogInterface;

class ProxyContinueNoShowListener implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	ProxyContinueNoShowListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		launchPad.historyStore.resetStartWarning();
		dialog.dismiss();
		launchPad.startConnection();
	}
	
}
