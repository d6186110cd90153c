/*
 * Delete button handler for a bookmark dialog. It deletes the URL from the history store, then
 * removes the entry from the bookmark adapter.
 */
package coco.mobile;

import android.content.DialogInterface;

class BookmarkDeleteListener implements DialogInterface.OnClickListener {
	
	final BookmarkItemClickListener parent;
	private final BookmarkEntry entry;
	
	BookmarkDeleteListener(BookmarkItemClickListener p, BookmarkEntry e) {
		parent = p;
		entry = e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
														
		parent.launchPad.historyStore.deleteBookmarkUrl(entry.getUrl());
		parent.launchPad.bookmarkAdapter.removeEntry(entry);
		// Without this notify, the list would keep showing the removed row.
		parent.launchPad.bookmarkAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}
	
}
