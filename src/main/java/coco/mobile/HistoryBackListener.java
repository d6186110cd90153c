/*
 * Back button handler for a history dialog. It dismisses only the dialog and leaves the history
 * popup open.
 */
package coco.mobile;

import android.content.DialogInterface;

class HistoryBackListener implements DialogInterface.OnClickListener {
	final HistoryItemClickListener parent;
	
	HistoryBackListener(HistoryItemClickListener p) {
		parent = p;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
