/*
 * Dialog button handler that just dismisses the dialog; the stored launch pad is not used here.
 */
package coco.mobile;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
	
	final LaunchPad launchPad;
	
	CloseDialogListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) { 
		dialog.dismiss();
	}
	
}
