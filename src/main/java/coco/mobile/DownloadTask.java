/*
 * Background task that either hands a media URL to an external player or downloads other files,
 * and reports the result with toasts. doInBackground picks a MIME type from the URL path's
 * extension. A known type launches an ACTION_VIEW activity and sets audioStarted. Any other path
 * is downloaded through NetUtil. onPostExecute shows a toast only when no player was started,
 * choosing the message from the returned string.
 */
package coco.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import java.net.URL;

class DownloadTask extends AsyncTask<String, Void, String>
{
	final LaunchPad pad;
	/**
	 * Set in doInBackground and read in onPostExecute to suppress the result toast once a player
	 * has been launched.
	 */
	private boolean audioStarted = false;
	
	public DownloadTask(LaunchPad pad)
	{
		super();
		this.pad = pad;
	}
	
	@Override
	protected String doInBackground(String... urls)
	{
		// Only the first URL is used; further arguments are ignored.
		String url = urls[0];
		String promptstr = null;
		
		AppLogger.logDebug("wj", "downloading in background..." + url);
		try
		{
			URL urlobj = new URL(url);
			// getFile includes any query string, so "/a/song.mp3?x=1" matches none of the
			// extensions below and is downloaded rather than played.
			String path = urlobj.getFile();
			// For playable media this path becomes the task result, but onPostExecute ignores it
			// because audioStarted is true.
			promptstr = path;
			String mimetype = "";
			if (path.endsWith(".mp3"))
				mimetype = "audio/mp3";
			else if (path.endsWith(".m4a"))
				mimetype = "audio/mp4";
			else if (path.endsWith(".mp4"))
			    mimetype = "video/mp4";
			else if (path.endsWith(".mid"))
				mimetype = "audio/midi";
			else if (path.endsWith(".3gp"))
				mimetype = "audio/3gpp";
			else if (path.endsWith(".ogg"))
				mimetype = "audio/ogg";
			else if (path.endsWith(".wma"))
				mimetype = "audio/x-ms-wma";
			else if (path.endsWith(".wav"))
				mimetype = "audio/wav";
			else if (path.endsWith(".ts"))
				mimetype = "audio/ts";
			else if (path.endsWith(".flac"))
				mimetype = "audio/flac";
			else if (path.endsWith(".xmf"))
				mimetype = "audio/xmf";
			else if (path.endsWith(".mxmf"))
				mimetype = "audio/mxmf";
			else if (path.endsWith(".rtttl"))
				mimetype = "audio/rtttl";
			else if (path.endsWith(".rtx"))
				mimetype = "audio/rtx";
			else if (path.endsWith(".ota"))
				mimetype = "audio/ota";
			else if (path.endsWith(".imy"))
				mimetype = "audio/imy";
			else if (path.endsWith(".mkv"))
				mimetype = "audio/mkv";
			else if (path.endsWith(".aif"))
				mimetype = "audio/aif";
			else if (path.endsWith(".iff"))
				mimetype = "audio/iff";
			else if (path.endsWith(".ram"))
				mimetype = "audio/ram";
			else if (path.endsWith(".ra"))
				mimetype = "audio/ra";
			
			if (!mimetype.equals("")) // playable media
			{
				audioStarted = true;
				AppLogger.logDebug("wj", "play audio..." + url);

				if (!pad.vpnMode) // go through the local proxy at 19092
					url = "http://127.0.0.1:19092/" + url;
				AppLogger.logDebug("wj", "audio url=" + url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// Landscape is requested just for the launch, then handed back to the sensor.
				pad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				pad.webView.getContext().startActivity(intent);
				pad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else // not playable
			{
	        	AppLogger.logDebug("wj", "cannot play, just download..." + url);
				// Result is null for a failed download, "" when saving failed, and otherwise a
				// non-empty string that onPostExecute reports as saved. The loopback proxy host is
				// passed only outside VPN mode; in VPN mode null is passed.
				promptstr =
						NetUtil.downloadFile(url, pad.vpnMode ? null : "127.0.0.1", 19090, null);

			}
		}
		catch (Exception ex)
		{
			AppLogger.logException(ex);
			AppLogger.logDebug("wj", "download error:" + ex.getMessage());
			// Any exception, including a malformed URL, ends as the download error toast, because
			// promptstr is null and audioStarted is false.
			promptstr = null;
			audioStarted = false;
		}
		
		return promptstr;
	}
	
	@Override
	protected void onPostExecute(String promptstr)
	{
		super.onPostExecute(promptstr);

		if (!audioStarted)
		{
			if (promptstr == null)
			{
				Toast toast = Toast.makeText(pad, R.string.download_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else if (promptstr.equals(""))
			{
				Toast toast = Toast.makeText(pad, R.string.download_save_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				Toast toast = Toast.makeText(pad, R.string.saved, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Shown on the UI thread before doInBackground starts, so the user sees the download
		// begin.
		Toast toast = Toast.makeText(pad, R.string.downloading, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
