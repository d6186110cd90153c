/*
 * Touch listener that focuses the touched view on press or release. On every touch event it also
 * hides the soft keyboard for the URL field's window.
 */
package coco.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardTouchListener implements View.OnTouchListener {
    final LaunchPad launchPad;
    HideKeyboardTouchListener(LaunchPad launchPad) {    
        this.launchPad = launchPad;
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }
        InputMethodManager imm = (InputMethodManager)launchPad.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(launchPad.urlEdit.getWindowToken(), 0);
    
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
