/*
 * Long-press handler that opens LaunchPad's context menu for its web view, whichever view was
 * pressed, and reports the long click as not consumed.
 */
package coco.mobile;

import android.view.View;

class LaunchPadLongClickListener implements View.OnLongClickListener {
    final LaunchPad launchPad;
    LaunchPadLongClickListener(LaunchPad launchPad) {
        this.launchPad = launchPad;
    }
    
    @Override
    public boolean onLongClick(View v) {
        launchPad.openContextMenu(launchPad.webView);
        return false;
    }
}
