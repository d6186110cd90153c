/*
 * Dialog button handler that closes the dialog on any button press; the button index and the
 * stored owner are not read.
 */
package coco.mobile;

import android.content.DialogInterface;

class BookmarkBackListener implements DialogInterface.OnClickListener {
    final BookmarkItemClickListener owner;
    BookmarkBackListener(BookmarkItemClickListener owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
