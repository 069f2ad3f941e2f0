/*
 * Shows the detail screen for one stream item. It posts the item's stream and item ids to the
 * streams vector API on a worker thread, then builds the whole view tree in code from the JSON
 * reply. The run method serves two kinds of worker thread, told apart only by the thread's name: a
 * query thread hands the reply text to queryHandler, and a picture thread hands a decoded bitmap
 * to threadHandler. Both handlers are bound to the looper of the thread that creates the fragment,
 * so every view change happens there and not on the worker threads. Callers set idStream and
 * idItem before the view is created, because onCreateView starts the query at once.
 */
package com.beltator.ramayanvideostories.sections;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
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

import com.beltator.ramayanvideostories.FragmentMeta;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.ZoomImageActivity;
import com.beltator.ramayanvideostories.interfaces.ZCFragmentLifecycle;
import com.beltator.ramayanvideostories.interfaces.ZCRunnable;
import com.beltator.ramayanvideostories.loading.ThreadStreams;
import com.beltator.ramayanvideostories.utilities.ImageProcessingFunctions;
import com.beltator.ramayanvideostories.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the Runnable for every worker thread it starts, so the only thing that tells a
 * thread its job is the name given to it before start.
 */
public class FragmentSectionsSelectedDetail extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable {

    /**
     * Base for ids given to generated picture views: element i of the reply gets IV_ID_PREFIX + i,
     * so the first is 4000. threadHandler looks up ids of 8000 or less in this fragment's own
     * view, so generated ids must stay in that range to be found there.
     */
    int IV_ID_PREFIX = 4000;
    /**
     * Index into an item's picture list of the one shown. Nothing here changes it from 0, so the
     * first picture is used; it must be below the picture count, or the list lookup throws
     * IndexOutOfBoundsException.
     */
    int picIndex = 0;
    /**
     * Both ids are set by the caller before the view is created. prepareQuery writes them unquoted
     * into the query vector, so to keep that vector valid JSON each should be a number, e.g. 5 and
     * 12 give [[5, 12]].
     */
    public String idStream = "";
    public String idItem = "";
    /**
     * Text before the first ';' in a query thread's name. run compares the name's first part with
     * it, and any thread whose first part differs is treated as a picture download.
     */
    String TH_SELECTED = "selected";
    /**
     * Each start replaces the reference, so these hold only the most recently started query and
     * picture threads.
     */
    Thread thQuery, thPictDownload;
    Boolean RUN_FLAG = false;
    /**
     * Passed to ZoomImageActivity as IMAGE_INTENT_ZOOMABLE when the picture is tapped; nothing in
     * this file assigns it.
     */
    String zoomableStr = "";

    int offset = 0;
    ArrayList<HashMap<String, String>> recordsBannerItems;
    int bannerCounter = 0, bannerMax = 0;
    Timer timer;
    protected Thread threadLoadMoreChecker;

    ProgressBar progress;
    RelativeLayout rlLoading;
    TextView tvMore;
    LinearLayout llContainer;
    ScrollView sv;


