/*
 * Robolectric test of the download path from the player screen. Tapping the icon beside a media
 * row opens the download screen and shrinks the player, and the test waits until that screen
 * reports completion. It then checks the files written to storage byte for byte against those
 * under stubs/content/uploads, and checks the single video record saved. Finally it checks that
 * the open player has moved to the local copy and that back closes the download screen.
 */
package com.beltator.ramayanvideostories.sections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltator.ramayanvideostories.AppRunner;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppRunner {

	@Test
	public void theDownloadWritesTheServedFilesAndThePlayerThenPlaysItLocally() throws Exception {
		launch();
		FragmentSectionItemDetails screen = openPlayer("Rama breaks the bow", "Breaking the bow");
		// The row is found through its label; its second child is the icon that starts the
		// download here and later shows the bin.
		LinearLayout row = (LinearLayout) text(screen.getView(), MainActivity.FONT_CHAR_PLAY + " Play This Video").getParent();
		row.getChildAt(1).performClick();
		drive(100);
		// While the download screen is open, the player frame is expected at half the screen
		// width.
		assertEquals("the video player shrank", MainActivity.SCREEN_WIDTH / 2, activity.flDown.getLayoutParams().width);
		FragmentSectionDownloads download = (FragmentSectionDownloads) activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD);
		// Polls until the status text reads Downloaded, with a limit of 5000 in waitFor's units.
		waitFor(() -> download.tvStatus.getText().toString().equals("Downloaded"), 5000);
		assertNotNull(text(download.getView(), "Rama breaks the bow"));

		// Expected name: stream 11, item 1102, then the served URL with ':' and '/' turned into
		// '_'. The same base is used for both the video file and the subtitle file.
		String base = MainActivity.STORAGE_PATH + "11_1102_http___" + MainActivity.SERVER_IP.replace(":", "_") + "_v6_uploads_media_breaking_the_bow";
		File video = new File(base + "_video.mp4");
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/uploads/media/breaking_the_bow.mp4").toPath()), Files.readAllBytes(video.toPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/uploads/media/breaking_the_bow.srt").toPath()),
				Files.readAllBytes(new File(base + "_subtitles.srt").toPath()));
		// Only the type is queried, so exactly one video record may exist after the download.
		HashMap<String, String> query = new HashMap<String, String>();
		query.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		ArrayList<HashMap<String, String>> records = activity.dbC.retrieveRecords(query);
		assertEquals(1, records.size());
		// EXTRA_1 holds the percent, EXTRA_4 the attachment index (0 here) and EXTRA_5 the local
		// path of the video file.
		assertEquals("100", records.get(0).get(MainActivity.DB_COL_EXTRA_1));
		assertEquals("0", records.get(0).get(MainActivity.DB_COL_EXTRA_4));
		assertEquals(video.getPath(), records.get(0).get(MainActivity.DB_COL_EXTRA_5));

		// After more looper time the open player has switched its source to the local file, and
		// the row icon has become the bin.
		drive(1500);
		assertEquals(DataSource.toDataSource("file://" + video.getPath()).toString(),
				shadowOf(mediaPlayer(screen.player)).getDataSource().toString());
		row = (LinearLayout) text(screen.getView(), MainActivity.FONT_CHAR_PLAY + " Play This Video").getParent();
		assertEquals(R.drawable.bin, shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// Back closes the download screen, so its fragment tag no longer resolves.
		activity.onBackPressed();
		drive(100);
		assertEquals(null, activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_DOWNLOAD));
	}
}
