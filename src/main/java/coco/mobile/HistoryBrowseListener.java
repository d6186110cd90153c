/*
 * Browse button handler for a history dialog. It closes the dialog and the launch pad's history
 * popup, then loads the entry's URL in the web view.
 */
package coco.mobile;

import android.content.DialogInterface;

class HistoryBrowseListener implements DialogInterface.OnClickListener {
	
	private final TimestampedUrlEntry entry;
	final HistoryItemClickListener parent;
	
	HistoryBrowseListener(HistoryItemClickListener p, TimestampedUrlEntry e) {
		parent = p;
		entry = e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		parent.launchPad.historyPopup.dismiss();
		parent.launchPad.loadPage(parent.launchPad.webView, entry.getUrl());
	}
}
