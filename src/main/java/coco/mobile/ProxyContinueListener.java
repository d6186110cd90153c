/*
 * Dialog button handler that clears the launch pad's stored history, closes the dialog and then
 * starts the connection.
 */
package coco.mobile;

import android.content.DialogInterface;

class ProxyContinueListener implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	ProxyContinueListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		launchPad.historyStore.clearHistory();
						
		dialog.dismiss();
		launchPad.startConnection();
	}
	
}
