/*
 * Makes the GCM broadcast receiver hand incoming GCM intents to GCMIntentService, named by
 * canonical class name.
 */
package com.dalraren.zh.line;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getCanonicalName();
	}
}
