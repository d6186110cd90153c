/*
 * Handles taps on the history list by opening a dialog titled with the tapped entry, with browse,
 * delete and back buttons. Each button listener gets this listener as its parent. Through it, the
 * listeners reach the launch pad's popup, store, adapter and web view.
 */
package coco.mobile;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class HistoryItemClickListener implements AdapterView.OnItemClickListener {
	
	final LaunchPad launchPad;
	
	HistoryItemClickListener(LaunchPad l) {
		launchPad = l;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		v.setTag(av);
		// The cast requires the list's adapter to hold TimestampedUrlEntry items; any other type
		// throws ClassCastException.
		TimestampedUrlEntry entry = (TimestampedUrlEntry) av.getItemAtPosition(position);
		AlertDialog alertDialog = new AlertDialog.Builder(launchPad).create();
		// Back-key and outside-touch cancels are off, so the dialog closes only through one of its
		// buttons.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(entry.getTitle());
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				launchPad.getResources().getText(R.string.browse).toString(),
				new HistoryBrowseListener(this, entry));
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, 
				launchPad.getResources().getText(R.string.delete).toString(),
				new HistoryDeleteListener(this, entry));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
				launchPad.getResources().getText(R.string.back).toString(),
				new HistoryBackListener(this));
					
		alertDialog.show();
	}
	
}
