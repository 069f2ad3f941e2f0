package com.beltator.ramayanvideostories.interfaces;

/**
 * Lifecycle interface listing the setup steps a fragment runs in order
 * 
 */

public interface ZCFragmentLifecycle {
	/**
	 * FragmentLoading calls these four in this order from onResume.
	 */
	public void storeClassVariables();
	public void initUIHandles();
	public void initUIListeners();
	public void formatUI();	
}
