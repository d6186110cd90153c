/*
 * Exit button handler: dismisses the dialog, then calls the launch pad's onStop and onDestroy
 * directly, in that order.
 */
package coco.mobile;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	
	final LaunchPad launchPad;
	
	ExitDialogListener(LaunchPad l) {
    	launchPad = l;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		launchPad.onStop();
		launchPad.onDestroy();
	}
	
}
