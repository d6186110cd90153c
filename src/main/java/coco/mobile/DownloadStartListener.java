/*
 * WebView download hook that stops the page's own load, returns focus to the view and passes the
 * URL to a new DownloadTask.
 */
package coco.mobile;

import android.view.View;
import android.webkit.DownloadListener;

class DownloadStartListener
	implements DownloadListener
{
	final LaunchPad pad;
	
	DownloadStartListener(LaunchPad pad)
	{
		this.pad = pad;
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength)
	{
		AppLogger.logDebug("wj", "onDownloadStart: " + url);
		
		// Stopping the load first keeps the WebView from continuing with the response while the
		// task handles it.
		pad.webView.stopLoading();
		pad.webView.requestFocus(View.FOCUS_DOWN);
		
        AppLogger.logDebug("wj", "start downloading..." + url + " len=" + contentLength + " mimetype=" + mimetype);
        AppLogger.logDebug("wj", "contentDisposition=" + (contentDisposition == null ? "" : contentDisposition));
		// Only the URL reaches the task; the user agent, content disposition, MIME type and length
		// are only logged.
		DownloadTask task = new DownloadTask(pad);
		task.execute(url);
	}
}
