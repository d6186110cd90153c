/*
 * Playback-end handler that stops the full-screen video view and hides the custom view.
 */
package coco.mobile;

import android.media.MediaPlayer;

class PlaybackCompletionListener
	implements MediaPlayer.OnCompletionListener
{
	final FullscreenVideoController owner;
	
	PlaybackCompletionListener(FullscreenVideoController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		owner.videoView.stopPlayback();
		owner.onHideCustomView();
	}
}
