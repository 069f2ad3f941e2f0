/*
 * Tests start-up against the content server: the splash and the catalogue, promotions built from
 * data.json edited before launch, and ThreadStreams syncing into the local database. Each test
 * works on AppRunner's per-test copy of the data, so edits stay inside that test.
 */
package com.beltator.ramayanvideostories.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltator.ramayanvideostories.AppRunner;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.push.NotificationService;
import com.beltator.ramayanvideostories.utilities.DBController;
import com.beltator.ramayanvideostories.utilities.ZonConApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends AppRunner {

	@Test
	public void splashStaysItsMinimumThenTheCatalogueListsTheSyncedItemsOnce() throws Exception {
		// Taken before the activity is built, so the elapsed check below covers the splash from
		// its start.
		long start = System.currentTimeMillis();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The header stays hidden while the splash shows, and the activity starts
		// NotificationService.
		assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
		assertEquals(NotificationService.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		// Back is ignored while loading runs.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		waitFor(() -> activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_CATEGORIES) != null, 10000);
		assertTrue(System.currentTimeMillis() - start >= MainActivity.TH_SPLASH_MIN_DURATION);
		Fragment catalogue = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_CATEGORIES);
		View body = activity.findViewById(R.id.ll_body);
		// Each name must appear as some text anywhere under ll_body.
		for (String name : new String[]{"Bal Kand", "Birth of Rama", "Rama breaks the bow", "Sundar Kand", "Hanuman leaps to Lanka", "Lanka burns", "Hanuman Chalisa"}) {
			assertNotNull(text(body, name));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());

		drive(1000);
		// After another second the catalogue is still the same fragment instance, so loading did
		// not rebuild it.
		assertSame("loadShop ran again", catalogue, activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_CATEGORIES));
		// Once the catalogue is shown, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** The promotions entry that the data gives, with the periods, values and link the test wants. */
	static JSONObject promo(JSONObject stream, String title, String periods, String values, String url) throws Exception {
		// The toString round trip gives an independent copy, so the stream's first entry stays
		// unchanged and each promotion can be edited alone.
		JSONObject entry = new JSONObject(stream.getJSONArray("productitems").getJSONObject(0).toString());
		entry.getJSONObject("items").put("title", title).put("extra1", periods).put("extra2", values);
		entry.getJSONArray("urls").getJSONObject(0).put("value", url);
		return entry;
	}

	@Test
	public void promotionsAreWeightedFilteredAndOpenTheirLink() throws Exception {
		Calendar now = Calendar.getInstance();
		// Months are 1-based here; other is the next month, wrapping December to January: 12 % 12
		// + 1 = 1.
		int month = now.get(Calendar.MONTH) + 1, other = month % 12 + 1;
		JSONObject data = data();
		JSONArray streams = data.getJSONArray("projects").getJSONObject(1).getJSONArray("streams");
		JSONObject ours = streams.getJSONObject(0);
		// Today's period holds the current month, Later's does not, Mismatched gives one period
		// but two values, and Ourselves links to this app's own package.
		JSONArray entries = new JSONArray()
				.put(promo(ours, "Today", "1/" + month + "-31/" + month, "now", "market://details?id=com.beltator.today"))
				.put(promo(ours, "Undated", "Diwali", "festival", "market://details?id=com.beltator.undated"))
				.put(promo(ours, "Later", "1/" + other + "-28/" + other, "later", "market://details?id=com.beltator.later"))
				.put(promo(ours, "Mismatched", "1/" + month + "-31/" + month, "a;b", "market://details?id=com.beltator.mismatched"))
				.put(promo(ours, "Ourselves", "", "", "market://details?id=com.beltator.ramayanvideostories"));
		ours.put("productitems", entries);
		writeData(data);

		launch();
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (ZonConApp zc : activity.zcList) counts.merge(zc.name, 1, Integer::sum);
		// The entry inside its period is counted three times and comes first in zcList.
		assertEquals(Integer.valueOf(3), counts.get("Today"));
		assertEquals("now", activity.zcList.get(0).extra2);
		assertEquals(Integer.valueOf(1), counts.get("Later"));
		assertEquals(Integer.valueOf(1), counts.get("Mismatched"));
		// An entry outside its period or with mismatched values is still counted once.
		assertEquals("a period not in dd/mm-dd/mm form is passed over", Integer.valueOf(1), counts.get("Undated"));
		assertNull(counts.get("Ourselves"));
		assertNull("a stream not named in CUSTOMER_NAME", counts.get("Other App"));
		assertNull("a stream of another country", counts.get("Beltator Abroad"));
		// 3 Today + 1 Later + 1 Mismatched + 1 Undated = 6.
		assertEquals(6, activity.zcList.size());

		// The catalogue shows one of them first; a tap opens its link.
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_CATEGORIES).getView()).getChildAt(0);
		String shownName = ((TextView) list.getChildAt(0)).getText().toString();
		ZonConApp shown = null;
		// Entries of the same name carry the same link, so whichever match is kept gives the
		// expected URL.
		for (ZonConApp zc : activity.zcList) if (zc.name.equals(shownName)) shown = zc;
		text(activity.findViewById(R.id.ll_body), shown.name).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(shown.urlDownload, open.getDataString());
	}

	HashMap<String, String> query(String type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		return map;
	}

	@Test
	public void syncUpdatesInPlaceKeepsDownloadsAndSurvivesAFailedRequest() throws Exception {
		launch();
		DBController db = activity.dbC;
		// A video row that the server data does not contain, used to check that sync leaves it
		// alone.
		HashMap<String, String> download = query(MainActivity.DB_RECORD_TYPE_VIDEO);
		download.put(MainActivity.DB_COL_EXTRA_1, "100");
		db.insertRecord(download);
		// An empty map builds no where clause, so this counts every row.
		int rows = db.retrieveRecords(new HashMap<String, String>()).size();
		assertEquals(4, db.retrieveRecords(query(MainActivity.DB_RECORD_TYPE_ITEM)).size());
		assertEquals(6, db.retrieveRecords(query(MainActivity.DB_RECORD_TYPE_ATTACHMENT)).size());

		JSONObject data = data();
		data.getJSONArray("projects").getJSONObject(0).getJSONArray("streams").getJSONObject(0).getJSONArray("productitems")
				.getJSONObject(0).getJSONObject("items").put("title", "Birth of Rama, retold");
		writeData(data);
		// run is called on the test thread, so the sync has finished when it returns.
		ThreadStreams sync = new ThreadStreams(MainActivity.myCountryId, MainActivity.myStateId, MainActivity.myCityId, db);
		sync.run();
		// A changed title is not reported as a new item.
		assertTrue(sync.newTitles.isEmpty());
		// The row count is unchanged, so the item was updated in place rather than inserted again.
		assertEquals(rows, db.retrieveRecords(new HashMap<String, String>()).size());
		ArrayList<HashMap<String, String>> items = db.retrieveRecords(query(MainActivity.DB_RECORD_TYPE_ITEM));
		// Rows come back in row-id order, so the first item keeps its place with the new title.
		assertEquals("Birth of Rama, retold", items.get(0).get(MainActivity.DB_COL_TITLE));
		assertEquals(1, db.retrieveRecords(download).size());

		// Set to null so the @After method does not stop it again; the failed request must leave
		// every row in place.
		server.stop();
		server = null;
		new ThreadStreams(MainActivity.myCountryId, MainActivity.myStateId, MainActivity.myCityId, db).run();
		assertEquals(rows, db.retrieveRecords(new HashMap<String, String>()).size());
	}
}
