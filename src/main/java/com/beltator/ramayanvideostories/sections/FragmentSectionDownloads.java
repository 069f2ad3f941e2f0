/*
 * The caller fills the public fields before attaching the fragment. formatUI shows 100 at once
 * when percentDownload is "100", and otherwise starts run on thDownload. run creates or updates
 * the VIDEO record, downloads the media and then any subtitles, and writes 100 only when both
 * succeed. Progress reaches the UI only through progressHandler, whose message "what" is the
 * percent, or -1 on failure.
 */
package com.beltator.ramayanvideostories.sections;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltator.ramayanvideostories.FragmentMeta;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.interfaces.ZCFragmentLifecycle;
import com.beltator.ramayanvideostories.interfaces.ZCRunnable;
import com.beltator.ramayanvideostories.utilities.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Download screen: fetches an item's media (and its subtitles, when given) for offline play under the
 * file names the player looks for, shows the title and the progress, and keeps the item's VIDEO record
 * (percent, ids, attachment index, file path, URL) up to date.
 */
public class FragmentSectionDownloads extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable {
	/**
	 * Used as is in both the file name and the record key.
	 */
	public int idStream;
	public int idItem;
	/** "V" for video, "A" for audio. */
	public String opt = "V";
	public String title, desc1, attachmentUrl, subTItleURL, videoCaption, videoUrl, percentDownload, encryptedPath, pictureUrl;
	public String Productitems_idProductitems;

	ProgressBar progress;
	TextView tvStatus;
	Thread thDownload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = new LinearLayout(activity.context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setClickable(true);
		ll.setPadding(MainActivity.SPACING * 2, MainActivity.SPACING * 2, MainActivity.SPACING * 2, MainActivity.SPACING * 2);
		ll.setBackgroundColor(getResources().getColor(R.color.white));
		v = ll;
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		return v;
	}

	public void storeClassVariables() {}

	public void initUIHandles() {
		// Relies on onCreateView having set v to the layout just before.
		LinearLayout ll = (LinearLayout) v;
		TextView tvTitle = new TextView(activity.context);
		tvTitle.setTextColor(getResources().getColor(R.color.light_black));
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
		tvTitle.setText(title);
		ll.addView(tvTitle);
		TextView tvCaption = new TextView(activity.context);
		tvCaption.setTextColor(getResources().getColor(R.color.gray));
		tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
		tvCaption.setText(videoCaption);
		ll.addView(tvCaption);
		progress = new ProgressBar(activity.context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		ll.addView(progress);
		tvStatus = new TextView(activity.context);
		tvStatus.setTextColor(getResources().getColor(R.color.black));
		tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_LARGE);
		ll.addView(tvStatus);
	}

	public void initUIListeners() {}

	public void formatUI() {
		// An already finished download starts no thread and leaves the record untouched.
		if ("100".equals(percentDownload)) {
			showProgress(100);
			return;
		}
		showProgress(0);
		thDownload = new Thread(this);
		thDownload.start();
	}

	void showProgress(int percent) {
		// -1 shows an empty bar with the failure text; 42 shows "Downloading 42 %".
		progress.setProgress(Math.max(percent, 0));
		tvStatus.setText(percent < 0 ? "Download failed" : percent == 100 ? "Downloaded" : "Downloading " + percent + " %");
	}

	/** The URL the app can reach: a scheme when missing, and the server in place of "cms.example". */
	static String reachable(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
		return url.replace("cms.example", MainActivity.SERVER_IP + "/v6");
	}

	@Override
	public void run() {
		String link = reachable(videoUrl);
		String base = MainActivity.STORAGE_PATH + idStream + "_" + idItem + "_" + link.replace("/", "_").replace(":", "_").replace(".mp4", "");
		String videoPath = base + "_video.mp4";

		HashMap<String, String> key = new HashMap<String, String>();
		key.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
		key.put(MainActivity.DB_COL_EXTRA_2, String.valueOf(idStream));
		key.put(MainActivity.DB_COL_EXTRA_3, String.valueOf(idItem));
		key.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
		HashMap<String, String> values = new HashMap<String, String>(key);
		values.put(MainActivity.DB_COL_EXTRA_5, videoPath);
		values.put(MainActivity.DB_COL_URL, videoUrl);
		values.put(MainActivity.DB_COL_TITLE, videoCaption);
		// Each attempt resets the record to 0 percent, so a failed run leaves the last percent
		// written there, never 100.
		values.put(MainActivity.DB_COL_EXTRA_1, "0");
		String id = dbC.retrieveId(key);
		// The key is the type plus extra2 to extra4, so downloading the same item again reuses its
		// record.
		if (id == null) id = dbC.insertRecord(values);
		else dbC.updateRecord(id, values);

		boolean ok = download(link, videoPath, id, values);
		if (ok && subTItleURL != null && subTItleURL.length() > 0) {
			// Subtitles get no record id, so their progress is not reported. If they fail, the
			// record stays below 100 even though the video file is complete.
			ok = download(reachable(subTItleURL), base + "_subtitles.srt", null, null);
		}
		if (ok) {
			values.put(MainActivity.DB_COL_EXTRA_1, "100");
			dbC.updateRecord(id, values);
		}
		// The final message is 100, or -1 if either download failed.
		progressHandler.sendEmptyMessage(ok ? 100 : -1);
	}

	/** Writes url to path; with a record id, its percent is kept up to date on the way. */
	boolean download(String url, String path, String id, HashMap<String, String> values) {
		MLog.log("Downloading " + url + " to " + path);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 returns false before a file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			long length = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(new File(path));
			byte[] buffer = new byte[8192];
			long done = 0;
			int n, percent = 0;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				// Scaling to 99 keeps the bar below 100 until run marks completion: 5,000 of
				// 10,000 bytes gives 49. An unknown length (-1) keeps it at 0.
				int now = length > 0 ? (int) (done * 99 / length) : 0;
				// Writes only when the whole percent rises, so a file causes at most 99 database
				// updates and messages.
				if (id != null && now > percent) {
					percent = now;
					values.put(MainActivity.DB_COL_EXTRA_1, String.valueOf(percent));
					dbC.updateRecord(id, values);
					progressHandler.sendEmptyMessage(percent);
				}
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			MLog.log("Download failed: " + e);
			return false;
		}
	}

	/**
	 * Created without a looper, so it binds to the thread that creates the fragment; handleMessage
	 * then runs there and may touch the views.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showProgress(msg.what);
			// A finished download makes an open player rebuild, so it shows the bin and plays the file.
			if (msg.what == 100 && activity != null) {
				// ll_down is the container where MainActivity keeps the player screen.
				Object player = activity.fragMgr.findFragmentById(R.id.ll_down);
				if (player instanceof FragmentSectionItemDetails) ((FragmentSectionItemDetails) player).displayHandler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	public void setRunFlag(Boolean value) {}
}
