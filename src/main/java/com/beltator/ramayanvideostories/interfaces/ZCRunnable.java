/*
 * A Runnable that also takes a Boolean run flag through setRunFlag.
 */
package com.beltator.ramayanvideostories.interfaces;

public interface ZCRunnable extends Runnable{
	public void setRunFlag(Boolean value);
}
