/*
 * Starts a PhoneGap web app from a bundled HTML page, shows an Intro screen once per activity
 * instance, and sets up GCM push registration. onCreate fills the static device fields, then
 * either asks GCM for an ID or, when GCM already has one but the server is not marked as
 * registered, sends it to the server on a background task. init and loadUrl run after that.
 * onStart launches Intro only while the intro flag is still true.
 */
package com.garmelin.alnashamauae;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.garmelin.plugins.Intro;
import com.google.android.gcm.GCMRegistrar;
import com.phonegap.DroidGap;

public class AlNashamaMain extends DroidGap {
	/**
	 * Set in onCreate before the background task starts, so the task reads filled values.
	 */
	public static String model;
	public static String version;
	public static String udid;
    public static String name;

	boolean intro=true;
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public void onStart(){
		super.onStart();

		// onStart runs again each time the activity returns to view, such as after Intro closes,
		// so clearing the flag stops Intro from opening again.
		if (intro) {
			Intent i = new Intent(this, Intro.class);

			startActivity(i);
			intro = false;
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		name = "Sample Shop";
		model = Build.MODEL;
		version = Build.VERSION.RELEASE;
		udid = Settings.Secure .getString(getBaseContext().getContentResolver(),  Settings.Secure.ANDROID_ID);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// Inside the anonymous AsyncTask, this would be the task, so the activity is kept here as
		// the Context.
		final Context main = this;
		// An empty ID means GCM has not registered this device yet.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// user already registered automatically
				
			} else {

				// Try to register again, but not on the UI thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ServerUtilities.register(main, name, model, version, udid, regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Drops the reference once the server call has finished.
						mRegisterTask = null;
					}

				};
				// execute AsyncTask
				mRegisterTask.execute(null, null, null);
			}
		}

		super.init();

		super.loadUrl("file:///android_asset/www/index.html");
	}
	
}
