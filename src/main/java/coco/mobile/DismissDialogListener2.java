package coco.mobile;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {

	final LaunchPad launchPad;
	
	DismissDialogListener2(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
