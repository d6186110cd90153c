/*
 * Runnable that starts the video view reached through its prepared-listener's own owner.
 */
package coco.mobile;

class PlaybackStarter
	implements Runnable
{
	final PlaybackPreparedListener owner;
	
	PlaybackStarter(PlaybackPreparedListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.owner.videoView.start();
	}
}
