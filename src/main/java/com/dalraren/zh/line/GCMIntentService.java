/*
 * Turns GCM events into work on the handler's thread and into status-bar notifications. A new
 * registration ID is stored for MainActivity, handed to it if it exists, and reported to
 * GCMManager listeners; an unregistration reports false to the same listeners. A message with a
 * "message" extra is parsed as a JSON BaasioPayload and shown as a plain notification that may
 * open a URL. A message with a "data" extra is dispatched by its "type" extra to one of four
 * notification styles, and tapping it opens MainActivity with the push's other extras. All four
 * styles post with notification ID 0, so each new push replaces the one still showing.
 */
package com.dalraren.zh.line;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.kth.baasio.entity.push.BaasioPayload;
import com.kth.baasio.utils.JsonUtils;
import com.kth.baasio.utils.ObjectUtils;
import com.kth.common.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.codehaus.jackson.JsonNode;

import java.util.Iterator;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Created with the service, so posted runnables run on the looper of the thread that
	 * constructed it, not on the worker thread that delivers GCM callbacks.
	 */
	private Handler handler = new Handler();
	
	public GCMIntentService() {
		super(AndroidPluginConstants.GCM_SENDER);
	}
    
	@Override
	protected void onRegistered(Context context, final String registrationId) {
		handler.post(new Runnable() {
			public void run() {
				// Kept in a static field so an activity created later can pick the token up in its
				// onCreate; an existing activity gets it directly below.
				MainActivity.mInitPushToken = registrationId;
				
				Log.d(AndroidPluginConstants.TAG, "onRegistered = " + registrationId);

				Log.d(AndroidPluginConstants.TAG, "MainActivity = " + MainActivity.get());
				if(MainActivity.get() != null) {
					MainActivity.get().handlePushToken(registrationId);
				}
				// Tells GCMManager listeners that registration succeeded; onUnregistered sends
				// false the same way.
				GCMManager.getInstance().notifyAllListeners(true);
			}
		});
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		handler.post(new Runnable() {
			public void run() {
				GCMManager.getInstance().notifyAllListeners(false);
			}
		});
	}
	@Override
	protected void onError(Context context, String errorId) {
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// The "message" extra marks an announcement carried as JSON; otherwise the "data" extra
		// marks a typed notification whose fields are all plain intent extras.
		String announcement = intent.getStringExtra("message");
		if(announcement != null) {
			generateNotification(context, announcement);
		}
		else {
			try {
				String message = intent.getStringExtra("data");
				if (message != null) {
					// Building and showing the notification starts from the handler's thread; any
					// exception, such as a non-numeric "type", is only logged.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								showNotification(context, intent.getExtras());
							}
							catch(Exception e) {
								Log.w(AndroidPluginConstants.TAG, e);
							}
						}
					});
				}
			}
			catch(Exception e) {
				Log.w(AndroidPluginConstants.TAG, e);
			}
		}
	}
	/**
	 * 공지
	 * @param context
	 * @param message
	 */
	private void generateNotification(Context context, String message) {
		// An empty parse result shows nothing.
		BaasioPayload msg = JsonUtils.parse(message, BaasioPayload.class);
		if (!ObjectUtils.isEmpty(msg)) {
			String alert = "";
			if(!ObjectUtils.isEmpty(msg.getAlert())){
				// Replaces the literal two-character escapes backslash-r backslash-n with a real
				// newline, so alert text sent as Hi\r\nAll displays on two lines.
				alert = msg.getAlert().replace("\\r\\n", "\n");
			}
			// Resolves the drawable named game_icon by name at run time; getIdentifier returns 0
			// if no such resource exists.
			int icon = context.getApplicationContext().getResources().getIdentifier("game_icon", "drawable", context.getPackageName());
			
			PendingIntent pendingIntent = null;
			
			// Only a "url" property gives the notification a tap action that views that URL;
			// without it pendingIntent stays null and tapping opens nothing.
			JsonNode node = msg.getProperty("url");
			if( node != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(node.asText()));
				pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			notificationNormally(context, AndroidPluginConstants.APP_TITLE, alert, icon, pendingIntent);			
		}
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		LogUtils.LOGW("GCMBaseIntentService", "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * 일반 알림
	 * @param context
	 * @param params
	 */
	public void showNotification(Context context, Bundle params) {
		int icon = context.getApplicationContext().getResources().getIdentifier("game_icon", "drawable", context.getPackageName());
		
		// A missing "type" means 0, and a non-integer value throws NumberFormatException, which
		// the posting runnable logs. Types other than 0 to 3 match no branch and post nothing.
		int type = Integer.parseInt(params.getString("type", "0"));
		final String title = params.getString("title", AndroidPluginConstants.APP_TITLE);
		final String message =  params.getString("data");
		
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the stack, which
		// then receives this intent in onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Copies every other extra as a string onto the MainActivity intent, skipping type, title
		// and data in any letter case; serverID and roomID reach handleIntent this way. Non-string
		// extras arrive as null, since getString returns null for them.
		Iterator<String> itr = params.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			if (key.equalsIgnoreCase("type")
					|| key.equalsIgnoreCase("title")
					|| key.equalsIgnoreCase("data")) {
				continue;
			}
			String value = params.getString(key);
			intent.putExtra(key, value);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes each push overwrite the extras of the
		// previous pending intent instead of creating a second one.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		//Type 별 노티 
		
		if(type == 0){ // 기본
			notificationNormally(context, title, message, icon, pendingIntent);
		}else if(type == 1){ // 특정 글씨 컬러
			String colortemp  = params.getString("color",null);
			
			// Forces full alpha onto the decimal ARGB value: "16711680" (0xFF0000) becomes
			// 0xFFFF0000, opaque red. No "color" extra gives yellow, and hex text throws.
			Integer color = colortemp != null? Integer.parseInt(colortemp)|0xFF000000: Color.YELLOW;
			
			notificationWithColorFont(context, title, message, color, icon, pendingIntent);
		}else if(type == 2){ // 사진
			String imageURL  = params.getString("imageURL");
			// The image is fetched asynchronously, and the notification is posted only from
			// onLoadingComplete, so a failed load posts nothing.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).build();
			ImageLoader.getInstance().init(config);
			ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener(){
			    @Override
				public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
					notificationWithBigPicture(context, title, message, icon, loadedImage, pendingIntent);
			    }
			});
		}else if(type == 3){ // 젤리
			notificationWithBigText(context, title, message, icon, pendingIntent);
		}
	}
	
	
	/**
	 * 일반 알림
	 */
	void notificationNormally(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(icon)
			.setLargeIcon(bm)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pendingIntent);
		// Vibration comes from the defaults while sound is set explicitly to the default
		// notification ringtone; the other styles repeat this pair.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 0 is shared by every style, so this replaces whichever notification of this service
		// is showing.
		manager.notify(0, builder.build());
	}
	
	/**
	 * 특정 글자 컬러 노티피케이션
	 */
	void notificationWithColorFont(Context context, String title, String message, Integer messageColor, int icon, PendingIntent pendingIntent) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);	
		
		// The layout named push and its push_title, push_message and push_icon views are all
		// looked up by name, so they must exist in the app's resources.
		int id = getResources().getIdentifier("push", "layout", getPackageName());
		
		// setContent swaps the standard collapsed view for this layout, which is why title,
		// message and icon are also written into the RemoteViews.
		RemoteViews rv = new RemoteViews(getPackageName(), id);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setSmallIcon(icon)
			.setLargeIcon(bm)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pendingIntent)
			.setContent(rv);
		int titleID = getResources().getIdentifier("push_title", "id", getPackageName());
		int messageID = getResources().getIdentifier("push_message", "id", getPackageName());
		int iconID = getResources().getIdentifier("push_icon", "id", getPackageName());
		rv.setTextViewText(titleID, title);
		rv.setTextViewText(messageID, message);
		// The colour goes to the title view only. From showNotification it is never null, because
		// an absent colour defaults to yellow.
		if(messageColor != null) {
			rv.setTextColor(titleID, messageColor);
		}
		rv.setImageViewResource(iconID, icon);
		
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());
	}
	
	/**
	 * 젤리 공지
	 */
	void notificationWithBigText(Context context, String title, String message, int icon, PendingIntent pendingIntent) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(icon)
			.setLargeIcon(bm)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true);
		// The expanded form shows the whole message under the title, with APP_TITLE as the summary
		// line.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setSummaryText(AndroidPluginConstants.APP_TITLE);
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(message);
		builder.setStyle(bigTextStyle);
		builder.setContentIntent(pendingIntent);
		
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());
	}
	
	/**
	 * 사진 알림
	 */
	void notificationWithBigPicture(Context context, String title, String message, int icon, Bitmap banner, PendingIntent pendingIntent) {
		// Unlike the other styles no large icon is set; the downloaded bitmap fills the expanded
		// view and the message doubles as its summary.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(icon)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(message)
			.setAutoCancel(true);
		NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
		s.setBigContentTitle(title);
		s.setSummaryText(message);
		s.bigPicture(banner);
		
		builder.setStyle(s);
		builder.setContentIntent(pendingIntent);

		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(0, builder.build());
	}
}
