/*
 * Log tag, default notification title and GCM sender ID read by the other classes.
 */
package com.dalraren.zh.line;

public class AndroidPluginConstants {
	public static final String TAG  = "zhline";
	public static final String APP_TITLE  = "LINE \u6bad\u5c4d\u5b78\u5712";
	/**
	 * GCM Sender ID.
	 */
	protected static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";
}
