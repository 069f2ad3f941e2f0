/*
 * Builds its view in code: a ScrollView around a vertical LinearLayout, to which formatUI appends
 * TextViews in order through addText. First, if zcList is not empty, one promotion is picked at
 * random and links out to its download URL. Then each stream record is listed by name, followed by
 * the item records whose foreign key is that stream's row id. Tapping an item puts
 * FragmentSectionsSelectedDetail in ll_body on the back stack, so Back returns here.
 */
package com.beltator.ramayanvideostories.sections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltator.ramayanvideostories.FragmentMeta;
import com.beltator.ramayanvideostories.MainActivity;
import com.beltator.ramayanvideostories.R;
import com.beltator.ramayanvideostories.interfaces.ZCFragmentLifecycle;
import com.beltator.ramayanvideostories.utilities.ZonConApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The catalogue: one promotion drawn from activity.zcList, then each stream's name with its items'
 * titles from the local database. An item opens its selected-item screen.
 */
public class FragmentSectionCategories extends FragmentMeta implements ZCFragmentLifecycle {
	LinearLayout llContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity is set in FragmentMeta.onAttach, which runs before onCreateView, so it is
		// available here.
		ScrollView sv = new ScrollView(activity.context);
		sv.setBackgroundColor(getResources().getColor(R.color.white));
		llContainer = new LinearLayout(activity.context);
		llContainer.setOrientation(LinearLayout.VERTICAL);
		sv.addView(llContainer);
		v = sv;
		storeClassVariables();
		initUIHandles();
		initUIListeners();
		formatUI();
		return v;
	}

	public void storeClassVariables() {}

	public void initUIHandles() {}

	public void initUIListeners() {}

	public void formatUI() {
		// Each promotion stands in zcList once per weight, so a plain random draw weights it.
		if (activity.zcList.size() > 0) {
			// Example: a list of A, A, B gives A two chances in three.
			final ZonConApp zc = activity.zcList.get(new Random().nextInt(activity.zcList.size()));
			TextView tvPromo = addText(zc.name, R.color.white, R.color.orange, MainActivity.TEXT_SIZE_LARGE);
			tvPromo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.app.ISGOINGOUTOFAPP = true;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(zc.urlDownload)));
				}
			});
		}

		// Without an open database only the promotion is shown.
		if (dbC == null || !dbC.isOpen()) return;
		HashMap<String, String> streamQuery = new HashMap<String, String>();
		streamQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_STREAM);
		for (HashMap<String, String> stream : dbC.retrieveRecords(streamQuery)) {
			// The detail screen gets the stream's server id, but the item query below matches on
			// the local _id, because ThreadStreams stores that as the items' foreign key.
			final String idStream = stream.get(MainActivity.DB_COL_SRV_ID);
			addText(stream.get(MainActivity.DB_COL_NAME), R.color.white, R.color.light_black, MainActivity.TEXT_SIZE_TITLE);

			HashMap<String, String> itemQuery = new HashMap<String, String>();
			itemQuery.put(MainActivity.DB_COL_TYPE, MainActivity.DB_RECORD_TYPE_ITEM);
			itemQuery.put(MainActivity.DB_COL_FOREIGN_KEY, stream.get(MainActivity.DB_COL_ID));
			ArrayList<HashMap<String, String>> items = dbC.retrieveRecords(itemQuery);
			for (HashMap<String, String> item : items) {
				// Both ids are captured as finals for each item, so every listener keeps its own
				// pair.
				final String idItem = item.get(MainActivity.DB_COL_SRV_ID);
				TextView tvItem = addText(item.get(MainActivity.DB_COL_TITLE), R.color.black, R.color.light_gray, MainActivity.TEXT_SIZE_LARGE);
				tvItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentSectionsSelectedDetail fragment = new FragmentSectionsSelectedDetail();
						fragment.idStream = idStream;
						fragment.idItem = idItem;
						activity.fragMgr.beginTransaction().replace(R.id.ll_body, fragment, MainActivity.SCREEN_SECTION_ITEM_DETAILS)
								.addToBackStack(MainActivity.SCREEN_SECTION_ITEM_DETAILS).commit();
					}
				});
			}
		}
	}

	TextView addText(String text, int textColor, int backgroundColor, int size) {
		TextView tv = new TextView(activity.context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// SPACING / 4 is 3, so rows are separated by 3 pixels and padded by 12 on each side; both
		// values are raw pixels, not dp.
		params.setMargins(0, 0, 0, MainActivity.SPACING / 4);
		tv.setLayoutParams(params);
		tv.setPadding(MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING, MainActivity.SPACING);
		tv.setTextColor(getResources().getColor(textColor));
		tv.setBackgroundColor(getResources().getColor(backgroundColor));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		tv.setText(text);
		llContainer.addView(tv);
		return tv;
	}
}
