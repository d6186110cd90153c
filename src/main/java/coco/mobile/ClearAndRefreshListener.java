package coco.mobile;

import android.content.DialogInterface;

class ClearAndRefreshListener implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	ClearAndRefreshListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		launchPad.historyStore.clearHistory();
						
		dialog.dismiss();
		launchPad.startConnection();
	}
	
}
