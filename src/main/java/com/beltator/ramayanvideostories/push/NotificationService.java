/*
 * A started service that schedules syncRunnable on the main looper one interval after the first
 * start, then reschedules it after every tick. On a tick with syncing enabled, a fresh thread
 * calls ThreadStreams.run directly and then sends its newTitles to notifyHandler. notifyHandler
 * posts one auto-cancelling notification per title on the main thread. onDestroy removes the
 * pending tick.
 */
package com.beltator.ramayanvideostories.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.MainApplication;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.loading.ThreadStreams;

import java.util.ArrayList;

/**
 * Background sync: every NOTIFICATION_SYNC_INTERVAL, while app.ENABLE_SYNC is on, syncs through
 * ThreadStreams and posts a notification for each item the sync brought in. A tap opens MainActivity.
 */
public class NotificationService extends Service {
	public static final String CHANNEL_ID = "new_items";

	MainApplication app;
	/**
	 * Incremented before each notify, so ids start at 1 and every notification gets its own id
	 * instead of replacing the last one.
	 */
	int notificationId = 0;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean started = false;

	Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			if (app.ENABLE_SYNC) {
				final ThreadStreams threadStreams = new ThreadStreams(MainActivity.myCountryId, MainActivity.myStateId, MainActivity.myCityId, app.dbC);
				new Thread() {
					@Override
					public void run() {
						// Calling run() directly keeps the work on this worker thread and ensures
						// newTitles is complete before it is sent.
						threadStreams.run();
						Message msg = new Message();
						msg.obj = threadStreams.newTitles;
						notifyHandler.sendMessage(msg);
					}
				}.start();
			}
			// Rescheduled even when sync is off, so turning ENABLE_SYNC back on takes effect at
			// the next tick.
			handler.postDelayed(this, MainActivity.NOTIFICATION_SYNC_INTERVAL);
		}
	};

	Handler notifyHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			ArrayList<String> titles = (ArrayList<String>) msg.obj;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				// Notification channels exist from API 26 on, and builders there need a channel
				// id; older versions use the plain builder below.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			PendingIntent open = PendingIntent.getActivity(NotificationService.this, 0,
					new Intent(NotificationService.this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
			for (String title : titles) {
				Notification.Builder builder = Build.VERSION.SDK_INT >= 26
						? new Notification.Builder(NotificationService.this, CHANNEL_ID) : new Notification.Builder(NotificationService.this);
				manager.notify(++notificationId, builder.setContentTitle(title).setContentText(getString(R.string.app_name))
						.setSmallIcon(R.drawable.ic_launcher).setContentIntent(open).setAutoCancel(true).build());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		app = (MainApplication) getApplication();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The started flag stops repeated start commands from stacking several sync loops.
		// START_STICKY asks the system to recreate the service after it is killed.
		if (!started) {
			started = true;
			handler.postDelayed(syncRunnable, MainActivity.NOTIFICATION_SYNC_INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(syncRunnable);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
