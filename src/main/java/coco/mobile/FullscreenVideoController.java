/*
 * Chrome client for LaunchPad's web view that reports page-load progress and swaps the activity's
 * content between the main layout and a fullscreen video container. onShowCustomView records the
 * container, the callback and the main layout, then points the focused VideoView at a local HTTP
 * address. onHideCustomView reads those fields back to restore the main layout. When loading
 * reaches 100, the page title and URL are copied into LaunchPad and saved to history. Playback and
 * key listeners are handed this controller.
 */
package coco.mobile;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

class FullscreenVideoController extends WebChromeClient {
    LinearLayout mainLayout;
    FrameLayout videoContainer;
    CustomViewCallback viewCallback;
    /**
     * A non-null videoView marks fullscreen playback as active. onHideCustomView tests it and
     * clears it.
     */
    VideoView videoView;
    final LaunchPad launchPad;
    FullscreenVideoController(LaunchPad launchPad) {
        this.launchPad = launchPad;
    }

    
    @Override
    public void onHideCustomView() {
        // If no VideoView was captured, hiding does nothing, and onCustomViewHidden is not called
        // either.
        if (videoView != null) {
            // Each step sits in its own try block, so one failure is logged without stopping the
            // rest of the restoration.
            try {
                videoView.setVisibility(View.GONE);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            // make it not full screen
            videoContainer.removeView(videoView);
            try {
                videoContainer.setVisibility(View.GONE);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            
            try {
                viewCallback.onCustomViewHidden();
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }

            // Clearing the view first turns a repeated hide call into a no-op.
            videoView = null;
            mainLayout.setVisibility(View.VISIBLE);
            launchPad.setContentView(mainLayout);
            mainLayout.requestFocus();
        }
    }
    
    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Activities and WebViews measure progress with different scales.
        launchPad.setTitle("Loading...");
        // WebView progress runs from 0 to 100 while the activity's window progress runs from 0 to
        // 10000, so 50 becomes 5000. The progress bar is given the raw value.
        launchPad.setProgress(progress * 100);
        launchPad.progressBar.setProgress(progress);
        
        // Only a finished load replaces the "Loading..." title and updates the stored title, URL
        // and history.
        if (progress == 100) {
            launchPad.progressBar.setVisibility(View.GONE);
            launchPad.setTitle(view.getTitle());
            launchPad.currentTitle = view.getTitle();
            launchPad.currentUrl = view.getUrl();
            // Any error from saving history is ignored, so the search button is still brought to
            // the front.
            try {
                launchPad.historyStore.saveHistory(view.getTitle(), launchPad.currentUrl);
            } catch (Throwable ex) {
            }
            launchPad.rootView.bringChildToFront(launchPad.searchButton);
        }
    }

    public void onSelectionStart(WebView view) {
    }  
    
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        AppLogger.logDebug("wj", "onShowCustomView start");
        
        // Custom views that are not FrameLayouts are only logged, and nothing is captured.
        if (view instanceof FrameLayout){
            AppLogger.logDebug("wj", "FrameLayout start");
            videoContainer = (FrameLayout) view;
            this.viewCallback = callback;
            mainLayout = (LinearLayout) launchPad.findViewById(R.id.main);
            
            // Only a focused VideoView child is handled. Otherwise videoView stays null and a
            // later hide does nothing.
            if (videoContainer.getFocusedChild() instanceof VideoView) {
                videoView = (VideoView) videoContainer.getFocusedChild();
                // The video is streamed from a loopback server on port 19092, with the path built
                // by LaunchPad.getVideoUrl.
                String url = "http://127.0.0.1:19092/" + LaunchPad.getVideoUrl(videoView);
                AppLogger.logDebug("wj", "customview: " + url);
                
                // make it full screen
                videoView.setVideoPath(url);
                videoView.requestFocus();
                
                mainLayout.setVisibility(View.GONE);
                
                videoContainer.setVisibility(View.VISIBLE);
                launchPad.setContentView(videoContainer);
                videoView.setOnPreparedListener(new PlaybackPreparedListener(this));
                videoView.setOnCompletionListener(new PlaybackCompletionListener(this));
                videoView.setOnErrorListener(new PlaybackErrorListener(this));
                videoView.setOnKeyListener(new FullscreenKeyListener(this));
                AppLogger.logDebug("wj", "videoview.url=" + LaunchPad.getVideoUrl(videoView));
            }
        } else {
            AppLogger.logDebug("wj", "non-FrameLayout start");
        }        
    }
}
