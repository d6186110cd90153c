package coco.mobile;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final LaunchPad launchPad;
	
	CancelDialogListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		launchPad.startConnection();
	}
	
}
