/*
 * Unity activity that links the game to Android: it forwards push tokens, invite intents and
 * permission results to Unity by messaging the AndroidManager object, and offers public methods
 * for installed-app checks, opening apps, permission requests and an overlay panel. onCreate
 * publishes the instance as a static singleton, copies any token GCMIntentService stored earlier,
 * forces GCM registration, and starts two background tasks. One picks an ad type and then builds
 * the overlay on the UI thread; the other caches installed package names. That cache, replaced
 * whole by loadApps, is what checkCheats and isAppInstalled search.
 */
package com.dalraren.zh.line;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends UnityPlayerActivity {
	private static final int REQUEST_PERMISSION_CODE = 1501;

	/**
	 * Static so GCMIntentService can store a token that arrives before this activity exists;
	 * onCreate copies it.
	 */
	public static String mInitPushToken;
	/**
	 * Set in onCreate and read through get(), which GCMIntentService checks for null before
	 * handing over a token.
	 */
	public static MainActivity singleton = null;

	private int mADType = 0;
	/**
	 * Filled in onCreate from the string-array resource cheat_apps; entries must be lower case,
	 * since installed names are lower-cased and compared exactly.
	 */
	private List<String> mAppFilters = new ArrayList<String>();
	/**
	 * Empty until the first load finishes; loadApps assigns a whole new list instead of changing
	 * this one.
	 */
	private List<String> mInstalledApps = new ArrayList<String>();
	private String mPushToken;
	private ViewGroup mADViewGroup = null;
	private LinearLayout halfAdView;
	private String advertisingID = null;

	public static MainActivity get() {
		return singleton;
	}
	
	public String getAdvertisingID() {
		return advertisingID;
	}

	/**
	 * Synchronized so a direct call from checkCheats and a LoadAppAsyncTask don't build at once;
	 * the lower-cased list is built separately and assigned only when complete.
	 */
	private synchronized List<String> loadApps() {
		List<String> apps = new LinkedList<String>();
		final PackageManager pm = getPackageManager();
		for(ApplicationInfo packageInfo : pm.getInstalledApplications(0)) {
			apps.add(packageInfo.packageName.toLowerCase());
		}
		mInstalledApps = apps;
		return apps;
	}

	/**
	 * With an empty cache the names load synchronously on the calling thread; otherwise the cache
	 * is searched now and a background reload refreshes it for the next call. With filters [a.b]
	 * and installed [x.y, a.b] it returns a.b; with no match, null.
	 */
	public String checkCheats() {
		List<String> apps = mInstalledApps;
		if(apps.isEmpty()) {
			apps = loadApps();
		}
		else {
			new LoadAppAsyncTask().execute();
		}
		for(String app : apps) {
			if(mAppFilters.contains(app)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Substring test on the cached names: "Example" is lowered to "example" and matches
	 * com.example.game. It never loads the list itself, so it returns false until the first load
	 * completes.
	 */
	public boolean isAppInstalled(String appID) {
		String lowerAppID = appID.toLowerCase();
		for(String app : mInstalledApps) {
			if (app.contains(lowerAppID)) {
				return true;
			}
		}
		return false;
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		MainActivity.singleton = this;

		// Token that GCMIntentService stored before this activity existed; it is forwarded to
		// Unity below.
		mPushToken = mInitPushToken;

		super.onCreate(savedInstanceState);

		new ProcessAdTask().execute(null, null, null);
		try {
			// forceRegister true requests a GCM registration on every launch; failures from the
			// GCM device and manifest checks are logged so startup continues.
			GCMManager.getInstance().register(this, true);
		}
		catch(Exception e) {
			Log.w("KERNYS", e);
		}
		
		if (mPushToken != null) {
			handlePushToken(mPushToken);
		}
		
		// Found by name; if cheat_apps is absent the identifier is 0 and getStringArray throws,
		// ending onCreate with an exception.
		mAppFilters.addAll(Arrays.asList(getResources().getStringArray(
				getResources().getIdentifier("cheat_apps", "array", getPackageName()))));
		new LoadAppAsyncTask().execute();
	}
	
	
	public void getIntentOnUnity() {
		if (getIntent() != null) {
			handleIntent(getIntent());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public void showAD(final boolean value) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					View adView = null;
					
					if( adView != null) {
						adView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
					}
				} catch (Exception e) {
					Log.w("KERNYS", e);
				}
			}
		});
	}
	
	/**
	 * INVISIBLE keeps the panel's layout space, unlike the close button's GONE. Before
	 * initADLayout has run this does nothing.
	 */
	public void showHalfAD(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if( halfAdView != null) {
						halfAdView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);

					}
				} catch (Exception e) {
					Log.w("KERNYS", e);
				}
			}
		});
	}
	
	public void showFullAD() {
	}
	
	/**
	 * Called from onCreate and GCMIntentService; the token is kept and sent to AndroidManager on
	 * the UI thread.
	 */
	public void handlePushToken(final String pushToken) {
		mPushToken = pushToken;
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
		    	UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandlePushToken", pushToken);
		    }
		});		
	}
	
	public void handleIntent(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					String serverID = intent.getStringExtra("serverID");
					String roomID = intent.getStringExtra("roomID");
					Log.i(AndroidPluginConstants.TAG, "serverID=" + serverID + ", roomID=" + roomID);
					if (serverID != null && roomID != null) {
						// Both IDs are trimmed and joined by a newline: " 3 " and "12" become
						// "3\n12". They come from push extras copied in
						// GCMIntentService.showNotification.
						UnityPlayer.UnitySendMessage("AndroidManager", "nativeHandleInvitedRoom", serverID.trim() + "\n" + roomID.trim());
					}
					
					String action = intent.getAction();
					
					Log.i(AndroidPluginConstants.TAG, "ZH : On Intent : " + action);
					if(action != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
						Uri uri = intent.getData();
						// A VIEW intent without data leaves uri null and this throws; the catch
						// below logs it.
						Log.i(AndroidPluginConstants.TAG, "Host : " + uri.getHost());
						// A link carrying ?zhid=abc sends abc to OnLineInvited.
						String playerID = uri.getQueryParameter("zhid");
						if(playerID != null) {
							Log.i(AndroidPluginConstants.TAG, "ZH : On Intent :" + playerID);
							UnityPlayer.UnitySendMessage("AndroidManager", "OnLineInvited", playerID);
						}
					}
				}
				catch(Exception e) {
					Log.w(AndroidPluginConstants.TAG, e);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached when a notification tap reuses the running activity through its CLEAR_TOP and
		// SINGLE_TOP flags.
		handleIntent(intent);
	}

	/**
	 * Layers a full-screen transparent RelativeLayout over the Unity view and places the hidden
	 * halfAdView, with its close button, at the top centre; mADViewGroup keeps the container.
	 */
	private void initADLayout() {
		try {
			RelativeLayout containLayout = new RelativeLayout(this);
			containLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			containLayout.setBackgroundColor(Color.TRANSPARENT);

			this.addContentView(containLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			mADViewGroup = containLayout;

			//----------------- half ad layout---------
			RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			halfAdView = new LinearLayout(this);
			halfAdView.setOrientation(LinearLayout.VERTICAL);
			halfAdView.setGravity(Gravity.CENTER_HORIZONTAL);
			halfAdView.setVisibility(View.GONE);
			//
			Button closeButton = new Button(this);
			closeButton.setText("   X   ");
			closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			halfAdView.addView(closeButton, closeButtonParams);

			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// GONE frees the panel's layout space until it is shown again.
					halfAdView.setVisibility(View.GONE);
				}
			});

			RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			containLayout.addView(halfAdView, adViewParams);
		} catch (Exception e) {
			Log.w("KERNYS", e);
		}
	}

	public boolean isPC() {
		// True only when the os.version property contains x86; a missing property gives false.
		String osVersion = System.getProperty("os.version");
		if(osVersion != null) {
			return (osVersion.contains("x86"));
		}
		return false;
	}
	
	public void openApp(String appID){
		try {
			// Null when the package isn't installed or has no launcher activity; the thrown
			// exception sends control to the store fallback.
			Intent intent = getPackageManager().getLaunchIntentForPackage(appID);
			if (intent == null) {
				throw new Exception();
			}
			startActivity(intent);
		}
		catch(Exception e) {
			// Opens the package's Google Play details page; if no activity can handle it,
			// startActivity throws here uncaught.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s&hl=ko", appID)));
			startActivity(browserIntent);
		}
	}

	public void initUnityAds() {
	}
	
	public void showUnityAds() {
	}
	
	public boolean ShouldShowRequestPermissionRationale(String permission){
		return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}
	
	public boolean HasPermission(String permission){
		return this.getApplicationContext().checkCallingOrSelfPermission(permission) ==  PackageManager.PERMISSION_GRANTED;
	}
	
	public void RequestPermission(String permission) {
		// Asks for one permission; the answer arrives in onRequestPermissionsResult under
		// REQUEST_PERMISSION_CODE.
		ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_PERMISSION_CODE);
	}
	
	@Override
	public void onRequestPermissionsResult(int
			requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_PERMISSION_CODE: {
			// Only the first result is checked, matching the single permission requested; an empty
			// array, as when the request is cancelled, counts as failure.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionSuccess", "");
			}
			else {
				UnityPlayer.UnitySendMessage("AndroidManager", "OnRequestPermissionFailed", "");
			}
		}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------
	// 백그라운드
	//-----------------------------------------------------------------------------------------------------
	private class ProcessAdTask extends  AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 광고 타입을 SharedPref 에서 가져온다.
				SharedPreferences local = getSharedPreferences("KERNYS", MODE_PRIVATE);
				mADType = local.getInt("adType", 0);
				
				// 한 시간이 지났으면 서버에서 다시 받아온다.
				long lastTime = local.getLong("lastUpdated", 0);
				// Refetches when the cache is older than an hour (1000*60*60 = 3,600,000 ms);
				// lastUpdated defaults to 0, so the first launch always fetches.
				if(System.currentTimeMillis() - lastTime > 1000 * 60 * 60) {
					try(Scanner sc = new Scanner(new URL("http://ad-config.example/ad.php").openStream())) {
						// The first integer in the response becomes the ad type; on any failure
						// the cached type stays and lastUpdated is untouched, so the next launch
						// tries again.
						mADType = sc.nextInt();
						local.edit().putInt("adType", mADType).putLong("lastUpdated", System.currentTimeMillis()).commit();
					}
					catch(Exception e) {
						Log.w("KERNYS", e);
					}
				}
				
				// Scheduled even when the fetch failed, and run on the UI thread because it adds
				// views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initADLayout();
					}					
				});
			}
			catch(Exception e) {
				Log.w("KERNYS", e);
			}
			return null;
		}
	}	


	//-----------------------------------------------------------------------------------------------------
	// 백그라운드
	//-----------------------------------------------------------------------------------------------------
	private class LoadAppAsyncTask extends  AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Refreshes mInstalledApps off the UI thread; a failure is logged and the old list
				// stays.
				loadApps();
			}
			catch(Exception e) {
				Log.w(AndroidPluginConstants.TAG, e);
			}
			return null;
		}
	}
}
