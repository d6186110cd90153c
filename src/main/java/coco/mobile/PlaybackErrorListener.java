/*
 * Media error handler that only logs the error codes. Returning false means MediaPlayer then calls
 * its completion listener, if one is set.
 */
package coco.mobile;

import android.media.MediaPlayer;

class PlaybackErrorListener
	implements MediaPlayer.OnErrorListener
{
	final FullscreenVideoController owner;
	
	PlaybackErrorListener(FullscreenVideoController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		AppLogger.logDebug("wj", "mediaplayer what=" + what + " extra=" + extra);
		return false; 
	}
}
