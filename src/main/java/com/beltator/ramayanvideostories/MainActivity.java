package com.beltator.ramayanvideostories;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.beltator.ramayanvideostories.interfaces.ZCActivityLifecycle;
import com.beltator.ramayanvideostories.loading.FragmentLoading;
import com.beltator.ramayanvideostories.sections.FragmentSectionCategories;
import com.beltator.ramayanvideostories.sections.FragmentSectionItemDetails;
import com.beltator.ramayanvideostories.utilities.DBController;
import com.beltator.ramayanvideostories.utilities.ZonConApp;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

/**
 * The one activity: header, body (ll_body) and footer, the player container (flDown holding ll_down)
 * over them, and the loader overlay. It starts with the loading screen and then shows the catalogue.
 */
public class MainActivity extends Activity implements ZCActivityLifecycle {

	/*
	 * Server. SERVER_IP (host[:port], no scheme) is the one setting: the system property
	 * "server.ip", which points at this machine unless set otherwise.
	 */
	public static final String SERVER_IP = System.getProperty("server.ip", "127.0.0.1:8089");
	public static final String API_STREAMS = "http://" + SERVER_IP + "/v6/api/streams";
	public static final String API_STREAMS_VECTOR = "http://" + SERVER_IP + "/v6/api/streams/vector";
	public static final String UPLOADS = "http://" + SERVER_IP + "/v6/uploads";
	/** This app's project, and the project whose CUSTOMER_NAME streams hold the promotions. */
	public static final String PID = "101";
	public static final String PID_PROJECTS = "1";
	public static final String CUSTOMER_NAME = "Beltator Apps";
	public static final String MAPS_PREFIX = "geo:0,0?q=";
	public static final String MARKET_URL_PREFIX_2 = "https://play.google.com/store/apps/details?id=";
	public static final String SHARE_ITEM_POSTFIX = "Shared from Ramayan Video Stories";
	/** How often NotificationService syncs in the background, in ms. */
	public static final long NOTIFICATION_SYNC_INTERVAL = 15 * 60 * 1000;

	/*
	 * Database columns. CAPTION, URL, LOCATION, NAME, EMAIL and PHONE equal the server's JSON keys.
	 */
	public static final String DB_COL_ID = "_id";
	public static final String DB_COL_TYPE = "type";
	public static final String DB_COL_SRV_ID = "srv_id";
	public static final String DB_COL_FOREIGN_KEY = "foreign_key";
	public static final String DB_COL_NAME = "name";
	public static final String DB_COL_TITLE = "title";
	public static final String DB_COL_SUB = "subtitle";
	public static final String DB_COL_CONTENT = "content";
	public static final String DB_COL_TIMESTAMP = "timestamp";
	public static final String DB_COL_CAPTION = "caption";
	public static final String DB_COL_URL = "path";
	public static final String DB_COL_LOCATION = "location";
	public static final String DB_COL_EMAIL = "email";
	public static final String DB_COL_PHONE = "phone";
	public static final String DB_COL_EXTRA_1 = "extra1";
	public static final String DB_COL_EXTRA_2 = "extra2";
	public static final String DB_COL_EXTRA_3 = "extra3";
	public static final String DB_COL_EXTRA_4 = "extra4";
	public static final String DB_COL_EXTRA_5 = "extra5";
	public static final String DB_COL_EXTRA_6 = "extra6";
	public static final String DB_COL_EXTRA_7 = "extra7";
	public static final String DB_COL_EXTRA_8 = "extra8";
	public static final String DB_COL_EXTRA_9 = "extra9";
	public static final String DB_COL_EXTRA_10 = "extra10";

	public static final String DB_RECORD_TYPE_STREAM = "stream";
	public static final String DB_RECORD_TYPE_ITEM = "item";
	public static final String DB_RECORD_TYPE_PICTURE = "picture";
	public static final String DB_RECORD_TYPE_ATTACHMENT = "attachment";
	public static final String DB_RECORD_TYPE_LOCATION = "location";
	public static final String DB_RECORD_TYPE_CONTACT = "contact";
	public static final String DB_RECORD_TYPE_VIDEO = "video";
	public static final String DB_RECORD_TYPE_LIKE = "like";

