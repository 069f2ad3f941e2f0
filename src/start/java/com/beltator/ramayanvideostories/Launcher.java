/*
 * Builds the launcher activity under Robolectric and drives it in steps that pair a real sleep
 * with an equal advance of the main looper clock, so network threads and delayed UI posts both
 * progress. The screen dump walks depth first from the content view, two spaces deeper per level,
 * and a view that is not VISIBLE hides its whole subtree.
 */
package com.beltator.ramayanvideostories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the host would: the content stand-in (unless -Dstart.server=false), the launcher
 * activity resolved from the package manager, the main looper driven for start.seconds, and what the
 * screen shows printed after 1 s and at the end. The host's part only: media sources are known to it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Total run time in seconds, default 30; a non-numeric value makes parseInt throw before
		// anything starts.
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "30"));
		// Only the exact string false skips the server; any other value, or none, starts it on the
		// stub folder.
		ContentServer server = "false".equals(System.getProperty("start.server")) ? null
				: new ContentServer(new File("stubs/content")).start(MainActivity.SERVER_IP);
		// Every media source reports a 60000 ms duration and becomes prepared after 500 ms, so
		// players can prepare without real media files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
		try {
			Context context = RuntimeEnvironment.getApplication();
			// Limiting the query to the app's own package makes resolveActivity return this app's
			// launcher entry, whose class is then set on the same intent.
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
			intent.setClassName(context, launcher.activityInfo.name);
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup();
			drive(1000);
			print("after 1 s", controller.get());
			// The first second is already spent, so 30 seconds drives 29000 ms more; Math.max
			// keeps a setting of 0 from giving a negative span.
			drive(Math.max(0, seconds * 1000 - 1000));
			print("after " + seconds + " s", controller.get());
			controller.pause().stop().destroy();
		} finally {
			if (server != null) server.stop();
		}
	}

	/** Lets real threads and the looper's delayed posts run for ms. */
	static void drive(long ms) throws InterruptedException {
		// Steps are 50 ms, so a span that is not a multiple rounds up: 120 ms runs three steps,
		// 150 ms in all.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void print(String when, Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + ", " + when + " ===");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				// getResourceEntryName throws for an id that is not a resource id, such as a
				// generated one, and the number is printed instead.
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof ImageView) line.append(drawable(view, ((ImageView) view).getDrawable(), " src="));
		line.append(drawable(view, view.getBackground(), " background="));
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}

	static String drawable(View view, Drawable d, String label) {
		if (d == null) return "";
		String text = label + d.getClass().getSimpleName();
		// A positive value is the resource the drawable was inflated from, printed by name in
		// parentheses.
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0) text += "(" + view.getResources().getResourceEntryName(res) + ")";
		if (d instanceof AnimationDrawable) text += " running=" + ((AnimationDrawable) d).isRunning();
		return text;
	}
}
