/*
 * Tests NotificationService after the local database is synced and two items are added to the
 * server data: with sync on, one sync interval gives one notification per new item, each opening
 * MainActivity; with sync off it gives none.
 */
package com.beltator.ramayanvideostories.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltator.ramayanvideostories.AppRunner;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.MainApplication;
import com.beltator.ramayanvideostories.loading.ThreadStreams;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends AppRunner {

	/** Syncs the local database, adds two items to the server's data, and lets one interval pass. */
	List<Notification> notificationsAfterOneInterval(boolean enableSync) throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// Syncing first makes the existing items known, so only the two added below count as new.
		new ThreadStreams(MainActivity.myCountryId, MainActivity.myStateId, MainActivity.myCityId, app.dbC).run();
		JSONObject data = data();
		JSONArray items = data.getJSONArray("projects").getJSONObject(0).getJSONArray("streams").getJSONObject(1).getJSONArray("productitems");
		for (String[] item : new String[][] {{"2202", "Vali is slain"}, {"2203", "Search for Sita"}}) {
			// Each added item copies the stream's first item with a new id and title.
			JSONObject added = new JSONObject(items.getJSONObject(0).toString());
			added.getJSONObject("items").put("idProductitems", item[0]).put("title", item[1]);
			items.put(added);
		}
		writeData(data);

		// Set before the service starts, so the service sees it.
		app.ENABLE_SYNC = enableSync;
		Robolectric.buildService(NotificationService.class, new Intent()).create().startCommand(0, 1);
		// Advancing the clock by one interval lets the service's delayed sync run; drive then
		// gives its network thread real time to finish and post back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.NOTIFICATION_SYNC_INTERVAL));
		drive(1500);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void aNewItemGivesOneNotificationWithItsTitle() throws Exception {
		List<Notification> notifications = notificationsAfterOneInterval(true);
		// One notification for each added item, not one for the batch.
		assertEquals(2, notifications.size());
		Set<String> titles = new HashSet<String>();
		for (Notification notification : notifications) {
			titles.add(shadowOf(notification).getContentTitle().toString());
			assertEquals(MainActivity.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("Vali is slain", "Search for Sita")), titles);
	}

	@Test
	public void noSyncWhileSyncIsOff() throws Exception {
		assertEquals(0, notificationsAfterOneInterval(false).size());
	}
}
