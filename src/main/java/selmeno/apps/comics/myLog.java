/*
 * Gates warning and error logging on a flag checked at each call, so switching useLog takes effect
 * at once.
 */
package selmeno.apps.comics;

import android.util.Log;

/**
 * Logs to android.util.Log only while ComicsCameraActivity.useLog is on.
 */
public class myLog {
	public static void w(String tag, String msg) {
		if (ComicsCameraActivity.useLog) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (ComicsCameraActivity.useLog) Log.e(tag, msg);
	}
}
