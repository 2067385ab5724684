/*
 * Stand-in for the GCM client library, which no registry serves. The push service itself is not
 * rebuilt: register sends the request that it would answer with a REGISTRATION broadcast.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the device has no Google services framework. */
	public static void checkDevice(Context context) {
		try {
			// The GCM library also rejects devices below API level 8; this stub checks only for
			// the package.
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch(PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the app doesn't declare its C2D_MESSAGE permission or a
	 * receiver guarded by the SEND permission.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, 0);
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			if(info.receivers != null) {
				for(ActivityInfo receiver : info.receivers) {
					if(SEND_PERMISSION.equals(receiver.permission)) {
						return;
					}
				}
			}
		}
		catch(PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		throw new IllegalStateException("No receiver allowed to receive " + SEND_PERMISSION);
	}

	/** The stored registration id, "" when none. */
	public static String getRegistrationId(Context context) {
		// The library clears the stored id after an app version change; this stub never does.
		return prefs(context).getString("regId", "");
	}

	/** Asks the push service for a registration id for the sender. */
	public static void register(Context context, String senderId) {
		// The library also adds an "app" PendingIntent extra, which this stub leaves out.
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
