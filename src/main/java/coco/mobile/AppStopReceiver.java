package coco.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AppStopReceiver extends BroadcastReceiver {

	final VpnClient client;

	AppStopReceiver(VpnClient client) {
		this.client = client;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.logDebug("VpnClient", "appstop");
		if ("true".equals(intent.getStringExtra("appstop")))
			client.stopSelf();
	}
}
