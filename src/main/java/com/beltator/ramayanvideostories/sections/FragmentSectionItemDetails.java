/*
 * Shows one item of a stream as a detail page with a media player. loadFromLocalDB reads the
 * stream, the item and the item's pictures, attachments, locations and contacts from the local
 * database, then builds rows for them in llContainer. Tapping a media row plays the file from
 * local storage or streams it online, chosen by the download progress stored in a matching video
 * record. The download icon either opens FragmentSectionDownloads or, at 100, deletes the saved
 * file and its record. The fragment is also the Runnable for a picture thread and the player's
 * callback: it polls the playback position to show interstitials, and on completion it opens the
 * next item of the stream.
 */
package com.beltator.ramayanvideostories.sections;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.ramayanvideostories.FragmentMeta;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.ZoomImageActivity;
import com.beltator.ramayanvideostories.interfaces.ZCFragmentLifecycle;
import com.beltator.ramayanvideostories.interfaces.ZCRunnable;
import com.beltator.ramayanvideostories.utilities.ImageProcessingFunctions;
import com.beltator.ramayanvideostories.utilities.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance acts as fragment, picture-download Runnable and EasyVideoPlayer callback. The
 * creator must set idStream and idItem before the fragment is added, because loadFromLocalDB and
 * onCompletion build their database queries from them.
 */
