/*
 * Serializable holder for one attachment record made of six string fields. Values go in through
 * the constructor or the individual setters and come back out through matching getters. Nothing is
 * derived or checked, and every field is a String, so Java serialization can write an instance
 * whole.
 */
package com.beltator.ramayanvideostories.classes;

import java.io.Serializable;

public class Attatchment implements Serializable {

    /**
     * These fields have package access, so classes in this package can read and write them
     * directly without the setters.
     */
    String idAttachment,path,caption,idItemsAttachments,Productitems_idProductItems,Attachments_idAttachments;

    /**
     * Arguments are stored as given, in order, with no validation, so nulls stay null.
     */
    public Attatchment(String idAttachment,String path,String caption,String idItemsAttachments,String Productitems_idProductItems, String Attachments_idAttachments) {
        this.idAttachment = idAttachment;
        this.path = path;
        this.caption = caption;
        this.idItemsAttachments = idItemsAttachments;
        this.Productitems_idProductItems = Productitems_idProductItems;
        this.Attachments_idAttachments = Attachments_idAttachments;
    }

    public String getIdAttachment() {
        return idAttachment;
    }

    public void setIdAttachment(String idAttachment) {
        this.idAttachment = idAttachment;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIdItemsAttachments() {
        return idItemsAttachments;
    }

    public void setIdItemsAttachments(String idItemsAttachments) {
        this.idItemsAttachments = idItemsAttachments;
    }

    public String getProductitems_idProductItems() {
        return Productitems_idProductItems;
    }

    public void setProductitems_idProductItems(String Productitems_idProductItems) {
        this.Productitems_idProductItems = Productitems_idProductItems;
    }

    public String getAttachments_idAttachments() {
        return Attachments_idAttachments;
    }

    public void setAttachments_idAttachments(String Attachments_idAttachments) {
        this.Attachments_idAttachments = Attachments_idAttachments;
    }
}
