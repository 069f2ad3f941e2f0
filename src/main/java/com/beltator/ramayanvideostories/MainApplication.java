package com.beltator.ramayanvideostories;

import android.app.Application;

import com.beltator.ramayanvideostories.utilities.DBController;

/**
 * Application object shared by the activity, its fragments and the notification service: the app-wide
 * flags and the one local database.
 */
public class MainApplication extends Application {
	/** Back is ignored while false (during loading). */
	public Boolean ENABLE_BACK = false;
	/** NotificationService syncs only while true; the item screens switch it off while they show. */
	public Boolean ENABLE_SYNC = true;
	/** Set before another app's screen (maps, contacts, share, zoom, a promotion) is opened. */
	public Boolean ISGOINGOUTOFAPP = false;
	public Boolean PREVENT_CLOSE_AND_SYNC = false;
	/** Set when an interstitial is shown; MainActivity turns it into FROM_INTER when it resumes. */
	public Boolean AD_INTER_CLICKED = false;

	public DBController dbC;

	@Override
	public void onCreate() {
		super.onCreate();
		dbC = new DBController(this);
	}
}
