/*
 * Delete button handler for a history dialog. It deletes the URL from the history store, then
 * removes the entry from the history adapter.
 */
package coco.mobile;

import android.content.DialogInterface;

class HistoryDeleteListener implements DialogInterface.OnClickListener {
	
	final HistoryItemClickListener parent;
	private final TimestampedUrlEntry entry;
	
	HistoryDeleteListener(HistoryItemClickListener p, TimestampedUrlEntry e) {
		parent = p;
		entry = e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
									
		parent.launchPad.historyStore.deleteHistoryUrl(entry.getUrl());
		parent.launchPad.historyAdapter.removeEntry(entry);
		// Without this notify, the list would keep showing the removed row.
		parent.launchPad.historyAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}
	
}