    /**
     * Puts a bitmap into the ImageView whose id is msg.what. Ids above 8000 are searched in the
     * whole activity, all others in this fragment's view v, so a picture id of 4000 resolves
     * inside v. A null bitmap shows the launcher icon instead; queryHandler sends null for an
     * empty picture path. If no view has that id, findViewById returns null and the resulting
     * NullPointerException is logged with the id and dropped.
     */
    protected Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MLog.log("Displaying = " + msg.what);
            try {

                // An IllegalStateException raised while setting the image or reading resources is
                // dropped silently, leaving whatever the view showed before.
                try {
                    Bitmap bmp = (Bitmap) msg.obj;

                    if (bmp != null) {
                        ImageView iv;
                        // 8000 splits the two lookup scopes, so the ids chosen by senders decide
                        // which tree is searched.
                        if (msg.what > 8000) {
                            iv = (ImageView) activity.findViewById(msg.what);
                            MLog.log("Displaying into = " + iv);
                            iv.setImageBitmap(bmp);
                        }else

                        {
                            iv = (ImageView) v.findViewById(msg.what);
                            MLog.log("Displaying into = " + iv);
                            iv.setImageBitmap(bmp);
                        }
                    } else {
                        ImageView iv = (ImageView) v.findViewById(msg.what);
                        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                    }
                } catch (IllegalStateException e) {

                }
            } catch (NullPointerException e) {
                MLog.log("Null pointer " + msg.what);
            }
        }
    };

    /**
     * Rebuilds llContainer from the raw reply string sent by the query thread. The container is
     * cleared and made white before parsing, so a reply whose result is not "success" leaves an
     * empty white screen. value holds a JSON array; each element carries idStream, idItem and a
     * result object with items, pictures, urls, locations, contacts and attachments. Views are
     * added in order: picture row, title, subtitle, one row per media attachment, content text,
     * location rows, then contact rows.
     */
    Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An IllegalStateException from any step below is dropped, ending the rebuild with
            // whatever views were already added.
            try {
                llContainer.removeAllViews();
                llContainer.setBackgroundColor(getResources().getColor(R.color.white));
                String response = (String) msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.getString("result").equals("success")) {
                        String value = jsonObj.getString("value");
                        MLog.log("Value = " + value);
                        JSONArray jsonArr = new JSONArray(value);
                        // The query asks for one [idStream, idItem] pair. Each element of the
                        // reply clears llContainer again before drawing, so with several elements
                        // only the last one remains on screen. Element i's picture view gets id
                        // IV_ID_PREFIX + i.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            int imgPrefix = IV_ID_PREFIX + i;

                            JSONObject jsonObj1 = jsonArr.getJSONObject(i);
                            // These locals shadow the fields of the same names. The DB lookup and
                            // all click handlers below use them.
                            String idStream = jsonObj1.getString("idStream");
                            String idItem = jsonObj1.getString("idItem");
                            // From here jsonObj1 is the element's result object; each
                            // getJSONObject or getJSONArray below throws JSONException when its
                            // key is missing, which stops the rebuild.
                            jsonObj1 = jsonObj1.getJSONObject("result");
                            JSONObject jsonObjItems = jsonObj1.getJSONObject("items");
                            JSONArray jsonArrPictures = jsonObj1.getJSONArray("pictures");
                            JSONArray jsonArrURLs = jsonObj1.getJSONArray("urls");
                            JSONArray jsonArrLocations = jsonObj1.getJSONArray("locations");
                            JSONArray jsonArrContacts = jsonObj1.getJSONArray("contacts");
                            JSONArray attachmentsArray = jsonObj1.getJSONArray("attachments");
                            String title = jsonObjItems.getString("title");
                            String desc1 = jsonObjItems.getString("subtitle");
                            String content = jsonObjItems.getString("content");
                            String extra1 = jsonObjItems.getString("extra1");
                            String extra2 = jsonObjItems.getString("extra2");
                            String extra3 = jsonObjItems.getString("extra3");
                            // These three results are not kept; each call still requires its key,
                            // since getString throws JSONException when a key is missing.
                            jsonObjItems.getString("extra10");
                            jsonObjItems.getString("extra4");
                            jsonObjItems.getString("extra5");
                            // timestampPublish is decimal text read as epoch milliseconds; text
                            // that is not a number throws NumberFormatException.
                            Long time = Long.parseLong(jsonObjItems.getString("timestampPublish"));
                            Date tsDate = new Date(time);
                            // Formatted with the device's default locale and time zone: day, short
                            // month name and four-digit year, then a 12-hour hh:mm time with an
                            // AM/PM marker.
                            String timestamp = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(tsDate);

                            MLog.log("IdStream = " + idStream + ", IdItem = " + idItem);
                            MLog.log("Title = " + title);
                            MLog.log("Extra 1 = " + extra1);
                            MLog.log("Extra 2 = " + extra2);
                            MLog.log("Extra 3 = " + extra3);


                            // Side padding for the text rows, in pixels: a 1080-pixel-wide screen
                            // gives 1080/32 = 33, since integer division drops the fraction.
                            final int imgMargin = MainActivity.SCREEN_WIDTH/32;
                            LinearLayout.LayoutParams lParamsMatch = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            // Clears again for this element, dropping the views an earlier element
                            // of the array added.
                            llContainer.removeAllViews();

                            LinearLayout llRowPicture = new LinearLayout(activity.context);
                            llRowPicture.setOrientation(LinearLayout.HORIZONTAL);
                            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llRowPicture.setLayoutParams(paramsLL);
                            llRowPicture.setBackgroundColor(getResources().getColor(R.color.white));
                            llContainer.addView(llRowPicture);

                            // The picture sits in a RelativeLayout so the share label can be laid
                            // over its bottom-right corner.
                            RelativeLayout rlPicture = new RelativeLayout(activity.context);
                            LinearLayout.LayoutParams llPicParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            rlPicture.setLayoutParams(llPicParams);
                            llRowPicture.addView(rlPicture);

                            // The picture view starts with the cover drawable on an orange
                            // background, and threadHandler replaces it when a bitmap arrives. Its
                            // height is capped at a third of the screen, e.g. 640 on a
                            // 1920-pixel-tall screen; the cap only takes effect because
                            // adjustViewBounds is also on.
                            final ImageView iv_item = new ImageView(activity.context);
                            RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            iv_item.setLayoutParams(ivParams);
                            iv_item.setMaxHeight(MainActivity.SCREEN_HEIGHT/3);
                            iv_item.setBackgroundColor(getResources().getColor(R.color.orange));
                            // This id is how threadHandler finds the view. The messages below are
                            // addressed to IV_ID_PREFIX, which equals this id for the first
                            // element (i = 0).
                            iv_item.setId(imgPrefix);
                            iv_item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv_item.setImageDrawable(getResources().getDrawable(R.drawable.cover));
                            iv_item.setAdjustViewBounds(true);
                            rlPicture.addView(iv_item);

                            rlLoading = new RelativeLayout(activity.context);
                            RelativeLayout.LayoutParams rlLoadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MainActivity.SCREEN_HEIGHT/3);
                            rlLoading.setLayoutParams(rlLoadingParams);
                            rlLoading.setBackgroundColor(getResources().getColor(R.color.light_black));
                            progress = new ProgressBar(activity.context);
                            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(MainActivity.SCREEN_WIDTH/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            progress.setLayoutParams(progressParams);
                            progress.setDrawingCacheBackgroundColor(getResources().getColor(R.color.white));
                            progress.setIndeterminate(true);
                            progress.setClickable(false);
                            rlLoading.setVisibility(View.GONE);

                            // Two parallel lists: each picture's server-relative path, and the
                            // local file expected for it under STORAGE_PATH. With no pictures,
                            // picture stays empty and the cover drawable remains.
                            ArrayList<String> arrPictures = new ArrayList<String>();
                            ArrayList<String> arrPicFilepath = new ArrayList<String>();
                            String picture = "";
                            if (jsonArrPictures.length() > 0) {
                                for (int j = 0; j < jsonArrPictures.length(); j++) {
                                    JSONObject tempPicture = jsonArrPictures.getJSONObject(j);
                                    arrPictures.add(tempPicture.getString("pathProcessed"));
                                    arrPicFilepath.add(MainActivity.STORAGE_PATH+"/"+tempPicture.getString("pathProcessed"));
                                }
                                MLog.log("Pictures Found : " + arrPictures.size());

                                // Only the picture at picIndex is shown. A local copy is decoded
                                // right here at IMG_DETAIL_MAX_SIZE and passed through
                                // threadHandler, and only then does the picture get a tap handler.
                                // Without a local copy a picture thread fetches it instead, and
                                // that image gets no tap handler.
                                picture = arrPictures.get(picIndex);
                                if(picture.length() > 0) {
                                    MLog.log("Picture = " + picture + ", index = " + picIndex);

                                    if (activity.checkIfExistsInExternalStorage(picture) == true) {
                                        Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromFile(arrPicFilepath.get(picIndex),  MainActivity.IMG_DETAIL_MAX_SIZE, MainActivity.IMG_DETAIL_MAX_SIZE);
                                        Message msg1 = new Message();
                                        msg1.obj = bmp;
                                        msg1.what = IV_ID_PREFIX;
                                        threadHandler.sendMessage(msg1);

                                        // The tap opens the local file in ZoomImageActivity.
                                        // picIndex is read when the tap happens, not when the
                                        // listener is built.
                                        iv_item.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // ISGOINGOUTOFAPP is raised before each intent this
                                                // screen starts: zoom, share, map and contact
                                                // insert, but not before the fragment transactions
                                                // of the play and download buttons.
                                                activity.app.ISGOINGOUTOFAPP = true;
                                                Intent intent = new Intent(activity,ZoomImageActivity.class);
                                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_KEY,arrPicFilepath.get(picIndex));
                                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_TRYOUT,false);
                                                intent.putExtra(ZoomImageActivity.IMAGE_INTENT_ZOOMABLE,zoomableStr);
                                                startActivity(intent);
                                            }
                                        });
                                    }else
                                    {
                                        // The thread name carries the path and target view id as
                                        // path;4000. run splits it on ';', so a picture path must
                                        // not contain ';'.
                                        thPictDownload = new Thread(FragmentSectionsSelectedDetail.this);
                                        thPictDownload.setName(picture + ";" + IV_ID_PREFIX);
                                        thPictDownload.start();
                                    }
                                }else{
                                    // An empty path sends a null bitmap, so threadHandler shows
                                    // the launcher icon in place of the cover.
                                    Message msg1 = new Message();
                                    msg1.obj = null;
                                    msg1.what = IV_ID_PREFIX;
                                    MLog.log("Sending message to "+msg1.what);
                                    threadHandler.sendMessage(msg1);
                                }
                            }

                            // Share label drawn with the app's icon font glyph. Both addRule calls
                            // pass MATCH_PARENT, whose value -1 equals RelativeLayout.TRUE, so the
                            // label is pinned to the picture's bottom-right corner.
                            TextView tvShare = new TextView(activity.context);
                            RelativeLayout.LayoutParams rParamsTvShare = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.LayoutParams.MATCH_PARENT);
                            rParamsTvShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            tvShare.setLayoutParams(rParamsTvShare);
                            tvShare.setGravity(Gravity.LEFT);
                            tvShare.setTypeface(activity.tf);
                            tvShare.setText(Character.toString(MainActivity.FONT_CHAR_SHARE));
                            tvShare.setLineSpacing(0, 1);
                            tvShare.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                            tvShare.setBackgroundColor(getResources().getColor(R.color.orange));
                            tvShare.setTextColor(getResources().getColor(R.color.light_gray));
                            tvShare.setTextSize(MainActivity.TEXT_SIZE_TITLE + 2);
                            rlPicture.addView(tvShare);
                            // The subtitle, not the content, is what the share text uses as its
                            // body.
                            final String contentStr = desc1;
                            tvShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.app.ISGOINGOUTOFAPP = true;
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

                                    // The shared text is the title, the subtitle,
                                    // SHARE_ITEM_POSTFIX, and "Download Link: " followed by
                                    // MARKET_URL_PREFIX_2 and this app's package name, with blank
                                    // lines between. The title is also the subject and the chooser
                                    // heading.
                                    String msg = "";
                                    msg += title + "\n\n";
                                    msg += contentStr + "\n\n";
                                    msg += MainActivity.SHARE_ITEM_POSTFIX + "\n\n";
                                    msg += "Download Link: " + MainActivity.MARKET_URL_PREFIX_2 + activity.context.getPackageName();

                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                                    startActivity(Intent.createChooser(sharingIntent, title));
                                }
                            });

                            // Remote picture URL handed to the player and download fragments; with
                            // no pictures it is UPLOADS followed by a bare '/'.
                            final String pictureFinal = MainActivity.UPLOADS+"/"+picture;


                            // The title is capped at two lines and the subtitle at four, each cut
                            // with an ending ellipsis.
                            TextView tvTitle = new TextView(activity.context);
                            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvTitle.setLayoutParams(titleParams);
                            tvTitle.setPadding(imgMargin,MainActivity.SPACING,imgMargin,MainActivity.SPACING*2);
                            tvTitle.setTextColor(getResources().getColor(R.color.light_black));
                            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE + 2);
                            tvTitle.setText(title);
                            tvTitle.setMaxLines(2);
                            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
                            llContainer.addView(tvTitle);

                            TextView tvSub = new TextView(activity.context);
                            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvSub.setLayoutParams(subParams);
                            tvSub.setPadding(imgMargin, 0, imgMargin, MainActivity.SPACING*2);
                            tvSub.setTextColor(getResources().getColor(R.color.gray));
                            tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TITLE);
                            tvSub.setText(desc1);
                            tvSub.setMaxLines(4);
                            tvSub.setEllipsize(TextUtils.TruncateAt.END);
                            llContainer.addView(tvSub);


                            MLog.log("Url Size : " + jsonArrURLs.length());
                            MLog.log("Attachment Size : " + attachmentsArray);
                            for (int j = 0; j < attachmentsArray.length(); j++) {
                                JSONObject map = attachmentsArray.getJSONObject(j);
                                MLog.log("URL JSON : " + map.toString());
                                String url = map.getString("path");
                                if(!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url;
                                final String link = url;


                                // Only links ending in mp4, MP4, mp3 or MP3 get a row; mixed case
                                // such as Mp4, and every other ending, is skipped. The test looks
                                // only at the last three letters, with no check for a dot.
                                if (link.endsWith("mp4") || link.endsWith("MP4") || link.endsWith("mp3") || link.endsWith("MP3")) {
                                    // Looks up this attachment's local record by stream id, item
                                    // id, attachment index j as text, link and the video record
                                    // type; mp3 links use the same video type. recordsVideo stays
                                    // null when dbC is missing or not open.
                                    HashMap<String, String> mapRecordVideoTitleType = new HashMap<String, String>();
                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_2, idStream);
                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_3, idItem);
                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_EXTRA_4, String.valueOf(j));
                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_URL, link);
                                    mapRecordVideoTitleType.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_VIDEO);
                                    ArrayList<HashMap<String, String>> recordsVideo = null;
                                    if (dbC != null) {
                                        if (dbC.isOpen()) {
                                            dbC.isAvailale();
                                            recordsVideo = dbC.retrieveRecords(mapRecordVideoTitleType);
                                        }
                                    }
                                    MLog.log("Local Records = " + recordsVideo.size());
                                    String encryptedPath = "";

                                    final int attachIndex = j;

                                    // Each row is split 4:1 by weight between the caption button
                                    // and the download button, so the caption takes four fifths of
                                    // the width left after the margins.
                                    LinearLayout llButton = new LinearLayout(activity.context);
                                    llButton.setOrientation(LinearLayout.HORIZONTAL);
                                    llButton.setGravity(Gravity.LEFT);
                                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    llButtonParams.setMargins(imgMargin, MainActivity.SPACING, imgMargin, MainActivity.SPACING);
                                    llButton.setLayoutParams(llButtonParams);

                                    String caption = "";
                                    // The caption starts with the play glyph for mp4 or the music
                                    // glyph for mp3, then a space.
                                    if (link.endsWith("mp4") || link.endsWith("MP4")){
                                        caption = Character.toString(MainActivity.FONT_CHAR_PLAY)+" ";
                                    }else if (link.endsWith("mp3") || link.endsWith("MP3")) {
                                        caption = Character.toString(MainActivity.FONT_CHAR_MUSIC)+" ";
                                    }

                                    // Minimum width and height set to 0 let the button shrink to a
                                    // single line of text instead of the default button size.
                                    Button tvText = new Button(activity.context);
                                    LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tvTextParams.weight = 4;
                                    tvTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                                    tvText.setLayoutParams(tvTextParams);
                                    tvText.setMinHeight(0);
                                    tvText.setMinWidth(0);
                                    tvText.setTextColor(getResources().getColor(R.color.black));
                                    tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP,MainActivity.TEXT_SIZE_LARGE);
                                    // JSONObject.get throws JSONException when the attachment has
                                    // no caption key, which stops the rebuild.
                                    tvText.setText(caption + map.get(MainActivity.DB_COL_CAPTION));
                                    tvText.setMaxLines(1);
                                    tvText.setEllipsize(TextUtils.TruncateAt.END);
                                    tvText.setTypeface(activity.tf);
                                    tvText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    tvText.setLines(1);
                                    llButton.addView(tvText);

                                    // With a local record, the play tap passes that record's
                                    // download percent and encrypted path; without one,
                                    // percentDownload is an empty string and encryptedPath is
                                    // empty. All other player fields are filled the same way in
                                    // both branches.
                                    if (recordsVideo.size() > 0) {
                                        String is_downloaded = null;

                                        // Each pass overwrites both values, so with several
                                        // matching records only the last one counts.
                                        for (int k = 0; k < recordsVideo.size(); k++) {
                                            HashMap<String, String> videoRecord = recordsVideo.get(k);
                                            is_downloaded = videoRecord.get(MainActivity.DB_COL_EXTRA_1);
                                            encryptedPath = videoRecord.get(MainActivity.DB_COL_EXTRA_5);
                                        }

                                        MLog.log("Is Downloaded : " + is_downloaded);
                                        int downloadComplete = 0;
                                        // EXTRA_1 holds the download percent as decimal text, e.g.
                                        // "45" gives 45; null or the text "null" both give 0. Any
                                        // other non-numeric text throws NumberFormatException.
                                        if (is_downloaded != null && !is_downloaded.equals("null")) {
                                            downloadComplete = Integer.parseInt(is_downloaded);
                                        }

                                        final int percent = downloadComplete;
                                        final String encryptedPathFinal = encryptedPath;

                                        // Finds the companion link: another attachment (l != j)
                                        // with the same caption, whose URL becomes both the
                                        // subtitle and attachment URL. With several matches the
                                        // last wins, and with none it stays empty. E.g. if
                                        // attachments 0 and 2 share a caption, row 0 takes
                                        // attachment 2's URL and row 2 takes attachment 0's. A
                                        // matching attachment without the URL key throws
                                        // JSONException.
                                        final String attachmentCaption = map.getString(MainActivity.DB_COL_CAPTION);
                                        String attachLink = "";
                                        for (int l = 0; l < attachmentsArray.length(); l++) {
                                            JSONObject mapNew = attachmentsArray.getJSONObject(l);
                                            if (l != j) {
                                                if (mapNew.getString(MainActivity.DB_COL_CAPTION).equals(attachmentCaption))
                                                    attachLink = mapNew.getString(MainActivity.DB_COL_URL);
                                            }
                                        }
                                        final String attachLinkV = attachLink;

                                        // Opens the player fragment in R.id.ll_down, but only when
                                        // maximizeContainer(true) returns true, and without adding
                                        // it to the back stack. idItem and idStream come from the
                                        // reply as text, so they must be decimal integers or the
                                        // tap throws NumberFormatException.
                                        tvText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {


                                                MLog.log("Opening Video Player : " + link);
                                                FragmentSectionItemDetails fragment = new FragmentSectionItemDetails();
                                                fragment.idItem = Integer.parseInt(idItem);
                                                fragment.idStream = Integer.parseInt(idStream);
                                                fragment.title = title;
                                                fragment.attachmentUrl = attachLinkV;
                                                fragment.subTItleURL = attachLinkV;
                                                fragment.videoCaption = attachmentCaption;
                                                fragment.videoUrl = link;
                                                fragment.percentDownload = "" + percent;
                                                fragment.encryptedPath = encryptedPathFinal;
                                                fragment.pictureUrl = pictureFinal;
                                                // The attachment index j goes to the player as text,
                                                // matching the EXTRA_4 value used in the record
                                                // lookup.
                                                fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                                Boolean ret = activity.maximizeContainer(true);
                                                if (ret == true) {
                                                    MLog.log("Return : " + ret);
                                                    activity.fragMgr.beginTransaction().add(R.id.ll_down, fragment, MainActivity.SCREEN_SECTION_ITEM_PLAYER).commit();
                                                }

                                            }
                                        });

                                    } else {

                                        // No record was found, so encryptedPath is still empty
                                        // here and the player gets an empty percentDownload.
                                        final String encryptedPathFinal = encryptedPath;

                                        final String attachmentCaption = map.getString(MainActivity.DB_COL_CAPTION);
                                        String attachLink = "";
                                        for (int l = 0; l < attachmentsArray.length(); l++) {
                                            JSONObject mapNew = attachmentsArray.getJSONObject(l);
                                            if (l != j) {
                                                if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption))
                                                    attachLink = mapNew.getString(MainActivity.DB_COL_URL);
                                            }
                                        }
                                        final String attachLinkV = attachLink;

                                        tvText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                MLog.log("Opening Video Player : " + link);
                                                FragmentSectionItemDetails fragment = new FragmentSectionItemDetails();
                                                fragment.idItem = Integer.parseInt(idItem);
                                                fragment.idStream = Integer.parseInt(idStream);
                                                fragment.title = title;
                                                fragment.attachmentUrl = attachLinkV;
                                                fragment.subTItleURL = attachLinkV;
                                                fragment.videoCaption = attachmentCaption;
                                                fragment.videoUrl = link;
                                                fragment.percentDownload = "";
                                                fragment.encryptedPath = encryptedPathFinal;
                                                fragment.pictureUrl = pictureFinal;
                                                fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                                Boolean ret = activity.maximizeContainer(true);
                                                if (ret == true) {
                                                    MLog.log("Return : " + ret);
                                                    activity.fragMgr.beginTransaction().add(R.id.ll_down, fragment, MainActivity.SCREEN_SECTION_ITEM_PLAYER).commit();
                                                }
                                            }
                                        });

                                    }

                                    // The download button fills the remaining fifth of the row and
                                    // opens FragmentSectionDownloads.
                                    ImageButton ivDl = new ImageButton(activity.context);
                                    LinearLayout.LayoutParams ivDlParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                    ivDlParams.weight = 1;
                                    ivDlParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                                    ivDl.setLayoutParams(ivDlParams);
                                    ivDl.setPadding(MainActivity.SPACING, MainActivity.SPACING/2, MainActivity.SPACING, MainActivity.SPACING/2);
                                    ivDl.setImageDrawable(getResources().getDrawable(R.drawable.download));
                                    llButton.addView(ivDl);

                                    // Repeats the record scan and companion-link search from the
                                    // play branch, so the download fragment gets the same values
                                    // as the player for this attachment.
                                    if(recordsVideo.size() > 0){
                                        String is_downloaded = null;

                                        for(int k = 0;k < recordsVideo.size();k++)
                                        {
                                            HashMap<String,String> videoRecord = recordsVideo.get(k);
                                            is_downloaded = videoRecord.get(MainActivity.DB_COL_EXTRA_1);
                                            encryptedPath = videoRecord.get(MainActivity.DB_COL_EXTRA_5);
                                        }

                                        MLog.log("Is Downloaded : " + is_downloaded);
                                        int downloadComplete = 0;
                                        if (is_downloaded != null && !is_downloaded.equals("null")) {
                                            downloadComplete = Integer.parseInt(is_downloaded);
                                        }

                                        final int percent = downloadComplete;
                                        final String encryptedPathFinal = encryptedPath;

                                        final String attachmentCaption = map.getString(MainActivity.DB_COL_CAPTION);
                                        String attachLink = "";
                                        for(int l = 0;l < attachmentsArray.length();l++)
                                        {
                                            JSONObject mapNew = attachmentsArray.getJSONObject(l);
                                            if(l != j) {
                                                if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption))
                                                    attachLink = mapNew.getString(MainActivity.DB_COL_URL);
                                            }
                                        }
                                        final String attachLinkV = attachLink;

                                        // Adds the downloads fragment into R.id.ll_body and onto
                                        // the back stack under SCREEN_SECTION_DOWNLOAD, so Back
                                        // removes it. opt is V for mp4 links and A for mp3 links;
                                        // one of the two always applies, since only those endings
                                        // reach this row.
                                        ivDl.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                MLog.log("Download Clicked");
                                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                                FragmentSectionDownloads fragment = new FragmentSectionDownloads();
                                                fragment.idItem = Integer.parseInt(idItem);
                                                fragment.idStream = Integer.parseInt(idStream);

                                                if(link.endsWith("MP4") || link.endsWith("mp4")){
                                                    fragment.opt = "V";
                                                }else if(link.endsWith("MP3") || link.endsWith("mp3")) {
                                                    fragment.opt = "A";
                                                }

                                                fragment.title = title;
                                                // Only the branch with a local record passes the
                                                // subtitle as desc1.
                                                fragment.desc1 =  desc1;
                                                fragment.attachmentUrl = attachLinkV;
                                                fragment.subTItleURL = attachLinkV;
                                                fragment.videoCaption = attachmentCaption;
                                                fragment.videoUrl = link;
                                                fragment.percentDownload = ""+percent;
                                                fragment.encryptedPath = encryptedPathFinal;
                                                fragment.pictureUrl = pictureFinal;
                                                fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                                fragmentTransaction.add(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_DOWNLOAD).addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD).commit();
                                            }
                                        });
                                    }else {

                                        String encryptedPath1 = "";
                                            for(int k = 0;k < recordsVideo.size();k++)
                                            {
                                                HashMap<String,String> videoRecord = recordsVideo.get(k);
                                                encryptedPath1 = videoRecord.get(MainActivity.DB_COL_EXTRA_5);
                                            }

                                        final String encryptedPathFinal = encryptedPath1;

                                        final String attachmentCaption = map.getString(MainActivity.DB_COL_CAPTION);
                                        String attachLink = "";
                                        for(int l = 0;l < attachmentsArray.length();l++)
                                        {
                                            JSONObject mapNew = attachmentsArray.getJSONObject(l);
                                            if(l != j) {
                                                if (mapNew.get(MainActivity.DB_COL_CAPTION).equals(attachmentCaption))
                                                    attachLink = mapNew.getString(MainActivity.DB_COL_URL);
                                            }
                                        }
                                        final String attachLinkV = attachLink;

                                        // Same download screen without a local record:
                                        // percentDownload is empty and desc1 is not set.
                                        ivDl.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                MLog.log("Download Clicked");
                                                FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                                                FragmentSectionDownloads fragment = new FragmentSectionDownloads();
                                                fragment.idItem = Integer.parseInt(idItem);
                                                fragment.idStream = Integer.parseInt(idStream);

                                                if(link.endsWith("MP4") || link.endsWith("mp4")){
                                                    fragment.opt = "V";
                                                }else if(link.endsWith("MP3") || link.endsWith("mp3")) {
                                                    fragment.opt = "A";
                                                }

                                                fragment.title = title;
                                                fragment.attachmentUrl = attachLinkV;
                                                fragment.subTItleURL = attachLinkV;
                                                fragment.videoCaption = attachmentCaption;
                                                fragment.videoUrl = link;
                                                fragment.percentDownload = "";
                                                fragment.encryptedPath = encryptedPathFinal;
                                                fragment.pictureUrl = pictureFinal;
                                                fragment.Productitems_idProductitems = String.valueOf(attachIndex);

                                                fragmentTransaction.add(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_DOWNLOAD).addToBackStack(MainActivity.SCREEN_SECTION_DOWNLOAD).commit();
                                            }
                                        });
                                    }


                                    // Media rows are added after the title and subtitle and before
                                    // the content text, in attachment order.
                                    llContainer.addView(llButton);
                                }
                            }


                            // The content shows the formatted publish time, then " - ", then the
                            // text. Only the exact "<br />" form becomes a newline; "<br>" or
                            // "<br/>" stay as written.
                            content = timestamp + " - "+ content.replace("<br />", "\n");
                            TextView tvContent = new TextView(activity.context);
                            tvContent.setTextColor(getResources().getColor(R.color.gray));
                            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE + 2);
                            tvContent.setText(content);
                            tvContent.setPadding(imgMargin, MainActivity.SPACING, imgMargin, MainActivity.SPACING*2);
                            // A 1.5 line-spacing multiplier for the body text.
                            tvContent.setLineSpacing(0, 1.5f);
                            llContainer.addView(tvContent);


                            // One tappable row per location, split 1:6 by weight between the
                            // location glyph and the caption. The caption box is always two lines
                            // tall, whatever the text's length.
                            for(int j = 0;j < jsonArrLocations.length();j++) {
                                JSONObject map = jsonArrLocations.getJSONObject(j);
                                    String location = map.getString("location");
                                    // The link is MAPS_PREFIX followed by the location with every
                                    // space removed, e.g. "a b c" becomes "abc"; replaceAll treats
                                    // " " as a pattern matching only the space character, so tabs
                                    // stay.
                                    final String location1 = MainActivity.MAPS_PREFIX + location.replaceAll(" ", "");
                                    LinearLayout llButton = new LinearLayout(activity.context);
                                    llButton.setOrientation(LinearLayout.HORIZONTAL);
                                    llButton.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                                    llButton.setLayoutParams(llButtonParams);
                                    llButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.app.ISGOINGOUTOFAPP = true;
                                            // ACTION_VIEW passes the map link to whichever
                                            // installed app handles it.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location1));
                                            startActivity(browserIntent);
                                        }
                                    });

                                    TextView tvIcon = new TextView(activity.context);
                                    LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tvIconParams.weight = 1;
                                    tvIcon.setLayoutParams(tvIconParams);
                                    tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    tvIcon.setTextColor(getResources().getColor(R.color.white));
                                    tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                                    tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_LOCATION));
                                    tvIcon.setTypeface(activity.tf);
                                    tvIcon.setGravity(Gravity.CENTER);
                                    llButton.addView(tvIcon);

                                    TextView tvText = new TextView(activity.context);
                                    LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tvTextParams.weight = 6;
                                    tvText.setLayoutParams(tvTextParams);
                                    tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    tvText.setTextColor(getResources().getColor(R.color.white));
                                    tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                                    tvText.setText(map.getString("caption"));
                                    tvText.setGravity(Gravity.CENTER);
                                    tvText.setLines(2);
                                    llButton.addView(tvText);

                                    llContainer.addView(llButton);
                            }
                            // One tappable row per contact; name, email and phone must all be
                            // present or getString throws JSONException. The row shows only the
                            // name.
                            for(int j = 0;j < jsonArrContacts.length();j++) {
                                JSONObject map = jsonArrContacts.getJSONObject(j);
                                    final String name = map.getString("name");
                                    final String email = map.getString("email");
                                    final String phone = map.getString("phone");
                                    LinearLayout llButton = new LinearLayout(activity.context);
                                    llButton.setOrientation(LinearLayout.HORIZONTAL);
                                    llButton.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams llButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    llButtonParams.setMargins(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    llButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dark_shadow_background));
                                    llButton.setLayoutParams(llButtonParams);
                                    llButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.app.ISGOINGOUTOFAPP = true;
                                            // Opens the system insert-contact screen prefilled
                                            // with the name, email and phone, both typed as work.
                                            Intent intent = new Intent(Intent.ACTION_INSERT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                            intent
                                                    .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                                                    .putExtra(ContactsContract.Intents.Insert.NAME, name)
                                                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                                    .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                                                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

                                            startActivity(intent);
                                        }
                                    });

                                    TextView tvIcon = new TextView(activity.context);
                                    LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tvIconParams.weight = 1;
                                    tvIcon.setLayoutParams(tvIconParams);
                                    tvIcon.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    tvIcon.setTextColor(getResources().getColor(R.color.white));
                                    tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                                    tvIcon.setText(Character.toString(MainActivity.FONT_CHAR_CONTACT));
                                    tvIcon.setTypeface(activity.tf);
                                    tvIcon.setGravity(Gravity.CENTER);
                                    llButton.addView(tvIcon);

                                    TextView tvText = new TextView(activity.context);
                                    LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tvTextParams.weight = 6;
                                    tvText.setLayoutParams(tvTextParams);
                                    tvText.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
                                    tvText.setTextColor(getResources().getColor(R.color.white));
                                    tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.TEXT_SIZE_TILE);
                                    tvText.setText(map.getString("name"));
                                    tvText.setGravity(Gravity.CENTER);
                                    tvText.setLines(2);
                                    llButton.addView(tvText);

                                    llContainer.addView(llButton);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A missing key or malformed reply ends the rebuild here with a stack trace;
                    // views added before the failure stay on screen.
                    e.printStackTrace();
                }
            } catch(IllegalStateException ie){

            }
        }
    };

    /**
     * v is inflated first because initUIHandles reads it. The four lifecycle hooks then run in
     * order before the query starts, so llContainer exists before any reply can arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_section_itemdetails, container,
                false);
        // Records SCREEN_SECTION_CATEGORIES, not a detail-screen constant, as the activity's last
        // created screen.
        this.activity.lastCreatedActivity = MainActivity.SCREEN_SECTION_CATEGORIES;
        storeClassVariables();
        initUIHandles();
        initUIListeners();
        formatUI();


        offset = 0;
        // An IllegalStateException from prepareQuery is dropped, so the view is still returned,
        // only without a query.
        try {
            prepareQuery();
        }catch (IllegalStateException e){

        }
        return v;
    }
    /**
     * Starts a query thread for the current idStream and idItem. It runs from onCreateView, and
     * again on a failed query thread through retryQuery. The thread is named TH_SELECTED;vector,
     * e.g. selected;[[5, 12]], and run reads the vector back from the part after ';'.
     */
    void prepareQuery(){

        // Like records are read first, and only while the database is open.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_LIKE);
        if (dbC.isOpen()) {
            dbC.isAvailale();
            dbC.retrieveRecords(map);
        }


        String query = "[";
        query += "[" + idStream + ", " + idItem + "]";
        query += "]";
        MLog.log("Query = " + query);
        thQuery = new Thread(this);
        thQuery.setName(TH_SELECTED + ";" + query);
        thQuery.start();
    }
    /**
     * Called on the query thread after a failure: waits TH_RETRY_DELAY, then queries again only
     * while this screen is still added. onCreateView queries again when it comes back.
     */
    void retryQuery() {
        try {
            Thread.sleep(MainActivity.TH_RETRY_DELAY);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends retrying for this thread without starting another
            // query.
            return;
        }
        if (isAdded()) prepareQuery();
    }
    /**
     * Must run after v is inflated. llContainer is the parent of every view queryHandler builds.
     */
    @Override
    public void initUIHandles() {

        llContainer = (LinearLayout) v.findViewById(R.id.ll_container);
        sv = (ScrollView)v.findViewById(R.id.sv);

    }
    /**
     * Turns the app-wide ENABLE_SYNC flag off when the view is made; onDetach turns it back on.
     */
    @Override
    public void formatUI() {
        activity.app.ENABLE_SYNC = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.app.ENABLE_SYNC = true;
    }

    @Override
    public void storeClassVariables() {

    }
    @Override
    public void initUIListeners() {

    }


    /**
     * Body of every worker thread this fragment starts, chosen by thread name. A name whose part
     * before ';' equals TH_SELECTED is a query, with the vector after ';'. Any other name is a
     * picture path followed by a view id, and that path is fetched from UPLOADS.
     */
    @Override
    public void run() {
        // Gives this worker thread a message queue. Each job runs on a new thread, so prepare is
        // never called twice on one thread; the loop is never started, and results go to handlers
        // bound to another thread.
        Looper.prepare();
        Thread t = Thread.currentThread();
        String tName = t.getName();
        String strArr[] = tName.split(";");
        if (strArr[0].equals(TH_SELECTED)) {
            String query = strArr[1];
            HttpParams httpParameters = new BasicHttpParams();
            // Both timeouts are twice ThreadStreams' values, e.g. a CONN_TIMEOUT of 5000 ms would
            // become 10000 ms.
            int timeoutConnection = ThreadStreams.CONN_TIMEOUT * 2;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = ThreadStreams.SOCK_TIMEOUT * 2;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpPost httppost = new HttpPost(MainActivity.API_STREAMS_VECTOR);


            // The body is one form field named params holding a JSON array with one object:
            // idProject set to PID as a quoted string, and vector set to the query text inserted
            // as is, e.g. [[5, 12]].
            String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"vector\": " + query + "}]";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("params", jsonStr));

            MLog.log("VECTOR API=" + MainActivity.API_STREAMS_VECTOR);
            MLog.log("VECTOR PARAM=" + jsonStr);

            String responseString = null;
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                // The whole response body is buffered in memory, and toString decodes it with the
                // platform default charset.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
                MLog.log(responseString);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Every failure starts a fresh query thread for the same ids after a pause, for as
                // long as the request keeps failing and this screen is shown. This thread then
                // ends with responseString still null, so it posts nothing.
                retryQuery();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                retryQuery();
            } catch (IOException e) {
                e.printStackTrace();
                retryQuery();
            }
            // Any retry has already waited and started its thread before this line, because
            // retryQuery does both on this thread before returning.
            httpclient.getConnectionManager().shutdown();


            // Only a received body is posted. msg.what stays 0, which queryHandler does not read.
            if (responseString != null) {
                Message msg = new Message();
                msg.obj = responseString;
                queryHandler.sendMessage(msg);
            }
        } else {
            // The picture path is relative to UPLOADS, as in FragmentSectionItemDetails.run.
            String url = MainActivity.UPLOADS + "/" + strArr[0];
            // The part after ';' is the target view id; text that is not a number throws
            // NumberFormatException, and then no message is sent.
            int id = Integer.parseInt(strArr[1]);

            // Remote pictures are decoded at IMG_TH_MAX_SIZE, while a local copy is decoded at
            // IMG_DETAIL_MAX_SIZE. threadHandler shows the launcher icon if the bitmap sent is
            // null.
            Bitmap bmp = new ImageProcessingFunctions().decodeSampledBitmapFromStream(url, MainActivity.IMG_TH_MAX_SIZE, MainActivity.IMG_TH_MAX_SIZE);
            Message msg = new Message();
            msg.obj = bmp;
            msg.what = id;
            MLog.log("Sending message to " + id + " bitmap = " + bmp);
            threadHandler.sendMessage(msg);
        }

    }


    /**
     * Stores the value passed through ZCRunnable in RUN_FLAG.
     */
    @Override
    public void setRunFlag(Boolean value) {
        RUN_FLAG = value;

    }
}
