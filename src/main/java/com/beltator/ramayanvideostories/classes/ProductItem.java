/*
 * Plain record for one product item whose public fields are read and written directly.
 */
package com.beltator.ramayanvideostories.classes;

public class ProductItem {
	public String idItem;
    public String idStream;
	public Long timestamp;
	public String title;
	public String subtitle;
	public String content;
	public String attachments;
	public String pictureTh;
	public String extra1;
}
