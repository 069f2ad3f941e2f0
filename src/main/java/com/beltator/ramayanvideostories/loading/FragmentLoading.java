/*
 * Splash fragment that shows a background and an animated spinner while data loads on background
 * threads, then hands off to the shop. onCreateView starts a ThreadStreams loader plus two threads
 * that both run this fragment's run(). The thread named "Promotions" posts to the streams API and
 * fills activity.zcList with promoted apps. The other thread polls until both loaders have
 * terminated and a minimum splash time has passed, then messages threadHandler, which re-enables
 * back and calls activity.loadShop(). Views are looked up and the animation started in onResume,
 * and onPause stops that animation.
 */
package com.beltator.ramayanvideostories.loading;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltator.ramayanvideostories.FragmentMeta;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.interfaces.ZCFragmentLifecycle;
import com.beltator.ramayanvideostories.interfaces.ZCRunnable;
import com.beltator.ramayanvideostories.push.NotificationService;
import com.beltator.ramayanvideostories.utilities.MLog;
import com.beltator.ramayanvideostories.utilities.ZonConApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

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
 * Loading Fragment starts threads to load data. Uses Handler to finish on the UI thread and move on to the shop.
 * 
 */

public class FragmentLoading extends FragmentMeta implements ZCFragmentLifecycle, ZCRunnable{
	RelativeLayout rlLoadingC;
	TextView tvPoweredBy;
	ImageView ivLoading;
	ImageView ivLoadingBg;
	/**
	 * threadChecker and threadPromotions both run this object's run(), and the thread name decides
	 * which branch executes.
	 */
	protected Thread threadChecker;
	protected Thread threadPromotions;
	protected ThreadStreams threadStream;
	/**
	 * Set just after the stream loader starts, and the checker measures the minimum splash
	 * duration from this time.
	 */
	long threadStartTime = 0;
	/**
	 * Assigned in formatUI during onResume, which always precedes onPause, where stop() is called.
	 */
	private AnimationDrawable animation;
	/**
	 * When true, frame clicks are blocked while this screen shows and re-enabled in onPause.
	 */
	public Boolean isBegin = false;
	
	public FragmentLoading(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_loading, container, false);
		// Back stays disabled until threadHandler turns it on again once loading ends.
		activity.app.ENABLE_BACK = false;
		if(isBegin)activity.IS_CLICKABLE_FRAME = false;
		
		// The stream loader gets the activity's country, state and city ids plus dbC. Its
		// termination is one of the checker's exit conditions.
		threadStream = new ThreadStreams(activity.myCountryId, activity.myStateId, activity.myCityId, dbC);
		threadStream.start();
		threadStartTime = System.currentTimeMillis();
		// This thread gets no name, so its default "Thread-N" name never contains "Promotions" and
		// run() takes the polling branch.
		threadChecker = new Thread(this);
		threadChecker.start();
		
		threadPromotions = new Thread(this);
		// This name routes run() into the promotions branch.
		threadPromotions.setName("Promotions");
		threadPromotions.start();
		
		// NotificationService is started every time the view is created.
		Intent i = new Intent(activity.context, NotificationService.class);
		activity.startService(i);
		
