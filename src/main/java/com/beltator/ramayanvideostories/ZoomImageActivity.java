/*
 * Reads a file path from the starting intent, decodes it down-sampled to at most
 * IMG_DETAIL_MAX_SIZE on each side, and shows it, falling back to the cover drawable when there is
 * no path or decoding yields null. A single Matrix is shared by the image view and the pinch
 * listener. Each scale step multiplies that matrix and sets it on the view again, so zoom builds
 * up across gestures.
 */
package com.beltator.ramayanvideostories;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.beltator.ramayanvideostories.utilities.ImageProcessingFunctions;

/**
 * Shows the picture file whose path it is given (IMAGE_INTENT_KEY); pinching zooms it.
 */
public class ZoomImageActivity extends Activity {
	public static final String IMAGE_INTENT_KEY = "image_path";
	public static final String IMAGE_INTENT_TRYOUT = "image_tryout";
	public static final String IMAGE_INTENT_ZOOMABLE = "image_zoomable";

	ImageView ivZoom;
	Matrix matrix = new Matrix();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom);
		ivZoom = (ImageView) findViewById(R.id.iv_zoom);
		String path = getIntent().getStringExtra(IMAGE_INTENT_KEY);
		Bitmap bmp = path == null ? null : new ImageProcessingFunctions().decodeSampledBitmapFromFile(path, MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);
		if (bmp != null) ivZoom.setImageBitmap(bmp);
		else ivZoom.setImageResource(R.drawable.cover);
		ivZoom.setImageMatrix(matrix);

		final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Scaling about the focus point keeps the spot under the fingers in place, and
				// factors multiply: two steps of 1.1 give 1.21 overall.
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				ivZoom.setImageMatrix(matrix);
				return true;
			}
		});
		ivZoom.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the image goes to the detector, and its return value tells the
				// view whether the event was consumed.
				return detector.onTouchEvent(event);
			}
		});
	}
}
