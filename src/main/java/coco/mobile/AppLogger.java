package coco.mobile;

import android.util.Log;

import java.net.URLDecoder;

public class AppLogger
{
	public static int Logger = 6; //SUPPRESS CHECKSTYLE
	
	public static String logException(Throwable caught)
	{
		if (Logger <= Log.DEBUG)
		{
			caught.printStackTrace();
		}
		return null;
	}
	
	public static void logDebug(String tag, String msgformat, Object... args)
	{
		if (Logger <= Log.DEBUG)
		{
			try
			{
				if (msgformat.length() > 0)
					Log.d(tag, String.format(URLDecoder.decode(msgformat, "utf-8"), args));
			}
			catch(Throwable throwable)
			{
				System.out.println("fail to log: " + msgformat);
				throwable.printStackTrace();
			}
		}
	}
}
