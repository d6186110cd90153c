package coco.mobile;

import android.os.AsyncTask;
import android.widget.Toast;

/**
 * tells the user, once the vpn is down, that the vpn connection is closed
 */
class PostExitWarningTask extends AsyncTask<Void, Void, Void> {

	final VpnClient client;

	PostExitWarningTask(VpnClient client) {
		this.client = client;
	}

	@Override
	protected Void doInBackground(Void... args) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Toast.makeText(client, R.string.vpnexitwarning, Toast.LENGTH_LONG).show();
	}
}
