/*
 * Broadcast receiver that loads the portal home page when the "vpnconnect" extra says "true", and
 * otherwise stops and destroys the activity.
 */
package coco.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class VpnStateReceiver
	extends BroadcastReceiver
{
	final LaunchPad pad;
	
	VpnStateReceiver(LaunchPad pad)
	{
		this.pad = pad;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppLogger.logDebug("wj", "onReceive");
		String status = intent.getStringExtra("vpnconnect");
		// The match ignores case, so "TRUE" also counts; any other value is treated as a
		// disconnect.
		if (status.equalsIgnoreCase("true"))
		{
			AppLogger.logDebug("wj", "vpn connected, loading page...");
			pad.loadPage(pad.webView, "http://m.portal.example/index.html");
		}
		else
		{
			// These lifecycle methods are called directly here, not by the system.
			pad.onStop();
			pad.onDestroy();
		}
	}
}
