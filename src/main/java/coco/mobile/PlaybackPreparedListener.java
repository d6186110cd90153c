/*
 * Starts playback once the player is prepared: media with a video track starts at once through the
 * owner's view, and audio-only media starts after one second.
 */
package coco.mobile;

import android.media.MediaPlayer;
import android.os.Handler;

class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    final FullscreenVideoController owner;
    PlaybackPreparedListener(FullscreenVideoController owner) {
        this.owner = owner;
    }
    
    @Override
    public void onPrepared(MediaPlayer player) {
        // A video height of zero means no video track, so the start is handed to PlaybackStarter,
        // which gets this listener to reach the owner.
        if (player.getVideoHeight() == 0) {
            // Audio
            Handler h = new Handler();
            h.postDelayed(new PlaybackStarter(this), 1000);
        } else {
            owner.videoView.start();
        }
    }
}
