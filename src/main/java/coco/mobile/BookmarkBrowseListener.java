/*
 * Browse button handler for a bookmark dialog. It closes the dialog and the launch pad's bookmark
 * popup, then loads the entry's URL in the web view.
 */
package coco.mobile;

import android.content.DialogInterface;

class BookmarkBrowseListener implements DialogInterface.OnClickListener {

	private final BookmarkEntry entry;
	final BookmarkItemClickListener parent;
	
	BookmarkBrowseListener(BookmarkItemClickListener p, BookmarkEntry e) {
		parent = p;
		entry = e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		parent.launchPad.bookmarkPopup.dismiss();
		parent.launchPad.loadPage(parent.launchPad.webView, entry.getUrl());
	}
	
}
