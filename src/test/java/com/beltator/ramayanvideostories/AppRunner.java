package com.beltator.ramayanvideostories;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.beltator.ramayanvideostories.sections.FragmentSectionItemDetails;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helper: the content stand-in on a copy of its data, the app started as the host starts it. */
public abstract class AppRunner {
	protected ContentServer server;
	protected File content;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		content = Files.createTempDirectory("content").toFile();
		Files.copy(new File("stubs/content/data.json").toPath(), new File(content, "data.json").toPath());
		Files.createSymbolicLink(new File(content, "uploads").toPath(), new File("stubs/content/uploads").getAbsoluteFile().toPath());
		server = new ContentServer(content).start(MainActivity.SERVER_IP);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 200));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	protected JSONObject data() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(content, "data.json").toPath()), "UTF-8"));
	}

	protected void writeData(JSONObject data) throws Exception {
		Files.write(new File(content, "data.json").toPath(), data.toString().getBytes("UTF-8"));
	}

	/** Starts MainActivity and drives it until loading has ended. */
	protected MainActivity launch() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_CATEGORIES) != null, 10000);
		return activity;
	}

	/** Taps a catalogue item and waits until its selected-item screen shows its title. */
	protected View openSelected(String title) throws Exception {
		text(activity.findViewById(R.id.ll_body), title).performClick();
		drive(100);
		View screen = activity.fragMgr.findFragmentByTag(MainActivity.SCREEN_SECTION_ITEM_DETAILS).getView();
		LinearLayout container = (LinearLayout) screen.findViewById(R.id.ll_container);
		waitFor(() -> container.getChildCount() > 2, 5000);
		drive(300);
		return screen;
	}

	/** Opens the player from the selected item's media row, and lets its last media button be pressed. */
	protected FragmentSectionItemDetails openPlayer(String title, String caption) throws Exception {
		text(openSelected(title), caption).performClick();
		drive(1500);
		return (FragmentSectionItemDetails) activity.fragMgr.findFragmentById(R.id.ll_down);
	}

	/** Lets real threads and the looper's delayed posts run for ms. */
	public static void drive(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) drive(50);
		assertTrue("condition not met in " + ms + " ms", condition.getAsBoolean());
	}

	public static List<TextView> texts(View view) {
		List<TextView> found = new ArrayList<TextView>();
		if (view instanceof TextView) found.add((TextView) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return found;
	}

	/** The first text equal to the given one, else the first that contains it. */
	public static TextView text(View root, String contains) {
		for (TextView tv : texts(root)) if (tv.getText().toString().equals(contains)) return tv;
		for (TextView tv : texts(root)) if (tv.getText().toString().contains(contains)) return tv;
		throw new AssertionError("no text containing " + contains);
	}

	/** The MediaPlayer inside the player stand-in. */
	public static MediaPlayer mediaPlayer(EasyVideoPlayer player) throws Exception {
		Field field = EasyVideoPlayer.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}
}
