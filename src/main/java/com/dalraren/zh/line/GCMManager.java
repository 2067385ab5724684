package com.dalraren.zh.line;

import android.content.Context;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

/**
 * Process-wide singleton around GCMRegistrar. Status listeners are kept here.
 */
public class GCMManager {

	private static GCMManager instance = new GCMManager();
	
	public static GCMManager getInstance() { return instance; }
	
	private ArrayList<IStatusListener> listeners;
	
	private GCMManager() {
		
	}
	
	public interface IStatusListener {
		public void onStatusChanged(boolean registered);
	}
	
	/**
	 * Adds the specified listener.
	 * @param listener
	 */
	public void addListener(IStatusListener listener) {
		// The list is created lazily. A listener added twice is notified twice.
		if(listeners == null) {
			listeners = new ArrayList<IStatusListener>();
		}
		listeners.add(listener);
	}
	/**
	 * Removes the specified listener.
	 * @param listener
	 */
	public void removeListener(IStatusListener listener) {
		if(listeners != null) {
			listeners.remove(listener);
		}
	}
	
	void notifyAllListeners(final boolean registered) {
		// The Handler binds to the calling thread's Looper. The caller needs one, and listeners
		// run on that thread.
		Handler handler = new Handler();
		handler.post(new Runnable(){
		    @Override
			public void run() {
		    	if(listeners != null) {
		    		for(IStatusListener l : listeners) {
		    			l.onStatusChanged(registered);
		    		}
		    	}
		    }
		});				
	}
	
	/**
	 * checkDevice and checkManifest throw when the device or manifest lacks GCM support. With
	 * forceRegister true, a new registration is requested even if an id is stored. The result
	 * arrives in GCMIntentService.onRegistered.
	 */
	public void register(Context context, boolean forceRegister) {
		
		final String SENDER_ID = AndroidPluginConstants.GCM_SENDER;
		
		// Make sure the sender ID is set.
		checkNotNull(SENDER_ID, "SENDER_ID");
				
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set - comment out this line
		// while developing the app, then uncomment it when it's ready.
		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("") || forceRegister == true) {
			GCMRegistrar.register(context, SENDER_ID);
		} else {
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
			}
		}		
	}
	
	/**
	 * Ensures that a reference is not null.
	 * @param reference
	 * @param name
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name+" is null!!");
		}
	}	
}
