/* Stand-in for the baas.io SDK's log helper, which no registry serves. */
package com.kth.common.utils;

import android.util.Log;

public class LogUtils {
	public static void LOGW(String tag, String message) {
		Log.w(tag, message);
	}
}
