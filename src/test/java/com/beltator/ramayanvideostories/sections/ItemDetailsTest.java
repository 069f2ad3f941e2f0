/*
 * Robolectric tests of the media player screen. They cover streaming on open, the picture and its
 * zoom, fullscreen and the shrunk audio strip, and playing a finished download from storage while
 * dropping one that is too small. They also cover pausing at set points when an interstitial is
 * loaded, moving to the next item on completion, and deleting a download through the bin icon. The
 * helpers build the download record and file that several tests share, read the player's data
 * source and find the icon beside the audio row.
 */
package com.beltator.ramayanvideostories.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.beltator.ramayanvideostories.AppRunner;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.ZoomImageActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest extends AppRunner {
	/**
	 * Served URL of Birth of Rama's audio; the tests expect it as the source whenever no usable
	 * local copy exists.
	 */
	static final String AUDIO = "http://" + MainActivity.SERVER_IP + "/v6/uploads/media/birth_of_rama.mp3";

	String source(FragmentSectionItemDetails screen) throws Exception {
		// Reads the source through Robolectric's shadow of the MediaPlayer under the player.
		// Callers compare it with DataSource.toDataSource(...).toString() so both sides have the
		// same form.
		return shadowOf(mediaPlayer(screen.player)).getDataSource().toString();
	}

	/** A finished download of Birth of Rama's audio (attachment 1): its record and a file of that size. */
	File downloaded(int bytes) throws Exception {
		File file = new File(MainActivity.STORAGE_PATH + "11_1101_" + AUDIO.replace("/", "_").replace(":", "_") + "_video.mp4");
		Files.write(file.toPath(), new byte[bytes]);
		HashMap<String, String> record = videoRecord();
		// EXTRA_1 is the percent and EXTRA_5 the path, as the download test reads them.
		record.put(MainActivity.DB_COL_EXTRA_1, "100");
		record.put(MainActivity.DB_COL_EXTRA_5, file.getPath());
		activity.dbC.insertRecord(record);
		return file;
	}

	HashMap<String, String> videoRecord() {
		// Type, stream 11, item 1101 and attachment 1. The map is the base of the inserted record
		// and, unchanged, the query that counts it, so a count of 0 means the record is gone.
		HashMap<String, String> record = new HashMap<String, String>();
		record.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		record.put(MainActivity.DB_COL_EXTRA_2, "11");
		record.put(MainActivity.DB_COL_EXTRA_3, "1101");
		record.put(MainActivity.DB_COL_EXTRA_4, "1");
		return record;
	}

	ImageView audioIcon(FragmentSectionItemDetails screen) {
		// The second child of the row labelled with the music character is the icon that shows
		// either download or bin.
		LinearLayout row = (LinearLayout) text(screen.getView(), MainActivity.FONT_CHAR_MUSIC + " Play This Video").getParent();
		return (ImageView) row.getChildAt(1);
	}

	int icon(ImageView iv) {
		// Gives the resource id the shown drawable was created from, read via Robolectric, to tell
		// R.drawable.bin from R.drawable.download.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openingStreamsTheLastMediaShowsThePictureAndTheControlsWork() throws Exception {
		launch();
		FragmentSectionItemDetails screen = openPlayer("Birth of Rama", "Birth of Rama (video)");
		View view = screen.getView();
		assertNotNull(text(view, "Birth of Rama"));
		assertNotNull(text(view, MainActivity.FONT_CHAR_PLAY + " Play This Video"));
		assertNotNull(text(view, "Ayodhya Katha Trust"));
		// Although the video entry was opened, the audio URL is expected as the source, and
		// playback is already running.
		assertEquals(DataSource.toDataSource(AUDIO).toString(), source(screen));
		assertTrue(screen.player.isPlaying());

		// The picture view has id 4000; a width of 160 shows the served picture was decoded.
		ImageView picture = (ImageView) view.findViewById(4000);
		assertEquals("the picture was downloaded", 160, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		picture.performClick();
		Intent zoom = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen receives a path to a non-empty file on storage.
		assertTrue(new File(zoom.getStringExtra(ZoomImageActivity.IMAGE_INTENT_KEY)).length() > 0);

		// mBtnSubmit is the fullscreen button of the player given a callback last. Each click
		// toggles the requested orientation: landscape first, then back to portrait.
		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		EasyVideoPlayer.mBtnSubmit.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// Audio shrinks to the strip; a tap on it brings the player back.
		view.findViewById(R.id.but_down).performClick();
		// The strip is 50 dp high, and the scroll view with the details stays hidden until the
		// strip is tapped.
		assertEquals(activity.dpToPixels(50), activity.flDown.getLayoutParams().height);
		assertEquals(View.GONE, view.findViewById(R.id.sv).getVisibility());
		activity.flDown.performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.sv).getVisibility());

		// Closing stops playback and hides the player frame once the looper has run.
		activity.closePlayer();
		drive(100);
		assertFalse(screen.player.isPlaying());
		assertEquals(View.GONE, activity.flDown.getVisibility());
	}

	@Test
	public void aDownloadedFilePlaysLocallyAndOneUnderTenBytesIsDropped() throws Exception {
		launch();
		// The record and file must exist before the screen opens, so that it shows the bin and
		// plays from storage.
		File file = downloaded(4096);
		FragmentSectionItemDetails screen = openPlayer("Birth of Rama", "Birth of Rama (audio)");
		assertEquals(R.drawable.bin, icon(audioIcon(screen)));
		assertEquals(DataSource.toDataSource("file://" + file.getPath()).toString(), source(screen));

		// Cuts the file to 5 bytes, under the limit of 10 in the test's name, then taps the row to
		// play again. The screen falls back to streaming and removes both the file and the record.
		Files.write(file.toPath(), new byte[5]);
		text(screen.getView(), MainActivity.FONT_CHAR_MUSIC + " Play This Video").performClick();
		drive(300);
		assertEquals(DataSource.toDataSource(AUDIO).toString(), source(screen));
		assertFalse(file.exists());
		assertEquals(0, activity.dbC.retrieveRecords(videoRecord()).size());
	}

	@Test
	public void thePlayerPausesAtTheFirstDuePointWhenAnAdIsLoaded() throws Exception {
		launch();
		// The item record is found by type and server id 1101, then updated with a copy that adds
		// the pause points in EXTRA_7.
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
		item.put(MainActivity.DB_COL_SRV_ID, "1101");
		HashMap<String, String> pauses = new HashMap<String, String>(item);
		// Points are minutes:seconds and are given out of order; 0:10 is the first one due.
		pauses.put(MainActivity.DB_COL_EXTRA_7, "2:30,0:10,1:75");
		activity.dbC.updateRecord(activity.dbC.retrieveId(item), pauses);
		// The stub ad never loads by itself, and pausing happens only with a loaded ad, so the
		// test sets it.
		activity.mInterstitialAd.setLoaded(true);
		FragmentSectionItemDetails screen = openPlayer("Birth of Rama", "Birth of Rama (video)");
		assertTrue(screen.player.isPlaying());

		// After 8 s the 10 s point has not come yet; 3 s more pass it, and playback is paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(screen.player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(screen.player.isPlaying());
		// The point just used is gone, and the rest are in ascending milliseconds; 2:30 gives
		// 150000.
		assertEquals(Arrays.asList(60000L, 150000L), screen.interPause);
		assertTrue(activity.app.AD_INTER_CLICKED);

		// Back from the ad: the screen resumes playing instead of rebuilding.
		controller.pause().resume();
		assertTrue(screen.player.isPlaying());
		assertFalse(activity.FROM_INTER);
	}

	@Test
	public void completionOpensTheNextItemWrappingToTheFirst() throws Exception {
		launch();
		FragmentSectionItemDetails screen = openPlayer("Rama breaks the bow", "Breaking the bow");
		assertTrue(screen.player.isPlaying());
		// 61 s of looper time lets the 1102 media finish. The next item, 1101 in stream 11, then
		// replaces the screen in ll_down and is already playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		drive(1500);
		FragmentSectionItemDetails next = (FragmentSectionItemDetails) activity.fragMgr.findFragmentById(R.id.ll_down);
		assertEquals(1101, next.idItem);
		assertEquals(11, next.idStream);
		assertTrue(next.player.isPlaying());

		// Per the test's name, 1102 is the last item of the stream, so the first completion
		// wrapped to 1101 and this one moves on to 1102.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		drive(1500);
		assertEquals(1102, ((FragmentSectionItemDetails) activity.fragMgr.findFragmentById(R.id.ll_down)).idItem);
	}

	@Test
	public void theBinAsksAndYesDeletesFileAndRecordWhileNoKeepsThem() throws Exception {
		launch();
		File file = downloaded(4096);
		FragmentSectionItemDetails screen = openPlayer("Birth of Rama", "Birth of Rama (video)");

		// The bin asks first with MSG_CONFIRM; the negative button leaves both the file and the
		// record in place.
		audioIcon(screen).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(MainActivity.MSG_CONFIRM, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drive(100);
		assertTrue(file.exists());
		assertEquals(1, activity.dbC.retrieveRecords(videoRecord()).size());

		// The positive button deletes both, and the icon goes back to the download drawable.
		audioIcon(screen).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drive(100);
		assertFalse(file.exists());
		assertEquals(0, activity.dbC.retrieveRecords(videoRecord()).size());
		assertEquals(R.drawable.download, icon(audioIcon(screen)));
	}
}
