package com.beltator.ramayanvideostories;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.beltator.ramayanvideostories.utilities.DBController;

/**
 * Base of the app's fragments: the root view, the activity and the local database, the last two set
 * when the fragment is attached.
 */
public class FragmentMeta extends Fragment {
	public View v;
	public MainActivity activity;
	public DBController dbC;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (MainActivity) context;
		dbC = activity.dbC;
	}
}
