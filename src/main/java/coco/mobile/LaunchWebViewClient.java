/*
 * WebViewClient that sets the activity title when a page finishes and screens each navigation by
 * host and media type before loading.
 */
package coco.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

class LaunchWebViewClient
	extends WebViewClient
{
	final LaunchPad pad;
	
	LaunchWebViewClient(LaunchPad pad)
	{
		this.pad = pad;
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		pad.setTitle(view.getTitle());
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		AppLogger.logDebug("wj", "shouldOverrideUrlLoading: " + url);

		try
		{
			URL urlobj = new URL(url);
			String host = urlobj.getHost().toLowerCase();
			// Outside VPN mode, hosts ending in this suffix are dropped: returning true tells the
			// WebView not to load the URL.
			if (!pad.vpnMode && host.endsWith("soundofhope.org"))
			{
				AppLogger.logDebug("wj", "no soh");
				return true;
			}
			else if (!pad.isMediaUrl(url))
				pad.loadPage(view, url);
		}
		catch (Exception ex)
		{
			// ignore
		}

		// Non-media URLs have already been passed to pad.loadPage above; returning false also lets
		// the WebView load the URL. A malformed URL skips both checks and ends here too.
		return false;
	}
}
