/*
 * Plays a source through one MediaPlayer drawn on a SurfaceView, with a bar at the bottom that
 * holds a play/pause button and a fullscreen button. setSource releases any earlier player,
 * reports onPreparing and prepares asynchronously. When it is prepared, onPrepared follows, and
 * the player starts only if auto-play was set; a failure goes to onError. The surface is attached
 * once both the player and the surface exist, whichever of them comes first.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Stand-in for the EasyVideoPlayer library (not served): a small player view over
 * android.media.MediaPlayer with the members this app calls. setSource prepares; when prepared it
 * calls onPrepared, then starts if auto-play is set. Its controls are a play/pause button and the
 * fullscreen button mBtnSubmit, whose clicks the app handles.
 */
public class EasyVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
	/** The fullscreen button of the player in use: the one given a callback last. */
	public static ImageButton mBtnSubmit;

	MediaPlayer mediaPlayer;
	EasyVideoCallback callback;
	boolean autoPlay = false;
	SurfaceHolder holder;
	LinearLayout controls;
	Button btnPlayPause;
	ImageButton btnFullscreen;

	public EasyVideoPlayer(Context context) {
		this(context, null);
	}

	public EasyVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		SurfaceView surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		controls = new LinearLayout(context);
		controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		controls.setBackgroundColor(0x80000000);
		btnPlayPause = new Button(context);
		btnPlayPause.setText("Play");
		btnPlayPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying()) pause();
				else start();
			}
		});
		controls.addView(btnPlayPause);
		btnFullscreen = new ImageButton(context);
		controls.addView(btnFullscreen);
		addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setCallback(EasyVideoCallback callback) {
		this.callback = callback;
		mBtnSubmit = btnFullscreen;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Prepares the source; onPrepared (then auto-play) follows, or onError. */
	public void setSource(Uri source) {
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		if (holder != null) mediaPlayer.setDisplay(holder);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (callback != null) callback.onPrepared(EasyVideoPlayer.this);
				if (autoPlay) start();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				btnPlayPause.setText("Play");
				if (callback != null) callback.onCompletion(EasyVideoPlayer.this);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (callback != null) callback.onError(EasyVideoPlayer.this, new Exception("MediaPlayer error " + what + ", " + extra));
				return true;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (callback != null) callback.onBuffering(percent);
			}
		});
		try {
			mediaPlayer.setDataSource(getContext(), source);
			if (callback != null) callback.onPreparing(this);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			if (callback != null) callback.onError(this, e);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void start() {
		if (mediaPlayer == null) return;
		mediaPlayer.start();
		btnPlayPause.setText("Pause");
		if (callback != null) callback.onStarted(this);
	}

	public void pause() {
		if (mediaPlayer == null) return;
		mediaPlayer.pause();
		btnPlayPause.setText("Play");
		if (callback != null) callback.onPaused(this);
	}

	public void stop() {
		if (mediaPlayer == null) return;
		mediaPlayer.stop();
		btnPlayPause.setText("Play");
	}

	public void reset() {
		if (mediaPlayer != null) mediaPlayer.reset();
	}

	public void seekTo(int pos) {
		if (mediaPlayer != null) mediaPlayer.seekTo(pos);
	}

	/** Position in ms, or -1 without a source. */
	public int getCurrentPosition() {
		return mediaPlayer == null ? -1 : mediaPlayer.getCurrentPosition();
	}

	public boolean isControlsShown() {
		return controls.getVisibility() == View.VISIBLE;
	}

	public void hideControls() {
		controls.setVisibility(View.GONE);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		if (mediaPlayer != null) mediaPlayer.setDisplay(null);
	}
}