	/*
	 * Screens (fragment tags)
	 */
	public static final String SCREEN_SECTION_CATEGORIES = "categories";
	public static final String SCREEN_SECTION_DOWNLOAD = "download";
	public static final String SCREEN_SECTION_ITEM_DETAILS = "item_details";
	public static final String SCREEN_SECTION_ITEM_PLAYER = "item_player";

	/*
	 * Threads
	 */
	public static final String TH_STATE_TERM = "TERMINATED";
	public static final long TH_CHECKER_DURATION = 100;
	public static final long TH_SPLASH_MIN_DURATION = 3000;
	/** The pause before a failed item query is sent again. */
	public static final long TH_RETRY_DELAY = 3000;

	/*
	 * UI
	 */
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	/** Folder for downloads and cached pictures, ending in "/". */
	public static String STORAGE_PATH = "";
	public static final int BODY_BOTTOM_MARGIN_DP = 50;
	public static final int LOADING_PIC_COUNT = 3;
	public static final int IMG_DETAIL_MAX_SIZE = 1024;
	public static final int IMG_TH_MAX_SIZE = 256;
	public static final int SPACING = 12;
	public static final int TEXT_SIZE_TITLE = 18;
	public static final int TEXT_SIZE_LARGE = 16;
	public static final int TEXT_SIZE_TILE = 14;
	/** Symbols drawn with tf. */
	public static final char FONT_CHAR_PLAY = '\u25B6';
	public static final char FONT_CHAR_MUSIC = '\u266B';
	public static final char FONT_CHAR_SHARE = '\u21AA';
	public static final char FONT_CHAR_LOCATION = '\u2691';
	public static final char FONT_CHAR_CONTACT = '\u260E';
	public static final String MSG_CONFIRM = "Delete this download?";
	public static final String MSG_YES = "Yes";
	public static final String MSG_NO = "No";

	/** Location sent with every sync. */
	public static String myCountryId = "1", myStateId = "13", myCityId = "147";

	public Context context;
	public MainApplication app;
	public FragmentManager fragMgr;
	public DBController dbC;
	public Typeface tf;
	public FirebaseAnalytics mFirebaseAnalytics;
	public InterstitialAd mInterstitialAd;
	/** Promotions; an entry stands in it once per weight. */
	public ArrayList<ZonConApp> zcList = new ArrayList<ZonConApp>();
	public String lastCreatedActivity = "";

	public Boolean IS_CLICKABLE_FRAME = true, IS_LIST = false, IS_PLAYER_BIG = false, STOP_BACK = false,
			IS_AUDIO = false, IS_PLAYING = false, IS_CLICKED_PROGRESS = false, FROM_INTER = false;

