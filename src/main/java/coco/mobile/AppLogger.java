/*
 * Sends debug output only when the shared logLevel is DEBUG or lower; its starting value of ERROR
 * keeps both methods silent.
 */
package coco.mobile;

import android.util.Log;

import java.net.URLDecoder;

public class AppLogger
{
	public static int logLevel = Log.ERROR; //SUPPRESS CHECKSTYLE
	
	public static String logException(Throwable caught)
	{
		if (logLevel <= Log.DEBUG)
		{
			caught.printStackTrace();
		}
		return null;
	}
	
	public static void logDebug(String tag, String msgformat, Object... args)
	{
		if (logLevel <= Log.DEBUG)
		{
			try
			{
				// The format is URL-decoded before String.format, so "a+b" logs as "a b"; any
				// decode or format failure is printed to stdout instead.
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
