package coco.mobile;

class PlaybackStarter
	implements Runnable
{
	final VideoHolder owner;
	
	PlaybackStarter(VideoHolder owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.owner.videoView.start();
	}
}