public class FragmentSectionItemDetails extends FragmentMeta implements
        ZCFragmentLifecycle, ZCRunnable, EasyVideoCallback {

    /*
     * Class Variables
     */

    public int idStream;
    /**
     * Server id of the shown item. The bin dialog's confirm handler overwrites it, and idStream,
     * with values parsed from the item record's extra columns.
     */
    public int idItem;

    /**
     * Fixed view id given to the picture ImageView. It is also written into the download thread's
     * name, and it comes back as msg.what so threadHandler can find the view.
     */
    int IV_ID_PREFIX = 4000;
    int picIndex = 0;
    int RL_ID_CONT = 6000;
    /**
     * Public and replaceable: AsyncDecode.onPostExecute removes this view and inflates a new
     * player in its place. Code holding the old reference ends up with a detached player.
     */
    public EasyVideoPlayer player;
    /**
     * Reassigned for every media row, so after loadFromLocalDB it holds the last row's button. The
     * one-second auto-click at the end of loadFromLocalDB presses this button.
     */
    Button tvVideoText;
    /**
     * Progress strip laid over the bottom of the picture. threadHandler hides it once the bitmap
     * message arrives. It is a different view from activity.rlLoading, which loaderHandler hides.
     */
    RelativeLayout rlLoading;
    /**
     * Thread that runs this fragment's run(). Each loadFromLocalDB that finds a picture starts a
     * new one.
     */
    Thread thPictDownload;
    /**
     * Assigned while rows are built, so the last media attachment's value wins. onPrepared checks
     * its suffix to switch to the audio bar, and AsyncDecode builds a file name from it.
     */
    public String videoUrl;
    String keysss = "KEY_PLACEHOLDER_";

    ImageView butDown;
    ImageView butClose;
    ScrollView sv;
    LinearLayout llContainer;
    RelativeLayout rlPlayerContainer;
    /**
     * Caption of the attachment the user last tapped. Each media click listener sets it.
     */
    public String caption;
    /**
     * Horizontal bar with max 100. handlerProgress sets it from msg.what.
     */
    ProgressBar progress;

    public String videoCaption;
    public String title;
    public String subTItleURL;
    public String pictureUrl;
    public String attachmentUrl;
    /**
     * deleteVideoLocalRecord uses it as the EXTRA_4 attachment-index value in its video record
     * key.
     */
    public String Productitems_idProductitems;
    public String percentDownload;
    /**
     * Reset for each media attachment, then filled from the video record's EXTRA_5 column.
     * playLocal copies it into the static savedEnryptedfilePath.
     */
    public String encryptedPath;
    /**
     * Both files are set in AsyncDecode.onPreExecute. decryptedFile is the file handed to the new
     * player, and onPaused reads it while OFFLINE is true.
     */
    File decryptedFile,encryptedFile;
    /**
     * Static, so the value is shared by every instance of this fragment. playLocal writes it and
     * AsyncDecode.onPreExecute reads it.
     */
    static String savedEnryptedfilePath = "";
    /**
     * Static. AsyncDecode.onPreExecute fills it with STORAGE_PATH plus the flattened video file
     * name.
     */
    static String savedDeryptedfilePath = "";
    File inputFile;
    /**
     * Playback position in milliseconds, saved when AsyncDecode swaps players during playback.
     * onPrepared seeks to it when it is not zero.
     */
    int progressofvideo = 0;
    /**
     * Passed to ZoomImageActivity as IMAGE_INTENT_ZOOMABLE when the picture is tapped.
     */
    String zoomableStr = "";
    /**
     * True after playLocal and false after playOnline. onPaused reads it.
     */
    Boolean OFFLINE = false;
    Boolean LANDSCAPE = false;
    /**
     * Interstitial pause points in milliseconds, sorted ascending. handlerRunnable removes the
     * head of the list each time it shows an ad.
     */
    ArrayList<Long> interPause;

    /*
     * End class variables
     */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root is kept in v. initUIHandles and threadHandler look up views in it by
        // id.
        v = inflater.inflate(R.layout.fragment_section_itemdetails, container,
                false);

        // Marks the list and the big player as active for MainActivity. onDetach clears IS_LIST
        // again, and closePlayerView sets it back to true.
        activity.IS_LIST = true;
        activity.IS_PLAYER_BIG = true;

        // Order matters here. interPause must exist before onResume's loadFromLocalDB clears it,
        // and the view handles must be found before initUIListeners and formatUI use butDown and
        // player.
        this.storeClassVariables();
        this.initUIHandles();
        this.initUIListeners();
        this.formatUI();

        // While STOP_BACK is true, butDown's listener ignores taps. onStarted sets it to false
        // once playback begins.
        activity.STOP_BACK = true;

        MLog.log("Listing " + idStream + "," + idItem);

        activity.app.PREVENT_CLOSE_AND_SYNC = true;

        return v;
    }

    @Override
    public void onResume() {

        MLog.log("FROM_INTER : " + activity.FROM_INTER);

        // Brings the tag and icon of the shared static fullscreen button in line with the
        // orientation the activity now requests. The tag is the state that
        // activateFullScreenButton's listener switches on.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (EasyVideoPlayer.mBtnSubmit != null) {
                EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
                EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
            }
        } else {
            if (EasyVideoPlayer.mBtnSubmit != null) {
                EasyVideoPlayer.mBtnSubmit.setTag("or_landscape");
                EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);
            }
        }

        // Coming back from an interstitial resumes the existing player without rebuilding
        // anything. Any other resume reloads the page, which also restarts the picture thread and
        // the one-second auto-play.
        if (activity.FROM_INTER) {
            if (player != null) {
                player.start();
            }
            activity.FROM_INTER = false;
        } else {
            loadFromLocalDB();
        }

        super.onResume();
    }

    @Override
    public void storeClassVariables() {
        // Created here so that the reload in onResume has a list to clear and fill.
        interPause = new ArrayList<Long>();
    }

    @Override
    public void initUIHandles() {
        sv = (ScrollView) v.findViewById(R.id.sv);
        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        rlPlayerContainer = (RelativeLayout) v.findViewById(R.id.player_container);
        player = (EasyVideoPlayer) v.findViewById(R.id.player);
        butDown = (ImageView) v.findViewById(R.id.but_down);
        butClose = (ImageView) v.findViewById(R.id.but_close);
    }

    @Override
    public void initUIListeners() {
        // Shrinks the player when STOP_BACK allows it: video goes to activity.resizeContainer,
        // audio goes through reducePlayer to the audio bar. The download icons also trigger this
        // listener through performClick.
        butDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!activity.STOP_BACK) {
                    if(!activity.IS_AUDIO)
                    activity.resizeContainer();
                    else
                        reducePlayer();
                }
            }
        });
        // Hands closing to the activity. This fragment's own state is reset when it is detached.
        butClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.closePlayer();
            }
        });
    }

    @Override
    public void formatUI() {
        // Registering this fragment routes the player's onStarted, onPrepared, onCompletion and
        // the other callbacks to the methods below.
        player.setCallback(this);
        this.activateFullScreenButton();

        // Sync stays off while the details page is attached. onDetach turns it back on.
        activity.app.ENABLE_SYNC = false;
    }

    // Fullscreen toggle for the big player
    public void activateFullScreenButton() {
        // Unlike onResume, this reads the static EasyVideoPlayer.mBtnSubmit with no null check, so
        // the player must have created that button before this runs.
        MLog.log("activating Fullscreen button : "+EasyVideoPlayer.mBtnSubmit.getTag());
        EasyVideoPlayer.mBtnSubmit.setVisibility(View.VISIBLE);
        EasyVideoPlayer.mBtnSubmit.setEnabled(true);
        // Provisional tag. The block at the end of this method overwrites it from the real
        // requested orientation.
        EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
        // The button's tag is the toggle state: "or_potrait" switches to landscape fullscreen, and
        // "or_landscape" switches back.
        EasyVideoPlayer.mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to landscape swaps the screen dimensions for flDown. With SCREEN_WIDTH
                // 1080, SCREEN_HEIGHT 1920 and a bottom margin of 150 px, flDown becomes 930 high
                // and 1920 wide.
                if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_potrait")) {
                    EasyVideoPlayer.mBtnSubmit.setTag("or_landscape");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);
                    // Blocks butDown's shrink action while fullscreen is on.
                    activity.STOP_BACK = true;

                    RelativeLayout.LayoutParams flDownParams =(RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
                    flDownParams.height =  MainActivity.SCREEN_WIDTH - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP) ;
                    flDownParams.width = MainActivity.SCREEN_HEIGHT ;
                    flDownParams.setMargins(0, 0, 0, activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP));
                    flDownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    activity.flDown.setLayoutParams(flDownParams);
                    butDown.setVisibility(ImageView.GONE);

                    // In landscape the player takes full height and wraps its width.
                    RelativeLayout.LayoutParams paramsIvProduct = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

                    player.setLayoutParams(paramsIvProduct);
                } else if (EasyVideoPlayer.mBtnSubmit.getTag().equals("or_landscape")) {
                    // Back to portrait: flDown gets the portrait size again and butDown is shown.
                    EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
                    activity.STOP_BACK = false;

                    RelativeLayout.LayoutParams flDownParams =(RelativeLayout.LayoutParams) activity.flDown.getLayoutParams();
                    // Portrait size, e.g. 1920 - 150 = 1770 high and 1080 wide with the same
                    // numbers as above.
                    flDownParams.height =  MainActivity.SCREEN_HEIGHT - activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP) ;
                    flDownParams.width = MainActivity.SCREEN_WIDTH ;
                    flDownParams.setMargins(0, 0, 0, activity.dpToPixels(MainActivity.BODY_BOTTOM_MARGIN_DP));
                    activity.flDown.setLayoutParams(flDownParams);
                    butDown.setVisibility(ImageView.VISIBLE);

                    // Portrait player is 350 dp high, pinned to the top of its container.
                    int ht = activity.dpToPixels(350);
                    RelativeLayout.LayoutParams paramsIvProduct = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            ht);
                    paramsIvProduct.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    player.setLayoutParams(paramsIvProduct);
                    // Clears any minimum width so flDown can return to the portrait width.
                    activity.flDown.setMinimumWidth(0);
                }

            }
        });

        // Final sync with the current requested orientation, so the icon and tag are right even
        // when the fragment opens in landscape.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            EasyVideoPlayer.mBtnSubmit.setTag("or_potrait");
            EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreen);
        } else {
            EasyVideoPlayer.mBtnSubmit.setTag("or_landscape");
            EasyVideoPlayer.mBtnSubmit.setImageResource(R.drawable.evp_action_fullscreenend);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared activity flags so MainActivity no longer treats a list, audio or
        // playback as active, and turns sync back on.
        activity.IS_LIST = false;
        activity.IS_AUDIO = false;
        activity.IS_PLAYING = false;
        activity.app.ENABLE_SYNC = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hide the loader shortly after attaching
        Timer timer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it posts to loaderHandler rather than
        // touching views. The activity's loader is hidden 500 ms after attach.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                loaderHandler.sendEmptyMessage(0);
            }
        }, 500);
    }

    /**
     * Built in a field initializer with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that creates the fragment. Its message clears IS_CLICKED_PROGRESS and
     * hides the activity's loading overlay.
     */
    Handler loaderHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            activity.IS_CLICKED_PROGRESS = false;
            activity.rlLoading.setVisibility(RelativeLayout.GONE);
        };
    };

    /**
     * Rebuilds the whole details view from the local database: stream, then item, then each child
     * record type. It ends by scheduling a click on the last media button. It is called from
     * onResume, after a download is deleted, and by displayHandler.
     */
    void loadFromLocalDB() {

        MLog.log("LoadFromLocalDB called");

        // Only IllegalStateException is caught, which getResources throws once the fragment is
        // detached. Other exceptions, such as a NumberFormatException from a bad timestamp, still
        // propagate.
        try{
            ArrayList<HashMap<String, String>> recordsItems = null;

            // Get current stream
            HashMap<String, String> streamQuery = new HashMap<String, String>();
            streamQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
            streamQuery.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));

            String _idStream = null;

            // Each query runs only while dbC is open. If it is closed, the result stays null.
            if (dbC != null && dbC.isOpen()) {
                dbC.isAvailale();
                // Local row id of the stream. Item records point to it through the foreign-key
                // column.
                _idStream = dbC.retrieveId(streamQuery);
                recordsItems = dbC.retrieveRecords(streamQuery);
            }

            // With no stream record, nothing is built and no auto-play is scheduled.
            if (recordsItems != null && recordsItems.size() != 0) {
                HashMap<String, String> streamRecord = recordsItems.get(0);
                String streamName = streamRecord.get(MainActivity.DB_COL_NAME);

                MLog.log("Streamname = "+streamName);

                // Create Item query
                HashMap<String, String> itemQuery = new HashMap<String, String>();
                itemQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
                // Foreign key plus server id narrow the query to this one item, so the loop below
                // normally runs once.
                itemQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);
                itemQuery.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idItem));

                recordsItems = null;

                if (dbC != null && dbC.isOpen()) {
                    dbC.isAvailale();
                    recordsItems = dbC.retrieveRecords(itemQuery);
                }

                // Cleared first so a reload does not add a second copy of every row.
                llContainer.removeAllViews();

                for (int i = 0; i < recordsItems.size(); i++) {

                    HashMap<String, String> itemRecord = recordsItems.get(i);

                    String _idItem = itemRecord.get(MainActivity.DB_COL_ID);
                    final String title = itemRecord.get(MainActivity.DB_COL_TITLE);
                    final String subtitle = itemRecord.get(MainActivity.DB_COL_SUB);
                    String content = itemRecord.get(MainActivity.DB_COL_CONTENT);
                    // Comma-separated "m:ss" pause points, parsed into interPause further down.
                    String extra7 = itemRecord.get(MainActivity.DB_COL_EXTRA_7);
                    final String extra1 = itemRecord.get(MainActivity.DB_COL_EXTRA_1);
                    final String extra2 = itemRecord.get(MainActivity.DB_COL_EXTRA_2); // idStream
                    final String extra3 = itemRecord.get(MainActivity.DB_COL_EXTRA_3); // idItem
                    String extra5 = itemRecord.get(MainActivity.DB_COL_EXTRA_5);
                    String extra6 = itemRecord.get(MainActivity.DB_COL_EXTRA_6);
                    String extra10 = itemRecord.get(MainActivity.DB_COL_EXTRA_10);

                    final String extra4 = itemRecord.get(MainActivity.DB_COL_EXTRA_4);

                    // Timestamp column is read as epoch milliseconds. A missing or non-numeric
                    // value throws NumberFormatException here.
                    Long ts = Long.parseLong(itemRecord.get(MainActivity.DB_COL_TIMESTAMP));
                    Date tsDate = new Date(ts);
                    String tsText = new SimpleDateFormat(
                            "dd-MMM-yyyy hh:mm a").format(tsDate);

                    MLog.log("Title = " + title);
                    MLog.log("Ad Unit = " + extra10);

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);


                    /*
                     * Fill pictures
                     */
                    final HashMap<String, String> pictureQuery = new HashMap<String, String>();
                    pictureQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_PICTURE);
                    // Child records link to the item's local row id, not to its server id.
                    pictureQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);
                    ArrayList<HashMap<String, String>> recordsPictures = null;

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsPictures = dbC.retrieveRecords(pictureQuery);
                    }

                    /*
                     * Fill Video Links
                     */
                    ArrayList<HashMap<String, String>> recordsUrls = null;

                    // Videos are stored as attachments
                    HashMap<String, String> urlQuery = new HashMap<String, String>();
                    urlQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_ATTACHMENT);
                    urlQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsUrls = dbC.retrieveRecords(urlQuery);
                    }


                    /*
                     * Fill Attached Media Links
                     */
                    ArrayList<HashMap<String, String>> recordsAttachments = null;

                    // Each attachment whose URL ends in an audio or video suffix becomes a play
                    // row with a download icon.
                    HashMap<String, String> attachmentQuery = new HashMap<String, String>();
                    attachmentQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_ATTACHMENT);
                    attachmentQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsAttachments = dbC.retrieveRecords(attachmentQuery);
                    }

                    /*
                     * Fill Location
                     */
                    ArrayList<HashMap<String, String>> recordsLocations = null;

                    HashMap<String, String> locationQuery = new HashMap<String, String>();
                    locationQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_LOCATION);
                    locationQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsLocations = dbC.retrieveRecords(locationQuery);
                    }

                    /*
                     * Fill Contact
                     */

                    ArrayList<HashMap<String, String>> recordsContacts = null;

                    HashMap<String, String> contactQuery = new HashMap<String, String>();
                    contactQuery.put(MainActivity.DB_COL_TYPE,
                            MainActivity.DB_RECORD_TYPE_CONTACT);
                    contactQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idItem);

                    if (dbC != null && dbC.isOpen()) {
                        dbC.isAvailale();
                        recordsContacts = dbC.retrieveRecords(contactQuery);
                    }

                    // Width-derived sizes. For SCREEN_WIDTH 1080, imgMargin is 1080/32 = 33 after
                    // integer division, and contentWidth is 1080 - 66 = 1014. imgMargin is used as
                    // the side padding of the text views.
                    int thumbWidth = MainActivity.SCREEN_WIDTH * 3 / 4;

                    int imgMargin = MainActivity.SCREEN_WIDTH / 32;
                    int contentWidth = MainActivity.SCREEN_WIDTH - imgMargin * 2;
                    int bannerHeight = MainActivity.SCREEN_HEIGHT / 10;

                    // Logs a select_content analytics event with a breadcrumb name of the form
                    // "Home > stream > title".
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(idItem));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Home > " + streamName + " > " +
                            title);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item");
                    activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    // The item's first picture: run() downloads it into the view IV_ID_PREFIX,
                    // with its progress in the rlLoading strip, and threadHandler shows it.
                    if (recordsPictures != null && recordsPictures.size() > 0) {
                        // Only the first picture record is shown. It is drawn into a fixed-id view
                        // with the cover drawable as a placeholder until the bitmap arrives.
                        RelativeLayout rlPicture = new RelativeLayout(activity.context);
                        ImageView ivPicture = new ImageView(activity.context);
                        ivPicture.setId(IV_ID_PREFIX);
                        // Picture height is a quarter of the screen height, e.g. 480 px for 1920.
                        ivPicture.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MainActivity.SCREEN_HEIGHT / 4));
                        ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ivPicture.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                        rlPicture.addView(ivPicture);
                        // The progress strip sits at the bottom edge of the picture, inside the
                        // same RelativeLayout.
                        rlLoading = new RelativeLayout(activity.context);
                        RelativeLayout.LayoutParams rlLoadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rlLoadingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        rlLoading.setLayoutParams(rlLoadingParams);
                        progress = new ProgressBar(activity.context, null, android.R.attr.progressBarStyleHorizontal);
                        progress.setMax(100);
                        rlLoading.addView(progress, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        rlPicture.addView(rlLoading);
                        llContainer.addView(rlPicture);

                        // run() takes no arguments, so the picture path and target view id travel
                        // in the thread name, e.g. "pic.jpg;4000".
                        thPictDownload = new Thread(this);
                        thPictDownload.setName(recordsPictures.get(0).get(MainActivity.DB_COL_URL) + ";" + IV_ID_PREFIX);
                        thPictDownload.start();
                    }

                    // Title: up to 4 lines, ellipsized at the end.
                    TextView tvTitle = new TextView(activity.context);
                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tvTitle.setLayoutParams(tvParams);
                    tvTitle.setPadding(imgMargin, 0, imgMargin, MainActivity.SPACING * 2);
                    tvTitle.setTextColor(getResources().getColor(R.color.cleanwhite));
                    tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
                    tvTitle.setText(title);
                    tvTitle.setMaxLines(4);
                    tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                    llContainer.addView(tvTitle);

                    // Subtitle: 2 sp larger than the title, also capped at 4 lines.
                    TextView tvSub = new TextView(activity.context);
                    LinearLayout.LayoutParams tvParamsSub = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tvSub.setLayoutParams(tvParamsSub);
                    tvSub.setPadding(imgMargin, MainActivity.SPACING, imgMargin, MainActivity.SPACING * 2);
                    tvSub.setTextColor(getResources().getColor(R.color.cleanwhite));
                    tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
                    tvSub.setText(subtitle);
                    tvSub.setMaxLines(4);
                    tvSub.setEllipsize(TextUtils.TruncateAt.END);
                    llContainer.addView(tvSub);

                    // Empty content adds no view. Otherwise "<br />" tags become line breaks.
                    if (content.length() > 0) {
                        TextView tvContent = new TextView(activity.context);
                        LinearLayout.LayoutParams tvParamsContent = new LinearLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tvContent.setLayoutParams(tvParamsContent);
                        tvContent.setPadding(imgMargin, MainActivity.SPACING, imgMargin, MainActivity.SPACING * 2);
                        tvContent.setTextColor(getResources().getColor(R.color.cleanwhite));
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
                        tvContent.setText(content.replace("<br />", "\n"));
                        tvContent.setEllipsize(TextUtils.TruncateAt.END);
                        llContainer.addView(tvContent);
                    }

                    /*
                     * Filling video link
                     */

                    MLog.log("Url Size : " + recordsUrls.size());
                    MLog.log("Attachment Size : " + recordsAttachments.size());

                    // Only suffixes exactly "mp4", "MP4", "mp3" or "MP3" get a row, so a
                    // mixed-case "Mp4" is skipped.
                    for (int j = 0; j < recordsAttachments.size(); j++) {

                        final HashMap<String, String> attachmentRecord = recordsAttachments
                                .get(j);

                        String url = attachmentRecord.get(MainActivity.DB_COL_URL);

                        // Prefix a scheme if missing
                        if(!url.startsWith("http://") && !url.startsWith("https://")){
                            url = "http://" + url;
                        }
                        final String finalUrl = url;

                        // Swaps a fixed host fragment for MainActivity.SERVER_IP plus a path. The
                        // rewritten link is what gets played and what local file names are built
                        // from.
                        final String link = url.replace("cms.example", MainActivity.SERVER_IP + "/v6");

                        if (link.endsWith("mp4") || link.endsWith("MP4")
                                || link.endsWith("mp3") || link.endsWith("MP3")) {
                            /*
                             * Fill video Links
                             */

                            final HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, String.valueOf(idStream));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, String.valueOf(idItem));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(j));
                            mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                            ArrayList<HashMap<String, String>> recordsVideo = null;

                            if (dbC != null && dbC.isOpen()) {
                                dbC.isAvailale();
                                recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                            }

                            MLog.log("Local Records = "+recordsVideo.size());

                            // Reset so a path from an earlier attachment does not carry over to a
                            // row with no video record.
                            encryptedPath = "";

                            // Final copy of j for the listeners below, where it is passed on as
                            // the attachment index.
                            final int attachIndex = j;


                            MLog.log("Attachment Index : "+ j +" "+ attachmentRecord.get(MainActivity.DB_COL_CAPTION));


                            // Row holding the play button and the download or bin icon.
                            LinearLayout llButton = new LinearLayout(activity.context);
                            llButton.setOrientation(LinearLayout.HORIZONTAL);
                            llButton.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);

                            llButton.setLayoutParams(llButtonParams);

                            // Prefix is a glyph from the activity's icon font tf: play for video,
                            // music for audio.
                            String captionPrefix = "";

                            // Icon prefix by media type
                            if (link.endsWith("mp4") || link.endsWith("MP4")) {
                                captionPrefix = Character.toString(MainActivity.FONT_CHAR_PLAY) + " ";

                            } else if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                captionPrefix = Character.toString(MainActivity.FONT_CHAR_MUSIC) + " ";

                            }

                            tvVideoText = new Button(activity.context);
                            // The button is laid out at 0 by 0 with weight 0 and its minimums
                            // cleared, so the icon with weight 1 fills the row. The button is
                            // mainly reached through the delayed performClick.
                            LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                    0, 0);
                            tvTextParams.weight = 0;
                            tvTextParams.gravity = Gravity.LEFT
                                    | Gravity.CENTER_VERTICAL;

                            tvVideoText.setLayoutParams(tvTextParams);

                            tvVideoText.setMinHeight(0);
                            tvVideoText.setMinWidth(0);

                            tvVideoText.setTextColor(getResources().getColor(R.color.black));
                            tvVideoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_LARGE);
                            tvVideoText.setText(captionPrefix + "Play This Video");
                            tvVideoText.setMaxLines(1);
                            tvVideoText.setEllipsize(TextUtils.TruncateAt.END);
                            tvVideoText.setTypeface(activity.tf);
                            tvVideoText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            tvVideoText.setLines(1);
                            llButton.addView(tvVideoText);

                            // Is downloaded

                            final String downloadedVideoPath = MainActivity.STORAGE_PATH;

                            String is_downloaded = null;
                            Integer is_downloadedINT = 0;

                            // Module for downloaded items
                            if(recordsVideo.size() > 0){

                                // If several records match, the last one's progress and path win.
                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    final HashMap<String, String> videoRecord = recordsVideo
                                            .get(k);

                                    is_downloaded = videoRecord.get(MainActivity.DB_COL_EXTRA_1);
                                    encryptedPath = videoRecord.get(MainActivity.DB_COL_EXTRA_5);

                                }

                                MLog.log("Is Downloaded : "+is_downloaded);

                                // Progress is parsed only when it is not null, blank or the text
                                // "null". Otherwise it stays 0.
                                if(is_downloaded != null && !(is_downloaded.trim().equals("")) && !is_downloaded.equals("null")){
                                    is_downloadedINT = Integer.parseInt(is_downloaded);
                                }

                                final String encryptedPathV = encryptedPath;

                                videoUrl = link;

                                final String isDlFinal = is_downloaded;
                                // Slashes and colons become underscores and ".mp4" is dropped. For
                                // idStream 3, idItem 7 and a link ending "x/b.mp4", the name ends
                                // "3_7_..._x_b_video.mp4". The download and delete code must build
                                // the same name.
                                final String videoFilePath = downloadedVideoPath
                                        + Integer.toString(idStream)
                                        + "_"
                                        + Integer.toString(idItem)
                                        + "_"
                                        + videoUrl.replace("/", "_")
                                        .replace(":", "_")
                                        .replace(".mp4", "")
                                        + "_video.mp4";

                                // Same flattened name with a "_subtitles.srt" ending.
                                String subtitlePath = downloadedVideoPath
                                        + Integer.toString(idStream)
                                        + "_"
                                        + Integer.toString(idItem)
                                        + "_"
                                        + videoUrl.replace("/", "_")
                                        .replace(":", "_")
                                        .replace(".mp4", "")
                                        + "_subtitles.srt";

                                MLog.log("Video path : "+videoFilePath);
                                MLog.log("Video URL : "+videoUrl);

                                final String attachmentCaption = attachmentRecord.get(MainActivity.DB_COL_CAPTION);
                                // On tap: show the player, stop anything playing, mark audio or
                                // video, then choose a source from the stored progress.
                                tvVideoText.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        MLog.log("Opening Video Player : "+link);
                                        activity.IS_LIST = false;
                                        caption = attachmentCaption;

                                        player.setVisibility(View.VISIBLE);
                                        rlPlayerContainer.setVisibility(View.VISIBLE);

                                        if (player.isPlaying()) {
                                            player.stop();
                                        }

                                        if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                            activity.IS_AUDIO = true;
                                            expandPlayer();
                                        } else if (link.endsWith("mp4") || link.endsWith("MP4")) {
                                            activity.IS_AUDIO = false;
                                            expandPlayer();
                                        }

                                        MLog.log("Progress : "+isDlFinal);

                                        // No progress, or "0", means nothing is saved, so the link
                                        // is streamed.
                                        if (isDlFinal == null || isDlFinal.equals("") || isDlFinal.equals("0")) {

                                            playOnline(link);

                                        } else {
                                            // At 100 the saved file is played only if it exists
                                            // and has at least 10 bytes. A missing or tiny file
                                            // means streaming instead and dropping the stale
                                            // record, plus the file when it exists.
                                            if (Integer.parseInt(isDlFinal) == 100) {
                                                File file = new File(videoFilePath);
                                                MLog.log("File Path : "+file.getAbsolutePath());
                                                MLog.log("File Exists : "+file.exists());
                                                if (file.exists()) {
                                                    MLog.log("Local File Exists");

                                                    // Files under 10 bytes are treated as a failed
                                                    // download.
                                                    if (file.length() < 10) {
                                                        playOnline(link);

                                                        file.delete();
                                                        // deleteVideoLocalRecord builds its key from the
                                                        // fields idStream, idItem and
                                                        // Productitems_idProductitems.
                                                        deleteVideoLocalRecord();

                                                    } else {
                                                        playLocal();
                                                    }
                                                } else {
                                                    playOnline(link);

                                                    deleteVideoLocalRecord();
                                                }
                                            } else if (Integer.parseInt(isDlFinal) < 100 && Integer.parseInt(isDlFinal) > 0) {

                                                File file = new File(videoFilePath);

                                                // Drop a partial download that is missing or empty
                                                if (!file.exists()){
                                                    deleteVideoLocalRecord();
                                                } else if (file.length() < 10) {
                                                    file.delete();
                                                    deleteVideoLocalRecord();
                                                }
                                                playOnline(link);

                                            }
                                        }

                                    }
                                });
                            }else{

                                // If it is not downloaded

                                final String encryptedPathV = encryptedPath;
                                final String attachmentCaption = attachmentRecord.get(MainActivity.DB_COL_CAPTION);

                                String attachLink = "";

                                // Find the other attachment with the same caption

                                for (int l = 0; l < recordsAttachments.size(); l++) {
                                    final HashMap<String, String> otherAttachmentRecord = recordsAttachments
                                            .get(l);

                                    if(l != j && otherAttachmentRecord.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption)){
                                        attachLink = otherAttachmentRecord.get(MainActivity.DB_COL_URL);
                                    }
                                }

                                // In this branch videoUrl becomes the paired URL rather than link,
                                // and the file names below are built from it.
                                videoUrl = attachLink;
                                final String videoFilePath = downloadedVideoPath
                                        + Integer.toString(idStream)
                                        + "_"
                                        + Integer.toString(idItem)
                                        + "_"
                                        + videoUrl.replace("/", "_")
                                        .replace(":", "_")
                                        .replace(".mp4", "")
                                        + "_video.mp4";

                                String subtitlePath = downloadedVideoPath
                                        + Integer.toString(idStream)
                                        + "_"
                                        + Integer.toString(idItem)
                                        + "_"
                                        + videoUrl.replace("/", "_")
                                        .replace(":", "_")
                                        .replace(".mp4", "")
                                        + "_subtitles.srt";

                                // Progress here is the constant "0", so the first test is true and
                                // every tap goes to playOnline(link).
                                tvVideoText.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        MLog.log("Opening Video Player : "+link);

                                        activity.IS_LIST = false;
                                        caption = attachmentCaption;

                                        player.setVisibility(View.VISIBLE);
                                        rlPlayerContainer.setVisibility(View.VISIBLE);

                                        if (player.isPlaying()) {
                                            player.stop();
                                        }

                                        if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                            activity.IS_AUDIO = true;
                                            expandPlayer();
                                        } else if (link.endsWith("mp4") || link.endsWith("MP4")) {
                                            activity.IS_AUDIO = false;
                                            expandPlayer();
                                        }

                                        MLog.log("Progress : 0");

                                        if ("0" == null || "0".equals("") || "0".equals("0")) {

                                            playOnline(link);

                                        } else {
                                            if (Integer.parseInt("0") == 100) {
                                                File file = new File(videoFilePath);
                                                MLog.log("File Path : "+file.getAbsolutePath());
                                                MLog.log("File Exists : "+file.exists());
                                                if (file.exists()) {
                                                    MLog.log("Local File Exists");

                                                    if (file.length() < 10) {
                                                        playOnline(link);

                                                        file.delete();
                                                        deleteVideoLocalRecord();

                                                    } else {
                                                        playLocal();
                                                    }
                                                } else {
                                                    playOnline(link);

                                                    deleteVideoLocalRecord();
                                                }
                                            } else if (Integer.parseInt("0") < 100 && Integer.parseInt("0") > 0) {

                                                File file = new File(videoFilePath);

                                                // Drop a partial download that is missing or empty
                                                if (!file.exists()){
                                                    deleteVideoLocalRecord();
                                                } else if (file.length() < 10) {
                                                    file.delete();
                                                    deleteVideoLocalRecord();
                                                }
                                                playOnline(link);

                                            }
                                        }

                                    }
                                });
                            }

                            // Download icon. Weight 1 gives it the row's width.
                            ImageView ivDl = new ImageButton(activity.context);
                            LinearLayout.LayoutParams ivDlParams = new LinearLayout.LayoutParams(
                                    0, RelativeLayout.LayoutParams.MATCH_PARENT);
                            ivDlParams.weight = 1;
                            ivDlParams.gravity = Gravity.CENTER;
                            ivDl.setLayoutParams(ivDlParams);
                            ivDl.setPadding(MainActivity.SPACING,
                                    MainActivity.SPACING / 2, MainActivity.SPACING,
                                    MainActivity.SPACING / 2);
                            ivDl.setImageDrawable(getResources().getDrawable(
                                    R.drawable.download));
                            llButton.addView(ivDl);

                            // With a video record, the icon depends on progress: 100 shows a bin
                            // that deletes, anything else opens the downloads screen with the
                            // partial percent.
                            if(recordsVideo.size() > 0){

                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    final HashMap<String, String> videoRecord = recordsVideo
                                            .get(k);

                                    is_downloaded = videoRecord.get(MainActivity.DB_COL_EXTRA_1);
                                    encryptedPath = videoRecord.get(MainActivity.DB_COL_EXTRA_5);

                                }

                                MLog.log("Is Downloaded : "+is_downloaded);

                                // Here null or the text "null" count as 0. Any other value goes to
                                // parseInt.
                                if(is_downloaded == null || is_downloaded.equals("null")){
                                    is_downloadedINT = 0;
                                }else{
                                    is_downloadedINT = Integer.parseInt(is_downloaded);
                                }

                                // A finished download shows the bin icon, which deletes after
                                // confirmation.
                                if(is_downloadedINT == 100){
                                    ivDl.setImageDrawable(getResources().getDrawable(R.drawable.bin));

                                    ivDl.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
                                            builder.setTitle("Confirm");
                                            builder.setMessage(MainActivity.MSG_CONFIRM);

                                            builder.setPositiveButton(MainActivity.MSG_YES, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The ids are read back from this item record's
                                                    // extra columns, and the fields are overwritten with
                                                    // them, before the delete key and the file name are
                                                    // built. The attachment index is this row's own.
                                                    idItem = Integer.parseInt(extra3);
                                                    idStream =  Integer.parseInt(extra2);

                                                    final String downloadedVideoPath = MainActivity.STORAGE_PATH;

                                                    // Named from link, as the download saved it.
                                                    final String videoFilePath = downloadedVideoPath
                                                            + extra2
                                                            + "_"
                                                            + extra3
                                                            + "_"
                                                            + link.replace("/", "_")
                                                            .replace(":", "_")
                                                            .replace(".mp4", "")
                                                            + "_video.mp4";

                                                    String subtitlePath = downloadedVideoPath
                                                            + extra2
                                                            + "_"
                                                            + extra3
                                                            + "_"
                                                            + link.replace("/", "_")
                                                            .replace(":", "_")
                                                            .replace(".mp4", "")
                                                            + "_subtitles.srt";

                                                    // Deletes the saved video file if present. The
                                                    // subtitle path above is built but not touched here.
                                                    File file = new File(videoFilePath);
                                                    MLog.log("File Exists : "+file.exists());
                                                    if (file.exists()) {
                                                        Boolean deleted = file.delete();

                                                        MLog.log("File Deleted : "+deleted);
                                                    }

                                                    // Same four-part key as the lookup for this row,
                                                    // with attachIndex as EXTRA_4, so exactly this row's
                                                    // video record is deleted.
                                                    HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, String.valueOf(idStream));
                                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, String.valueOf(idItem));
                                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(attachIndex));
                                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

                                                    if (dbC != null && dbC.isOpen()) {
                                                        dbC.isAvailale();
                                                        dbC.deleteRecord(mapRecordVideoTitleType);
                                                    }

                                                    // Reload so the row switches back to the download
                                                    // icon. This also restarts the picture thread and
                                                    // the one-second auto-play.
                                                    loadFromLocalDB();
                                                }

                                            });

                                            builder.setNegativeButton(MainActivity.MSG_NO, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Do nothing
                                                }
                                            });

                                            AlertDialog downloadDialog = builder.create();

                                            downloadDialog.show();

                                        }
                                    });

                                }else{

                                    // Partial progress, 0 to 99, passed on so the downloads screen
                                    // can resume or show it.
                                    final int percent = is_downloadedINT;

                                    final String encryptedPathV = encryptedPath;
                                    final String attachmentCaption = attachmentRecord.get(MainActivity.DB_COL_CAPTION);

                                    String attachLink = "";

                                    for (int l = 0; l < recordsAttachments.size(); l++) {
                                        final HashMap<String, String> otherAttachmentRecord = recordsAttachments
                                                .get(l);

                                        if(l != j && otherAttachmentRecord.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption)){
                                            attachLink = otherAttachmentRecord.get(MainActivity.DB_COL_URL);
                                        }
                                    }

                                    final String attachLinkV = attachLink;
                                    // First shrinks the player through butDown's listener, then
                                    // adds FragmentSectionDownloads over ll_body on the back
                                    // stack.
                                    ivDl.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            butDown.performClick();

                                            MLog.log("Download Clicked");
                                            FragmentTransaction fragmentTransaction = activity.fragMgr
                                                    .beginTransaction();
                                            FragmentSectionDownloads fragment = new FragmentSectionDownloads();

                                            fragment.idItem = idItem;
                                            fragment.idStream = idStream;
                                            // "V" for video and "A" for audio, from the link
                                            // suffix.
                                            if (link.endsWith("MP4") || link.endsWith("mp4")) {
                                                fragment.opt = "V";
                                            } else if (link.endsWith("MP3") || link.endsWith("mp3")) {
                                                fragment.opt = "A";
                                            }
                                            fragment.title = title;
                                            fragment.desc1 = subtitle;
                                            // Both URLs get the paired attachment found by
                                            // caption.
                                            fragment.attachmentUrl = attachLinkV;
                                            fragment.subTItleURL = attachLinkV;
                                            fragment.videoCaption = attachmentCaption;
                                            fragment.videoUrl = link;
                                            fragment.percentDownload = percent + "";
                                            fragment.encryptedPath = encryptedPathV;
                                            // Attachment index as text, so the downloads screen
                                            // writes the same EXTRA_4 value this page looks up.
                                            fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                            // add rather than replace: this fragment stays
                                            // underneath, and Back pops the downloads screen.
                                            fragmentTransaction
                                                    .add(R.id.ll_body,
                                                            fragment,
                                                            MainActivity.SCREEN_SECTION_DOWNLOAD)
                                                    .addToBackStack(
                                                            MainActivity.SCREEN_SECTION_DOWNLOAD)
                                                    .commit();
                                        }
                                    });

                                }
                            }else{

                                // recordsVideo is empty in this branch, so the loop body never
                                // runs and encryptedPath keeps the empty reset value.
                                for (int k = 0; k < recordsVideo.size(); k++) {
                                    final HashMap<String, String> videoRecord = recordsVideo
                                            .get(k);

                                    encryptedPath = videoRecord.get(MainActivity.DB_COL_EXTRA_5);
                                }

                                final String encryptedPathV = encryptedPath;
                                final String attachmentCaption = attachmentRecord.get(MainActivity.DB_COL_CAPTION);

                                String attachLink = "";

                                for (int l = 0; l < recordsAttachments.size(); l++) {
                                    final HashMap<String, String> otherAttachmentRecord = recordsAttachments
                                            .get(l);

                                    if(l != j && otherAttachmentRecord.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption)){
                                        attachLink = otherAttachmentRecord.get(MainActivity.DB_COL_URL);
                                    }
                                }

                                final String attachLinkV = attachLink;
                                ivDl.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        butDown.performClick();

                                        MLog.log("Download Clicked");
                                        FragmentTransaction fragmentTransaction = activity.fragMgr
                                                .beginTransaction();
                                        FragmentSectionDownloads fragment = new FragmentSectionDownloads();

                                        fragment.idItem = idItem;
                                        fragment.idStream = idStream;
                                        if (link.endsWith("MP4") || link.endsWith("mp4")) {
                                            fragment.opt = "V";
                                        } else if (link.endsWith("MP3") || link.endsWith("mp3")) {
                                            fragment.opt = "A";
                                        }
                                        fragment.title = title;
                                        fragment.attachmentUrl = attachLinkV;
                                        fragment.subTItleURL = attachLinkV;
                                        fragment.videoCaption = attachmentCaption;
                                        fragment.videoUrl = link;
                                        // No video record means no progress, so an empty percent
                                        // is passed on.
                                        fragment.percentDownload = "";
                                        fragment.encryptedPath = encryptedPathV;
                                        fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                        fragmentTransaction
                                                .add(R.id.ll_body,
                                                        fragment,
                                                        MainActivity.SCREEN_SECTION_DOWNLOAD)
                                                .addToBackStack(
                                                        MainActivity.SCREEN_SECTION_DOWNLOAD)
                                                .commit();
                                    }
                                });
                            }

                            llContainer.addView(llButton);

                        }
                    }

                    // Cleared on every reload so pause points do not pile up across reloads.
                    interPause.clear();

                    // Interstitial pause points, "m:ss" separated by commas
                    if (!extra7.equals("")) {
                        // "1:30,0:45,2" becomes 90000, 45000 and 120000 ms.
                        String[] intervals = extra7.split(",");
                        if (intervals.length > 0) {
                            for (int t = 0; t < intervals.length; t++)
                            {
                                String[] time = intervals[t].split(":");
                                if (time.length > 0) {
                                    Long tempInt = Long.parseLong(time[0]) * 60000;
                                    if (time.length > 1) {
                                        // Seconds are added only when they are at most 60, so
                                        // "1:75" gives 60000 and "1:60" gives 120000.
                                        if (Integer.parseInt(time[1]) <= 60) {
                                            tempInt += Long.parseLong(time[1]) * 1000;
                                        }
                                    }
                                    interPause.add(tempInt);
                                }
                            }
                        }

                        MLog.log("Intervals : " + interPause.toString());
                    }

                    // Ascending order lets handlerRunnable check only the head, e.g. [90000,
                    // 45000] becomes [45000, 90000].
                    Collections.sort(interPause, new Comparator<Long>() {
                        @Override
                        public int compare(Long lhs, Long rhs) {
                            return lhs.compareTo(rhs);
                        }
                    });

                    /*
                     * Filling Maps Link
                     */

                    for (int j = 0; j < recordsLocations.size(); j++) {

                        // Each location becomes a row that opens MAPS_PREFIX plus the location
                        // text with an ACTION_VIEW intent.
                        final HashMap<String, String> locationRecord = recordsLocations
                                .get(j);
                        // Spaces are removed, so "12.3, 45.6" becomes "12.3,45.6" before being
                        // appended.
                        final String location = MainActivity.MAPS_PREFIX + locationRecord.get(MainActivity.DB_COL_LOCATION).replaceAll(" ", "");

                        LinearLayout llButton = new LinearLayout(activity.context);
                        llButton.setOrientation(LinearLayout.HORIZONTAL);
                        llButton.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        llButtonParams.setMargins(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);

                        llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));

                        llButton.setLayoutParams(llButtonParams);
                        llButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The app-level flag is set before an outside activity is started.
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                                startActivity(browserIntent);
                            }
                        });

                        TextView tvIcon = new TextView(activity.context);
                        LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
                                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Icon weight 1 and text weight 6 split the row into 1/7 and 6/7.
                        tvIconParams.weight = 1;
                        tvIcon.setLayoutParams(tvIconParams);
                        tvIcon.setPadding(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);

                        tvIcon.setTextColor(getResources().getColor(
                                R.color.white));
                        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                        tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_LOCATION));
                        tvIcon.setTypeface(activity.tf);
                        tvIcon.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        llButton.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 6;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);

                        tvText.setTextColor(getResources().getColor(
                                R.color.white));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);

                        tvText.setText(locationRecord
                                .get(MainActivity.DB_COL_CAPTION));
                        tvText.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        tvText.setLines(2);

                        llButton.addView(tvText);

                        llContainer.addView(llButton);

                    }

                    /*
                     * Filling Contacts
                     */

                    for (int j = 0; j < recordsContacts.size(); j++) {

                        // Each contact row opens the system insert-contact screen, prefilled with
                        // the name, a work email and a work phone.
                        final HashMap<String, String> contactRecord = recordsContacts
                                .get(j);

                        final String name = contactRecord.get(MainActivity.DB_COL_NAME);
                        final String email = contactRecord.get(MainActivity.DB_COL_EMAIL);
                        final String phone = contactRecord.get(MainActivity.DB_COL_PHONE);

                        LinearLayout llButton = new LinearLayout(activity.context);
                        llButton.setOrientation(LinearLayout.HORIZONTAL);
                        llButton.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        llButtonParams.setMargins(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);

                        llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                        llButton.setLayoutParams(llButtonParams);
                        llButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                                        .putExtra(ContactsContract.Intents.Insert.NAME, name)
                                        .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                        .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                                        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                startActivity(intent);
                            }
                        });

                        TextView tvIcon = new TextView(activity.context);
                        LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(
                                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tvIconParams.weight = 1;
                        tvIcon.setLayoutParams(tvIconParams);
                        tvIcon.setPadding(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);
                        tvIcon.setTextColor(getResources().getColor(
                                R.color.white));
                        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                        tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_CONTACT));
                        tvIcon.setTypeface(activity.tf);
                        tvIcon.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        llButton.addView(tvIcon);

                        TextView tvText = new TextView(activity.context);
                        LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(
                                0, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        tvTextParams.weight = 6;
                        tvText.setLayoutParams(tvTextParams);
                        tvText.setPadding(MainActivity.SPACING,
                                MainActivity.SPACING, MainActivity.SPACING,
                                MainActivity.SPACING);
                        tvText.setTextColor(getResources().getColor(
                                R.color.white));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);

                        tvText.setText(contactRecord
                                .get(MainActivity.DB_COL_NAME));
                        tvText.setGravity(Gravity.CENTER_HORIZONTAL
                                | Gravity.CENTER_VERTICAL);
                        tvText.setLines(2);

                        llButton.addView(tvText);

                        llContainer.addView(llButton);
                    }

                    MLog.log("Attachments count = " + recordsAttachments.size());

                }

                // Auto-start the last media button after a short delay
                Handler newHandler = new Handler();
                // After one second the last media button built is clicked, which starts playback
                // without user input. If no media row was built in this load, tvVideoText keeps an
                // earlier button or stays null, and then nothing happens.
                newHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MLog.log("Running Handler");
                        if(tvVideoText!=null)
                            tvVideoText.performClick();
                    }
                }, 1000);

            }

        } catch (IllegalStateException e) {
        }

    }

    /**
     * Stops playback, hides the player container and hands the screen back to the list.
     */
    public void closePlayerView() {
        if (player.isPlaying()) {
            player.stop();
        }

        rlPlayerContainer.setVisibility(View.GONE);

        activity.IS_AUDIO = false;
        activity.IS_LIST = true;
    }


    /**
     * Streams from the given URL. The parameter shadows the videoUrl field. OFFLINE is cleared,
     * and onPrepared later turns on autoplay. Exceptions are printed, not rethrown.
     */
    void playOnline(String videoUrl){
        try {
            OFFLINE = false;
            MLog.log("Executing PlayOnline : "+videoUrl);
            player.setVisibility(View.VISIBLE);
            if (player.isPlaying()) {
                player.stop();
            }

            Uri attatchUri = Uri.parse(videoUrl);
            player.setSource(attatchUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Local playback: the record's encrypted path goes into the static field, and AsyncDecode
     * swaps in a new player sourced from that file.
     */
    void playLocal(){
        MLog.log("Executing PlayLocal");
        player.setVisibility(View.VISIBLE);
        if (player.isPlaying()) {
            player.stop();
        }

        OFFLINE = true;

        savedEnryptedfilePath = encryptedPath;
        new AsyncDecode().execute();

    }

    /**
     * Deletes the video record matching the fields idStream, idItem and
     * Productitems_idProductitems, if the database is open.
     */
    void deleteVideoLocalRecord(){
        HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, idStream + "");
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, idItem + "");
        mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, Productitems_idProductitems);
        mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            dbC.deleteRecord(mapRecordVideoTitleType);
        }
    }

    /**
     * Shrinking for audio is done by the activity.
     */
    void reducePlayer() {
        activity.resizePlayerAudio();
    }

    /**
     * Small player: half the screen width and a third of it in height, e.g. 540 by 360 for width
     * 1080. It also hides the scroll view and buttons and clears IS_PLAYER_BIG.
     */
    public void resizePlayer() {
        sv.setVisibility(View.GONE);
        butDown.setVisibility(View.GONE);
        butClose.setVisibility(View.GONE);

        if (player.isControlsShown()) {
            player.hideControls();
        }

        RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = MainActivity.SCREEN_WIDTH / 3;
        plParams.width = MainActivity.SCREEN_WIDTH / 2;

        activity.IS_PLAYER_BIG = false;
    }
    
    /**
     * Audio bar: full width and 50 dp high, with the list and buttons hidden. IS_PLAYER_BIG is
     * left unchanged.
     */
    public void resizePlayerAudio() {
        sv.setVisibility(View.GONE);
        butDown.setVisibility(View.GONE);
        butClose.setVisibility(View.GONE);

        if (player.isControlsShown()) {
            player.hideControls();
        }

        RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = activity.dpToPixels(50) ;
        plParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    }
    
    /**
     * Restores the list and buttons, with a 300 dp player pinned to the top.
     */
    public void maximizePlayer() {
        sv.setVisibility(View.VISIBLE);
        butDown.setVisibility(View.VISIBLE);
        butClose.setVisibility(View.VISIBLE);

       RelativeLayout.LayoutParams plParams = (RelativeLayout.LayoutParams) player
                .getLayoutParams();
        plParams.height = activity.dpToPixels(300);
        plParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        
        plParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    }

    /**
     * Only sets the flag. The actual sizing is done by the maximize or resize methods.
     */
    void expandPlayer() {
        activity.IS_PLAYER_BIG = true;
    }

    /**
     * Playback has begun, so butDown may shrink the player and interstitial polling starts.
     */
    @Override
    public void onStarted(EasyVideoPlayer player) {
        activity.STOP_BACK = false;
        activity.IS_PLAYING = true;
        interHandler.post(handlerRunnable);
        MLog.log("Player Started");
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
        if (OFFLINE && decryptedFile.exists()) {

        }
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    /**
     * Runs when the source is ready. It seeks to a position saved during a player swap, turns on
     * autoplay, and uses the audio bar when the field videoUrl ends in mp3.
     */
    @Override
    public void onPrepared(EasyVideoPlayer player) {

        MLog.log("Player Prepared");

        if (activity != null && videoUrl != null) {
            if (progressofvideo != 0)
                player.seekTo(progressofvideo);

            player.setAutoPlay(true);
            if (videoUrl.endsWith("mp3") || videoUrl.endsWith("MP3")) {
                activity.resizePlayerAudio();
            }
        }
    }

    @Override
    public void onBuffering(int percent) {
        Log.d("EVP-Sample", "onBuffering(): " + percent + "%");
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    /**
     * Handler for the position polling. It is created with the fragment, so it runs on that
     * thread's Looper.
     */
    Handler interHandler = new Handler();
    // Polls the playback position and shows the interstitial at the next pause point
    Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {

            // Current position in milliseconds. At -1 the polling stops.
            int pos = player.getCurrentPosition();

            MLog.log("Position : " + pos);

            // With no pause points left, the runnable is not posted again, so polling ends.
            if (interPause.size() > 0) {
                Long interval = interPause.get(0);

                MLog.log("Next interval : " + interval);

                // Once the head point is reached and an ad is loaded, the point is removed,
                // playback pauses and the ad shows. If no ad is loaded, the point stays and the
                // check repeats every 100 ms. For [45000, 90000] at 45020, the ad shows and 90000
                // remains.
                if (pos >= interval) {
                    if (activity.mInterstitialAd.isLoaded()) {
                        interPause.remove(0);
                        player.pause();
                        activity.app.AD_INTER_CLICKED = true;
                        activity.mInterstitialAd.show();
                    }
                }

                // Repeats every 100 ms while the position is valid.
                if (player != null && pos != -1) {
                    interHandler.postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * At the end of playback, polling stops, the player resets and a new details fragment opens
     * the next item of the same stream.
     */
    @Override
    public void onCompletion(EasyVideoPlayer player) {

        interHandler.removeCallbacks(handlerRunnable);

        player.reset();

        // Get current stream
        HashMap<String, String> streamQuery = new HashMap<String, String>();
        streamQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM
        );
        streamQuery.put(MainActivity.DB_COL_SRV_ID, String.valueOf(idStream));

        ArrayList<HashMap<String, String>> recordsItems = null;
        String _idStream = null;

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            _idStream = dbC.retrieveId(streamQuery);
            recordsItems = dbC.retrieveRecords(streamQuery);

        }

        // Expects the stream record to exist.
        HashMap<String, String> streamRecord = recordsItems.get(0);

        // Create Item query
        HashMap<String, String> itemQuery = new HashMap<String, String>();
        itemQuery.put(MainActivity.DB_COL_TYPE,
                MainActivity.DB_RECORD_TYPE_ITEM);
        // No server-id filter, so this returns every item of the stream in database order.
        itemQuery.put(MainActivity.DB_COL_FOREIGN_KEY, _idStream);

        recordsItems = null;

        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailale();
            recordsItems = dbC.retrieveRecords(itemQuery);
        }

        int idItemNext = 0;

        // Finds the current item and takes the next index, wrapping at the end. For server ids
        // [11, 12, 13] and idItem 13 the next is index 0, id 11. An id not in the list also gives
        // 0.
        for (int i = 0; i < recordsItems.size(); i++) {
            HashMap<String, String> mapItems = recordsItems.get(i);
            if (("" + idItem).equals(mapItems.get(MainActivity.DB_COL_SRV_ID))) {
                if (i == recordsItems.size() - 1) {
                    idItemNext = 0;
                } else {
                    idItemNext = i + 1;
                }
            }
        }

        // Note that idItemNext holds a list index, not a server id.
        HashMap<String, String> mapItemsNext = recordsItems.get(idItemNext);

        // Load the next video
        FragmentSectionItemDetails fragment = new FragmentSectionItemDetails();
        fragment.idItem = Integer.parseInt(mapItemsNext.get(MainActivity.DB_COL_SRV_ID));
        fragment.idStream = idStream;
        // The next fragment is added to ll_down without a back-stack entry. This instance is not
        // removed here.
        activity.fragMgr.beginTransaction()
                .add(R.id.ll_down, fragment,
                        MainActivity.SCREEN_SECTION_ITEM_DETAILS)
                .commit();
        }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    /**
     * All work runs on the main thread in onPreExecute and onPostExecute. doInBackground returns
     * an empty string at once, so onPostExecute follows straight after.
     */
    private class AsyncDecode extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MLog.log("Executing AsyncDecode");
            final String downloadeddecryptedPath = MainActivity.STORAGE_PATH;
            // Same flattened name scheme as the play rows, built from the field videoUrl.
            final String decrypted_videoFile = Integer.toString(idStream)
                            + "_"
                            + Integer.toString(idItem)
                            + "_"
                            + videoUrl.replace("/", "_")
                            .replace(":", "_")
                            .replace(".mp4", "") + "_video.mp4";

            File decrfolder = new File(downloadeddecryptedPath);

            // mkdir creates only the last directory of the path.
            if (!decrfolder.exists()) {
                decrfolder.mkdir();
            }


            savedDeryptedfilePath = downloadeddecryptedPath + decrypted_videoFile;

            // Both File objects are built from savedEnryptedfilePath, the path playLocal copied
            // from the video record.
            encryptedFile = new File(savedEnryptedfilePath);
            decryptedFile = new File(savedEnryptedfilePath);

        }

        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            MLog.log("File Decrypted : "+ decryptedFile.exists());
            MLog.log("Decrypted File Path : "+decryptedFile.getAbsolutePath());

            // Replace the player with a fresh instance playing the local file

            if (player.isPlaying()) {
                progressofvideo = player.getCurrentPosition();
                player.stop();
                rlPlayerContainer.removeView(player);
                player = (EasyVideoPlayer) activity.getLayoutInflater()
                        .inflate(R.layout.player_layout, null);
                rlPlayerContainer.addView(player, 0);
                // The new player needs the callback, the listeners and the fullscreen button set
                // up again, in this order.
                player.setCallback(FragmentSectionItemDetails.this);

                initUIListeners();
                activateFullScreenButton();

                player.setSource(Uri.fromFile(decryptedFile));
                player.setAutoPlay(true);
            } else {
                rlPlayerContainer.removeView(player);
                player = (EasyVideoPlayer) activity.getLayoutInflater()
                        .inflate(R.layout.player_layout, null);
                rlPlayerContainer.addView(player, 0);
                player.setCallback(FragmentSectionItemDetails.this);

                initUIListeners();
                activateFullScreenButton();

                player.setSource(Uri.fromFile(decryptedFile));
            }
        }
    }

    /**
     * Message code 2 triggers a full reload. Every other code is ignored.
     */
    protected Handler displayHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 2:
                    loadFromLocalDB();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Receives the downloaded bitmap on the handler's thread, with msg.what set to the target view
     * id. A message with what -1 comes from a thread name with no id and is ignored.
     */
    protected Handler threadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what != -1) {
                Bitmap bmp = (Bitmap) msg.obj;

                // One fixed temporary file, overwritten for each picture, is what
                // ZoomImageActivity is given.
                final String filePath = MainActivity.STORAGE_PATH + "/" + "tempimg";

                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }

                FileOutputStream out;

                try {
                    out = new FileOutputStream(file.getAbsolutePath());
                    // A null bitmap makes compress throw. The catch prints it, and the else branch
                    // below shows the cover.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bmp != null) {

                    // Looks up the view whose id came in msg.what, which is IV_ID_PREFIX for this
                    // page's picture.
                    ImageView iv = (ImageView) v
                            .findViewById(msg.what);
                    iv.setImageBitmap(bmp);

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.app.ISGOINGOUTOFAPP = true;
                            Intent intent = new Intent(activity, ZoomImageActivity.class);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, filePath);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT, false);
                            intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE, zoomableStr);
                            startActivity(intent);
                        }

                    });

                } else {
                    ImageView iv = (ImageView) v
                            .findViewById(msg.what);

                    // getResources throws IllegalStateException once the fragment is detached,
                    // which is caught here.
                    try{
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.app.ISGOINGOUTOFAPP = true;
                                Intent intent = new Intent(activity, ZoomImageActivity.class);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY, filePath);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT, false);
                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE, zoomableStr);
                                startActivity(intent);

                            }

                        });
                    }catch(IllegalStateException iex){

                    }
                }

                // Hides the progress strip once the picture attempt ends, whether or not it
                // succeeded.
                if(rlLoading!=null){
                    rlLoading.setVisibility(View.GONE);
                }
            }

        }

    };


    /////////////////////////////////////////////////////////
    // Background thread

    @Override
    public void run() {
        // Gives this worker thread a Looper. Looper.loop is never called, so run still returns
        // after the download.
        Looper.prepare();
        final Thread t = Thread.currentThread();
        // Thread name is "<file>;<imageViewId>"
        String[] strArr = t.getName().split(";");
        // The thread name's first part is appended to UPLOADS, so "pic.jpg;4000" fetches UPLOADS +
        // "/pic.jpg" into view 4000.
        String url = MainActivity.UPLOADS + "/" + strArr[0];

        // ImageProcessingFunctions is given handlerProgress for progress reports, and the bitmap
        // is sampled to at most IMG_DETAIL_MAX_SIZE on each side.
        final ImageProcessingFunctions ipf = new ImageProcessingFunctions(activity.context, handlerProgress);
        Bitmap bmp = ipf.decodeSampledBitmapFromStreamWithProgress(url, MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);

        // With an id, the bitmap goes to threadHandler. sendMessage from this worker enqueues the
        // message on the thread that created threadHandler.
        if (strArr.length > 1) {
            final int id = Integer.parseInt(strArr[1]);
            Message msg = new Message();
            msg.obj = bmp;
            msg.what = id;
            MLog.log("Sending message to "+id);
            threadHandler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = -1;
            MLog.log("Sending message to -1");
            threadHandler.sendMessage(msg);
        }

        // A second PNG copy is saved under STORAGE_PATH, named after the picture path. The quality
        // value is ignored for PNG.
        final String filePath = MainActivity.STORAGE_PATH + "/" + strArr[0];

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out;


        try {
            out = new FileOutputStream(file.getAbsolutePath());
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The run-flag hook from ZCRunnable has no effect here.
     */
    @Override
    public void setRunFlag(Boolean value) {

    }

    /////////////////////////////////////////////////////////

    Handler handlerProgress = new Handler() {
        // msg.what is a percent from 0 to 100, matching the bar's max. IllegalStateException while
        // updating is swallowed.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                progress.setProgress(msg.what);
                MLog.log("Progress = "+msg.what);
            } catch (IllegalStateException ex) {

            }
        };
    };
}
