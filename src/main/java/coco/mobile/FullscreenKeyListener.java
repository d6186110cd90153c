/*
 * Key handler for the full-screen video view: Back stops playback and hides the custom view, and
 * any other key goes to the view's own onKeyDown.
 */
package coco.mobile;

import android.view.KeyEvent;
import android.view.View;

class FullscreenKeyListener
	implements View.OnKeyListener
{
	final FullscreenVideoController owner;
	
	FullscreenKeyListener(FullscreenVideoController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			owner.videoView.stopPlayback();
			owner.onHideCustomView();
			// Returning true consumes Back so it is not handled again elsewhere.
			res = true;
		}
		else
			res = v.onKeyDown(keyCode, event);
		return res;
	}
}
