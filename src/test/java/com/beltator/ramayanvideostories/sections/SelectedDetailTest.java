/*
 * Robolectric tests of the selected-item screen. They check that it is built from the server's
 * answer, including a picture that falls back to the launcher icon when its file is missing. They
 * check that its rows open zoom, share, maps, contacts, the download screen and the player. They
 * also check that a failed request is retried after TH_RETRY_DELAY only while the screen stays
 * open, counting requests from the app's logged queries.
 */
package com.beltator.ramayanvideostories.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltator.ramayanvideostories.AppRunner;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.ZoomImageActivity;
import com.beltator.ramayanvideostories.utilities.MLog;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelectedDetailTest extends AppRunner {

	int buttons(View screen) {
		int count = 0;
		// Counts Button views among the TextViews of ll_container; the tests expect one per
		// playable attachment row.
		for (android.widget.TextView tv : texts(screen.findViewById(R.id.ll_container))) if (tv instanceof Button) count++;
		return count;
	}

	@Test
	public void theScreenIsBuiltFromTheServersAnswerForTheItem() throws Exception {
		JSONObject data = data();
		// The served JSON is edited before launch so that the picture of the second item of the
		// first stream names a file that doesn't exist; the bow check below relies on this.
		data.getJSONArray("projects").getJSONObject(0).getJSONArray("streams").getJSONObject(0).getJSONArray("productitems")
				.getJSONObject(1).getJSONArray("pictures").getJSONObject(0).put("pathProcessed", "missing.png");
		writeData(data);
		launch();
		View screen = openSelected("Birth of Rama");
		assertNotNull(text(screen, "Birth of Rama"));
		assertNotNull(text(screen, "King Dasharatha's sons are born in Ayodhya"));
		assertNotNull(text(screen, MainActivity.FONT_CHAR_PLAY + " Birth of Rama (video)"));
		assertNotNull(text(screen, MainActivity.FONT_CHAR_MUSIC + " Birth of Rama (audio)"));
		assertEquals(2, buttons(screen));
		// Formatted with SimpleDateFormat's default zone and locale, so the expected text follows
		// the machine running the test.
		String published = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new Date(1735711200000L));
		assertNotNull(text(screen, published + " - Ayodhya celebrates.\nFour princes"));
		assertNotNull(text(screen, "Ayodhya"));
		assertNotNull(text(screen, "Ayodhya Katha Trust"));
		ImageView picture = (ImageView) screen.findViewById(4000);
		// The picture is polled for until a bitmap 160 wide is shown.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 160, 3000);

		activity.onBackPressed();
		drive(100);
		View bow = openSelected("Rama breaks the bow");
		// The bow item has a video and a subtitle attachment, and only the video is given a
		// button.
		assertEquals("the subtitle attachment gets no row", 1, buttons(bow));
		ImageView missing = (ImageView) bow.findViewById(4000);
		// With its picture file missing, the view ends up showing the launcher icon.
		waitFor(() -> shadowOf(missing.getDrawable()).getCreatedFromResId() == R.drawable.ic_launcher, 3000);
	}

	@Test
	public void rowsOpenShareMapsContactsZoomThePlayerAndTheDownloadScreen() throws Exception {
		launch();
		// The picture is copied to storage first, so the zoom intent carries the local path.
		Files.copy(new File("stubs/content/uploads/ram_sita.png").toPath(), new File(MainActivity.STORAGE_PATH, "ram_sita.png").toPath());
		// A finished record (percent 100) for stream 11, item 1101 and attachment 0, so the
		// download screen opens as already done.
		HashMap<String, String> record = new HashMap<String, String>();
		record.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		record.put(MainActivity.DB_COL_EXTRA_2, "11");
		record.put(MainActivity.DB_COL_EXTRA_3, "1101");
		record.put(MainActivity.DB_COL_EXTRA_4, "0");
		record.put(MainActivity.DB_COL_URL, "http://cms.example/uploads/media/birth_of_rama.mp4");
		record.put(MainActivity.DB_COL_EXTRA_1, "100");
		activity.dbC.insertRecord(record);
		View screen = openSelected("Birth of Rama");
		ShadowActivity shadow = shadowOf(activity);

		screen.findViewById(4000).performClick();
		Intent zoom = shadow.getNextStartedActivity();
		assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals(MainActivity.STORAGE_PATH + "/ram_sita.png", zoom.getStringExtra(ZoomImageActivity.IMAGE_INTENT_KEY));
		// Starting ZoomImageActivity with the captured intent checks that it decodes that file,
		// 160 wide.
		ImageView zoomed = (ImageView) Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get().findViewById(R.id.iv_zoom);
		assertEquals("the zoom screen shows the file", 160, ((BitmapDrawable) zoomed.getDrawable()).getBitmap().getWidth());

		text(screen, String.valueOf(MainActivity.FONT_CHAR_SHARE)).performClick();
		// The started intent is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Birth of Rama\n\nKing Dasharatha's sons"));

		((View) text(screen, "Ayodhya").getParent()).performClick();
		Intent maps = shadow.getNextStartedActivity();
		// Tapping the place row opens maps at MAPS_PREFIX followed by latitude,longitude.
		assertEquals(MainActivity.MAPS_PREFIX + "26.7922,82.1998", maps.getDataString());

		((View) text(screen, "Ayodhya Katha Trust").getParent()).performClick();
		Intent contact = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("katha@ayodhya.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// Leaving for the contacts app sets ISGOINGOUTOFAPP.
		assertTrue(activity.app.ISGOINGOUTOFAPP);

		LinearLayout videoRow = (LinearLayout) text(screen, "Birth of Rama (video)").getParent();
		// Child 1 of the row is the download icon. Because of the record above, the download
		// screen shows the item done and starts no download thread.
		videoRow.getChildAt(1).performClick();
		drive(100);
		FragmentSectionDownloads download = (FragmentSectionDownloads) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
		assertEquals("the record's percent", "100", download.percentDownload);
		assertEquals("done, not downloaded again", "Downloaded", download.tvStatus.getText().toString());
		assertEquals(null, download.thDownload);
		assertEquals(11, download.idStream);
		assertEquals(1101, download.idItem);

		activity.onBackPressed();
		drive(100);
		// Child 0 opens the player for the same stream and item, and the video row passes
		// attachment index "0".
		videoRow.getChildAt(0).performClick();
		drive(100);
		FragmentSectionItemDetails player = (FragmentSectionItemDetails) activity.fragMgr.findFragmentById(R.id.ll_down);
		assertEquals(11, player.idStream);
		assertEquals(1101, player.idItem);
		assertEquals("0", player.Productitems_idProductitems);
	}

	/** How many times the selected-item screen has sent its query. */
	static int queries() {
		int count = 0;
		// Counts log lines under MLog.TAG that begin with "Query = ", read through Robolectric's
		// ShadowLog; the tests take each as one request sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MLog.TAG)) if (item.msg.startsWith("Query = ")) count++;
		return count;
	}

	@Test
	public void aFailedRequestIsRetriedAfterAPauseUntilTheServerAnswersWhileTheScreenIsShown() throws Exception {
		launch();
		// With the server down the first request fails, and only one query is logged within 1000
		// because the retry waits TH_RETRY_DELAY.
		server.stop();
		text(activity.findViewById(R.id.ll_body), "Lanka burns").performClick();
		drive(1000);
		assertEquals("one request, then a pause", 1, queries());
		// A new server on the same content folder and address lets the pending retry succeed.
		server = new ContentServer(content).start(MainActivity.SERVER_IP);
		View screen = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS).getView();
		// More than 2 children in the container means the answer was built; the limit leaves room
		// for the retry delay.
		waitFor(() -> ((LinearLayout) screen.findViewById(R.id.ll_container)).getChildCount() > 2, MainActivity.TH_RETRY_DELAY + 3000);
		assertNotNull(text(screen, "Hanuman's tail sets the city alight"));

		// The server is taken down again, and a screen for another item is opened and left. After
		// a full retry delay the query count must be unchanged.
		server.stop();
		activity.onBackPressed();
		drive(100);
		text(activity.findViewById(R.id.ll_body), "Hanuman leaps to Lanka").performClick();
		drive(500);
		activity.onBackPressed();
		int asked = queries();
		drive(MainActivity.TH_RETRY_DELAY + 1000);
		assertEquals("no retry once the screen is left", asked, queries());
	}
}
