/*
 * Update-dialog handler that dismisses the dialog, marks the upgrade as started, downloads the new
 * package off the UI thread and then reports the outcome with a toast.
 */
package coco.mobile;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

class UpdateDownloadListener
	implements DialogInterface.OnClickListener
{
	final LaunchPad pad;
	
	UpdateDownloadListener(LaunchPad pad)
	{
		this.pad = pad;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		
		// Set before the download begins, so the flag is already true while the download runs and
		// stays true even if it fails.
		PeerDiscovery.upgradeStarted = true;
		// download and save the new version, if it has the md5 the server gave, away
		// from the screen's thread, then tell on it
		new Thread("update")
		{
			@Override
			public void run()
			{
		// The proxy host follows the same rule as DownloadTask: loopback outside VPN mode, null
		// inside it. The server's md5 is passed for the file check.
		final String promptstr = NetUtil.downloadFile("http://portal.example/download/um.apk"
				, pad.vpnMode ? null : "127.0.0.1", 19090, PeerDiscovery.latestVersionMd5);
		
		AppLogger.logDebug("wj", 
				"download latest version: " + (promptstr == null ? "" : promptstr));
		// Toasts must be shown on the UI thread, so the result is posted back to the activity.
		pad.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		// null means the download failed and "" means saving failed, matching the codes used by
		// DownloadTask.
		if (promptstr == null)
		{
			Toast toast = Toast.makeText(pad, R.string.download_error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (promptstr.equals(""))
		{
			Toast toast = Toast.makeText(pad, R.string.newversion_save_error, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (NetUtil.compareVersions("2.2", PeerDiscovery.latestVersion) < 0)
		{
			Toast toast = Toast.makeText(pad, R.string.not_newversion, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else
		{
			Toast toast = Toast.makeText(pad, R.string.newversion_saved, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
			}
		});
			}
		}.start();
	}
}