		activity.hideHeaderFooter();
		return v;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Views are looked up on each resume, so every resume also restarts the animation and
		// picks a new background.
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(isBegin)activity.IS_CLICKABLE_FRAME = true;
		animation.stop();
	}	
	
	public void storeClassVariables(){}
	
	public void initUIHandles(){
		ivLoading = (ImageView)v.findViewById(R.id.iv_loading);
		ivLoadingBg = (ImageView)v.findViewById(R.id.iv_loading_bg);
		rlLoadingC = (RelativeLayout)v.findViewById(R.id.rl_loading_c);
	}
	
	public void initUIListeners(){}
	
	public void formatUI(){
		Random r = new Random();
		int picOffset = 0;
		// nextInt returns 0 to LOADING_PIC_COUNT-1. Indexes 0 to 2 all set the same splash
		// drawable, and any higher index leaves the layout's own image in place.
		int pictureIndex = r.nextInt(MainActivity.LOADING_PIC_COUNT) + picOffset;
		// An OutOfMemoryError while decoding the background is swallowed, so the spinner still
		// starts.
		try{
			if(pictureIndex == 0)ivLoadingBg.setImageResource(R.drawable.splash);
			else if(pictureIndex == 1)ivLoadingBg.setImageResource(R.drawable.splash);
			else if(pictureIndex == 2)ivLoadingBg.setImageResource(R.drawable.splash);
		}catch(OutOfMemoryError e){}
		
		// The background must be set before getBackground can return it. The cast holds only if
		// loading_gif is an animation-list drawable.
		ivLoading.setBackgroundResource(R.drawable.loading_gif);
		animation = (AnimationDrawable) ivLoading.getBackground();
		animation.start();
	}	
	
	/**
	 * The flag is ignored, because the polling loop keeps its own local flag.
	 */
	@Override
	public void setRunFlag(Boolean value) {	}

	@Override
	public void run() {
		// Both threads enter here, and the branch is chosen from the thread name.
		String name = Thread.currentThread().getName();		
		
		if(name.contains("Promotions")){
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = ThreadStreams.CONN_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = ThreadStreams.SOCK_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(MainActivity.API_STREAMS);
			// The body is a one-element JSON array holding the project id and fixed country, state
			// and city ids, sent as the form field "params".
			String jsonStr = "[{\"idProject\": \""+MainActivity.PID_PROJECTS+"\", \"idCountry\": \""+"1"+"\", \"idState\": \""+13+"\", \"idCity\": \""+147+"\"}]";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
			MLog.log("Projects API=" +jsonStr);
			
			HttpResponse response;
			String responseString = null;
			// If any step fails, responseString stays null and parsing is skipped. The connection
			// manager is shut down in every case.
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				responseString = out.toString();
				MLog.log("Projects result = "+responseString);
			} catch (UnsupportedEncodingException e) {e.printStackTrace();
			} catch (ClientProtocolException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();
			} catch (Exception e) {}
			httpclient.getConnectionManager().shutdown();
			
			if(responseString != null){
				try {
					jsonStr = responseString;
					JSONObject jsonObj = new JSONObject(jsonStr);
					// The expected reply has result "success" and a value string that itself
					// parses as a JSON array. Each entry has a productstream and a productitems
					// array, and each product item has items, pictures and urls.
					if(jsonObj.getString("result").equals("success")){
						String valueStr = jsonObj.getString("value");
						JSONArray jsonArr = new JSONArray(valueStr);
						for(int i = 0; i < jsonArr.length(); i++){
							jsonObj = jsonArr.getJSONObject(i);	
							if(jsonObj.has("productstream")){
								JSONObject jsonObjStream = jsonObj.getJSONObject("productstream");
								String idAppCategoryC = jsonObjStream.getString("idProductstreamContainer");
								String nameStream  = jsonObjStream.getString("name");
								MLog.log("Namestream "+ nameStream);
								// Only streams whose name appears inside CUSTOMER_NAME, ignoring
								// case, are used.
								if(MainActivity.CUSTOMER_NAME.toLowerCase().contains(nameStream.toLowerCase())){
									JSONArray jsonArrProductItems = jsonObj.getJSONArray("productitems");
									for(int j = 0; j < jsonArrProductItems.length(); j++){
										JSONObject jsonObjItems = jsonArrProductItems.getJSONObject(j).getJSONObject("items");
										JSONArray jsonArrPictures = jsonArrProductItems.getJSONObject(j).getJSONArray("pictures");
										JSONArray jsonArrUrls = jsonArrProductItems.getJSONObject(j).getJSONArray("urls");
										
										String idItem = jsonObjItems.getString("idProductitems");
										String title = jsonObjItems.getString("title");
										String subtitle = jsonObjItems.getString("subtitle");
										String content = jsonObjItems.getString("content");
										// extra1 is read as a ';'-separated list of dd/mm-dd/mm
										// periods, and extra2 as a parallel list of values for
										// those periods.
										String timestamp = jsonObjItems.getString("extra1");
										
										String extra2 = jsonObjItems.getString("extra2");
										ZonConApp zc = new ZonConApp();
										zc.name = title;
										zc.extra1 = timestamp;
										// This is how many times the item is added to zcList. It
										// starts at 1 and gains 2 for each period that contains
										// today. For example, "10/3-5/5;1/11-15/2" checked on 12
										// March gives 3.
										int numEntries = 1;
										String[] strArr = timestamp.split(";");
										String[] strArrExtra2 =extra2.split(";");
										// Periods are used only when both lists have the same
										// count. Otherwise the item keeps one entry and extra2 is
										// not set here.
										if(strArr.length==strArrExtra2.length){
										for(int k=0;k<strArr.length;k++){	
											// Segments not in dd/mm-dd/mm form, such as an empty
											// one left by a trailing ';', are skipped.
											if(strArr[k].matches("\\d{1,2}/\\d{1,2}-\\d{1,2}/\\d{1,2}")){
												String dd1="",dd2="",mm1="",mm2="";
												String period = strArr[k];
												String[] strArr2 = period.split("-");
												// Text that passed the pattern always splits into
												// two dates of two parts each, so the empty defaults
												// are always overwritten.
												if(strArr2.length == 2){
													String date1 = strArr2[0];
													String date2 = strArr2[1];
													strArr2 = date1.split("/");
													if(strArr2.length == 2){
															dd1 = strArr2[0];
															mm1 = strArr2[1];
													}
													strArr2 = date2.split("/");
													if(strArr2.length == 2){
														dd2 = strArr2[0];
														mm2 = strArr2[1];
													}													
												}
												// getDate gives the local day of the month, and
												// getMonth is zero-based, hence the +1.
												Calendar cal = Calendar.getInstance();						
												Date d = cal.getTime();
												int day = d.getDate();
												int month = d.getMonth()+1;
												MLog.log("ZC "+ dd1+"/"+mm1+"-"+dd2+"/"+mm2);
												MLog.log("ZC "+ day+"/"+month);
												// For 10/3-5/5, 12 March, any day of April and
												// 3 May match. A period ending in an earlier month
												// than it starts runs over the year end.
												if(Integer.parseInt(mm2) > Integer.parseInt(mm1)){
													if(month == Integer.parseInt(mm1) && day >= Integer.parseInt(dd1)){
														numEntries=numEntries+2;
														// If several periods match, the last matching one
														// sets extra2, while each match still adds 2. When
														// mm1 < mm2, at most one of these three checks can
														// hold.
														zc.extra2 = strArrExtra2[k];
													}
													if(month == Integer.parseInt(mm2) && day <= Integer.parseInt(dd2)){
														numEntries=numEntries+2;
														zc.extra2 = strArrExtra2[k];
													}			
													if(month > Integer.parseInt(mm1) && month < Integer.parseInt(mm2)){
														numEntries=numEntries+2;
														zc.extra2 = strArrExtra2[k];
													}
												}else if((Integer.parseInt(mm2) == Integer.parseInt(mm1)) && month == Integer.parseInt(mm1) && (day >= Integer.parseInt(dd1) && day <= Integer.parseInt(dd2))){
													numEntries=numEntries+2;
													zc.extra2 = strArrExtra2[k];
												}else if(Integer.parseInt(mm2) < Integer.parseInt(mm1) && ((month == Integer.parseInt(mm1) && day >= Integer.parseInt(dd1)) || month > Integer.parseInt(mm1)
														|| month < Integer.parseInt(mm2) || (month == Integer.parseInt(mm2) && day <= Integer.parseInt(dd2)))){
													numEntries=numEntries+2;
													zc.extra2 = strArrExtra2[k];
												}
											}
										}											
										}
										// Only the first picture is read, and its thumbnail path
										// becomes the icon.
										if(jsonArrPictures.length() > 0){
											for(int k = 0; k < 1; k++){
												JSONObject jsonObjPicture = jsonArrPictures.getJSONObject(k);
												String pictureO =  jsonObjPicture.getString("pathOriginal");
												String pictureP =  jsonObjPicture.getString("pathProcessed");
												String pictureTh =  jsonObjPicture.getString("pathThumbnail");
												zc.urlIcon = pictureTh;
											}
										}
										// Every url overwrites the previous one, so urlDownload
										// ends up as the last entry's value.
										if(jsonArrUrls.length() > 0){
											for(int k = 0; k < jsonArrUrls.length(); k++){												
												JSONObject jsonObjUrl = jsonArrUrls.getJSONObject(k);
												String caption = jsonObjUrl.getString("caption");
												String value = jsonObjUrl.getString("value");
												zc.urlDownload = value;
											}
										}
										String packName = activity.app.getPackageName();
										// Items whose download url contains this app's package
										// name are skipped, so the app is not listed among its own
										// promotions.
										if(!zc.urlDownload.contains(packName)){
											// The same zc object is added numEntries times, so the
											// list holds repeated references, not copies.
											for(int k=0;k<numEntries;k++){
												MLog.log("Adding ZC Name = "+zc.name);
												activity.zcList.add(zc);
											}									
										}
									}
								}
							}	
						}
					}					
				} catch (JSONException e) {e.printStackTrace();}
				
			}
		}else{
			Looper.prepare();
			Boolean RUN_FLAG = true;
			// The loop exits only when both loaders' state names equal TH_STATE_TERM and more than
			// TH_SPLASH_MIN_DURATION ms have passed since threadStartTime. If loaders finish at
			// 500 ms and the minimum were 2000, the first check after 2000 ms ends it.
			while(RUN_FLAG){
				long currTime = System.currentTimeMillis();
				if(threadPromotions != null && threadStream != null)
					if(threadPromotions.getState().name().equals(MainActivity.TH_STATE_TERM) &&
						threadStream.getState().name().equals(MainActivity.TH_STATE_TERM))
						if(currTime - threadStartTime > MainActivity.TH_SPLASH_MIN_DURATION)RUN_FLAG = false;																			
				// The sleep also runs on the last pass, so the exit can lag by up to one
				// TH_CHECKER_DURATION interval.
				try {Thread.sleep(MainActivity.TH_CHECKER_DURATION);} catch (InterruptedException e) {e.printStackTrace();}			
			}
			// Only the checker ends loading, so handleMessage runs once.
			threadHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
	 * fragment, and handleMessage runs on that thread, not on the checker.
	 */
	protected Handler threadHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Back is re-enabled before the shop is loaded.
        	activity.app.ENABLE_BACK = true;
    		activity.loadShop();
        }
    };	
}
