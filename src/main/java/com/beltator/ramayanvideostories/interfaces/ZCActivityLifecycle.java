/*
 * Declares five parameterless setup hooks, from storing context to formatting the UI.
 */
package com.beltator.ramayanvideostories.interfaces;

public interface ZCActivityLifecycle {
	public void storeContext();
	public void storeClassVariables();
	public void initUIHandles();
	public void initUIListeners();
	public void formatUI();
}
