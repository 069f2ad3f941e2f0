package com.beltator.ramayanvideostories.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes pictures from a file or a URL, sampled down to about the requested size. Each method returns
 * null when nothing can be decoded.
 */
public class ImageProcessingFunctions {
	Context context;
	/** Receives the download percent as msg.what. */
	Handler handler;

	public ImageProcessingFunctions() {}

	public ImageProcessingFunctions(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight) {
		return decodeBytes(download(url, false), reqWidth, reqHeight);
	}

	public Bitmap decodeSampledBitmapFromStreamWithProgress(String url, int reqWidth, int reqHeight) {
		return decodeBytes(download(url, true), reqWidth, reqHeight);
	}

	Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight) {
		if (data == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The whole body of url, or null on any failure; with progress, the percent goes to the handler. */
	byte[] download(String url, boolean progress) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				if (progress && handler != null && length > 0) handler.sendEmptyMessage(out.size() * 100 / length);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			MLog.log("Picture download failed: " + e);
			return null;
		}
	}

	/** The largest power of two that keeps both sides at or above the requested size. */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