	View header, footer;
	public FrameLayout flDown;
	public RelativeLayout rlLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		storeContext();
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		if (savedInstanceState == null) {
			FragmentLoading loading = new FragmentLoading();
			loading.isBegin = true;
			fragMgr.beginTransaction().add(R.id.ll_body, loading).commit();
		}
	}

	@Override
	public void storeContext() {
		context = this;
		app = (MainApplication) getApplication();
	}

	@Override
	public void storeClassVariables() {
		fragMgr = getFragmentManager();
		dbC = app.dbC;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		File storage = getExternalFilesDir(null);
		if (storage == null) storage = getFilesDir();
		storage.mkdirs();
		STORAGE_PATH = storage.getAbsolutePath() + "/";
		tf = Typeface.DEFAULT;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mInterstitialAd = new InterstitialAd(this);
	}

	@Override
	public void initUIHandles() {
		header = findViewById(R.id.header);
		footer = findViewById(R.id.footer);
		flDown = (FrameLayout) findViewById(R.id.fl_down);
		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
	}

	@Override
	public void initUIListeners() {
		// A tap on the shrunk player or the audio strip brings the player back to full size.
		flDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSectionItemDetails player = playerScreen();
				if (player != null && (!IS_PLAYER_BIG || IS_AUDIO)) {
					player.maximizePlayer();
					IS_PLAYER_BIG = true;
					sizeDown(SCREEN_WIDTH, SCREEN_HEIGHT - dpToPixels(BODY_BOTTOM_MARGIN_DP), RelativeLayout.ALIGN_PARENT_TOP);
				}
			}
		});
	}

	@Override
	public void formatUI() {
		// The app is laid out in portrait; the player's fullscreen button switches to landscape and back.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		rlLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from an interstitial: the player screen resumes playback instead of rebuilding.
		if (app.AD_INTER_CLICKED) {
			FROM_INTER = true;
			app.AD_INTER_CLICKED = false;
		}
	}

	@Override
	public void onBackPressed() {
		if (!app.ENABLE_BACK) return;
		// Back leaves the screen opened on top (selected item, download) before the app.
		if (fragMgr.getBackStackEntryCount() > 0) fragMgr.popBackStack();
		else super.onBackPressed();
	}

	public void hideHeaderFooter() {
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}

	/** Shows the catalogue in place of the loading screen. */
	public void loadShop() {
		header.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
		fragMgr.beginTransaction().replace(R.id.ll_body, new FragmentSectionCategories(), SCREEN_SECTION_CATEGORIES).commitAllowingStateLoss();
	}

	public boolean checkIfExistsInExternalStorage(String name) {
		return new File(STORAGE_PATH + "/" + name).exists();
	}

	public int dpToPixels(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	FragmentSectionItemDetails playerScreen() {
		return (FragmentSectionItemDetails) fragMgr.findFragmentById(R.id.ll_down);
	}

	/** Sizes flDown above the footer, aligned to the given parent edge (and the right edge when small). */
	void sizeDown(int width, int height, int verb) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.setMargins(0, 0, 0, dpToPixels(BODY_BOTTOM_MARGIN_DP));
		params.addRule(verb, RelativeLayout.TRUE);
		if (width < SCREEN_WIDTH) params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		flDown.setLayoutParams(params);
		flDown.setVisibility(View.VISIBLE);
	}

	/**
	 * Sizes flDown to the body for a new player. false while a player is still being opened (the
	 * player screen clears IS_CLICKED_PROGRESS and hides the loader once attached).
	 */
	public Boolean maximizeContainer(Boolean showLoader) {
		if (IS_CLICKED_PROGRESS) return false;
		IS_CLICKED_PROGRESS = true;
		if (showLoader) rlLoading.setVisibility(View.VISIBLE);
		IS_PLAYER_BIG = true;
		sizeDown(SCREEN_WIDTH, SCREEN_HEIGHT - dpToPixels(BODY_BOTTOM_MARGIN_DP), RelativeLayout.ALIGN_PARENT_TOP);
		return true;
	}

	/** Shrinks the video player to a corner of the screen. */
	public void resizeContainer() {
		FragmentSectionItemDetails player = playerScreen();
		if (player == null) return;
		player.resizePlayer();
		sizeDown(SCREEN_WIDTH / 2, SCREEN_WIDTH / 3, RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	/** Collapses the audio player to a strip above the footer. */
	public void resizePlayerAudio() {
		FragmentSectionItemDetails player = playerScreen();
		if (player == null) return;
		player.resizePlayerAudio();
		sizeDown(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPixels(50), RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	/** Stops the player and removes the player screens. */
	public void closePlayer() {
		FragmentSectionItemDetails player = playerScreen();
		if (player == null) return;
		player.closePlayerView();
		android.app.FragmentTransaction ft = fragMgr.beginTransaction();
		for (android.app.Fragment f : fragMgr.getFragments()) {
			if (f instanceof FragmentSectionItemDetails) ft.remove(f);
		}
		ft.commitAllowingStateLoss();
		flDown.setVisibility(View.GONE);
	}
}
