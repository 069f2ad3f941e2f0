/*
 * Runs on its own thread. It posts one form field, "params", holding the project id and the three
 * location ids to API_STREAMS, and on a "success" result it parses the "value" array and hands it
 * to store. store writes through DBController: save looks a record up by the map from key (type,
 * parent row id, server id) and either updates it or inserts it. A stream's row id thus becomes
 * the foreign key of its items, and an item's row id becomes the foreign key of its child records.
 * newTitles fills up during run, so it is complete only once run returns, which is when
 * NotificationService reads it.
 */
package com.beltator.ramayanvideostories.loading;

import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.utilities.DBController;
import com.beltator.ramayanvideostories.utilities.MLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
 * Syncs this app's streams for a location into the local database: a stream record per stream, an
 * item record per item, and its picture, attachment, location and contact records. Streams and items
 * are updated in place; download (VIDEO) records are left alone. A failed request changes nothing.
 */
public class ThreadStreams extends Thread {
	/**
	 * Both values are in milliseconds: 10 s to connect, and 15 s without data on the socket before
	 * the request fails.
	 */
	public static final int CONN_TIMEOUT = 10000;
	public static final int SOCK_TIMEOUT = 15000;

	String idCountry, idState, idCity;
	DBController dbC;
	/** Titles of the items this sync added to the database. */
	public ArrayList<String> newTitles = new ArrayList<String>();

	public ThreadStreams(String idCountry, String idState, String idCity, DBController dbC) {
		this.idCountry = idCountry;
		this.idState = idState;
		this.idCity = idCity;
		this.dbC = dbC;
	}

	@Override
	public void run() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCK_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(MainActivity.API_STREAMS);
		// The server expects a one-element JSON array, sent form-encoded under the single key
		// "params".
		String jsonStr = "[{\"idProject\": \"" + MainActivity.PID + "\", \"idCountry\": \"" + idCountry + "\", \"idState\": \"" + idState + "\", \"idCity\": \"" + idCity + "\"}]";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("params", jsonStr));
		MLog.log("Streams API=" + jsonStr);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			// The whole body is buffered before parsing. Any I/O, timeout or JSON error lands in
			// the catch and is only logged; an error inside store stops its loops but leaves the
			// records already written in place.
			JSONObject jsonObj = new JSONObject(out.toString("UTF-8"));
			// "value" is itself a string holding the array, so it is parsed a second time.
			if (jsonObj.getString("result").equals("success")) store(new JSONArray(jsonObj.getString("value")));
		} catch (Exception e) {
			MLog.log("Streams sync failed: " + e);
		}
		// Reached on success and on failure alike, because the catch does not rethrow.
		httpclient.getConnectionManager().shutdown();
	}

	void store(JSONArray jsonArr) throws JSONException {
		// With no open database nothing is written, and run still ends normally.
		if (dbC == null || !dbC.isOpen()) return;
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			JSONObject stream = jsonObj.getJSONObject("productstream");
			// Streams have no parent, so their key is only the type and the server id. Copying the
			// key into the values keeps the matched columns in the saved row.
			HashMap<String, String> streamKey = key(MainActivity.DB_RECORD_TYPE_STREAM, null, stream.getString("idProductstreamContainer"));
			HashMap<String, String> streamValues = new HashMap<String, String>(streamKey);
			streamValues.put(MainActivity.DB_COL_NAME, stream.getString("name"));
			String idStreamRow = save(streamKey, streamValues);

			JSONArray jsonArrItems = jsonObj.getJSONArray("productitems");
			for (int j = 0; j < jsonArrItems.length(); j++) {
				JSONObject entry = jsonArrItems.getJSONObject(j);
				JSONObject items = entry.getJSONObject("items");
				// Items are keyed under their stream's row id, so the same server item listed
				// under two streams gets two rows.
				HashMap<String, String> itemKey = key(MainActivity.DB_RECORD_TYPE_ITEM, idStreamRow, items.getString("idProductitems"));
				HashMap<String, String> itemValues = new HashMap<String, String>(itemKey);
				itemValues.put(MainActivity.DB_COL_TITLE, items.optString("title"));
				itemValues.put(MainActivity.DB_COL_SUB, items.optString("subtitle"));
				itemValues.put(MainActivity.DB_COL_CONTENT, items.optString("content"));
				itemValues.put(MainActivity.DB_COL_TIMESTAMP, items.optString("timestampPublish"));
				// optString returns "" for a missing key, so a field absent from the response
				// blanks its column on update.
				for (int k = 1; k <= 10; k++) itemValues.put("extra" + k, items.optString("extra" + k));
				// The check has to come before save, which creates the record. An item repeated
				// within one response is therefore counted once.
				if (dbC.retrieveId(itemKey) == null) newTitles.add(items.optString("title"));
				String idItemRow = save(itemKey, itemValues);

				// The item's own records are written anew on every sync.
				String[][] children = {{"pictures", MainActivity.DB_RECORD_TYPE_PICTURE}, {"attachments", MainActivity.DB_RECORD_TYPE_ATTACHMENT},
						{"locations", MainActivity.DB_RECORD_TYPE_LOCATION}, {"contacts", MainActivity.DB_RECORD_TYPE_CONTACT}};
				for (String[] child : children) {
					HashMap<String, String> childKey = new HashMap<String, String>();
					childKey.put(MainActivity.DB_COL_TYPE, child[1]);
					childKey.put(MainActivity.DB_COL_FOREIGN_KEY, idItemRow);
					// Deleting first drops children that the server no longer lists and keeps
					// repeated syncs from duplicating them.
					dbC.deleteRecord(childKey);
					JSONArray records = entry.optJSONArray(child[0]);
					for (int k = 0; records != null && k < records.length(); k++) {
						JSONObject record = records.getJSONObject(k);
						HashMap<String, String> values = new HashMap<String, String>(childKey);
						if (child[1].equals(MainActivity.DB_RECORD_TYPE_PICTURE)) {
							values.put(MainActivity.DB_COL_URL, record.optString("pathProcessed"));
							values.put(MainActivity.DB_COL_EXTRA_1, record.optString("pathOriginal"));
							values.put(MainActivity.DB_COL_EXTRA_2, record.optString("pathThumbnail"));
						} else {
							// Attachments, locations and contacts keep their JSON keys as columns.
							for (String col : new String[]{MainActivity.DB_COL_URL, MainActivity.DB_COL_CAPTION, MainActivity.DB_COL_LOCATION,
									MainActivity.DB_COL_NAME, MainActivity.DB_COL_EMAIL, MainActivity.DB_COL_PHONE}) {
								// Keys missing from the record are left out of values, so those
								// columns stay unset in the new row.
								if (record.has(col)) values.put(col, record.getString(col));
							}
						}
						dbC.insertRecord(values);
					}
				}
			}
		}
	}

	/**
	 * A null foreignKey leaves that column out, so the lookup matches on type and server id alone.
	 */
	HashMap<String, String> key(String type, String foreignKey, String srvId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, type);
		if (foreignKey != null) map.put(MainActivity.DB_COL_FOREIGN_KEY, foreignKey);
		map.put(MainActivity.DB_COL_SRV_ID, srvId);
		return map;
	}

	/** Updates the record that matches the key, or inserts one; returns its row id. */
	String save(HashMap<String, String> key, HashMap<String, String> values) {
		// The returned id is what the item and child records store as their foreign key, so
		// inserted and updated rows must both yield it.
		String id = dbC.retrieveId(key);
		if (id == null) return dbC.insertRecord(values);
		dbC.updateRecord(id, values);
		return id;
	}
}
