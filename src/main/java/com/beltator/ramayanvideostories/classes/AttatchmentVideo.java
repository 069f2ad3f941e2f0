/*
 * Serializable holder for a video attachment. It has the same six string fields as the plain
 * attachment type, plus a subtitle path and a JSONArray of further attachments. Values come in
 * through the constructor or the setters and are read back through matching getters, and nothing
 * is computed.
 */
package com.beltator.ramayanvideostories.classes;

import java.io.Serializable;

import org.json.JSONArray;

public class AttatchmentVideo implements Serializable {

    /**
     * These fields have package access, so classes in this package can read and write them
     * directly without the setters.
     */
    String idAttachment,path,caption,idItemsAttachments,Productitems_idProductItems,Attachments_idAttachments,subtitlepath;
    JSONArray JsonArrayAttatchments;

    /**
     * The last parameter, subtitle, is stored in subtitlepath. The JSONArray is kept by reference,
     * so later changes to the caller's array show through getJsonArrayAttatchments.
     */
    public AttatchmentVideo(String idAttachment, String path, String caption, String idItemsAttachments, String Productitems_idProductItems, String Attachments_idAttachments,JSONArray JsonArrayAttatchments,String subtitle) {

        this.idAttachment = idAttachment;
        this.path = path;
        this.caption = caption;
        this.idItemsAttachments = idItemsAttachments;
        this.Productitems_idProductItems = Productitems_idProductItems;
        this.Attachments_idAttachments = Attachments_idAttachments;
        this.JsonArrayAttatchments=JsonArrayAttatchments;
        this.subtitlepath=subtitle;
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

    public JSONArray getJsonArrayAttatchments() {
        return JsonArrayAttatchments;
    }

    /**
     * No this. is needed here, because the parameter's lowercase j makes its name differ from the
     * field's capital J.
     */
    public void setJsonArrayAttatchments(JSONArray jsonArrayAttatchments) {
        JsonArrayAttatchments = jsonArrayAttatchments;
    }

    public String getSubtitlepath() {
        return subtitlepath;
    }

    public void setSubtitlepath(String subtitlepath) {
        this.subtitlepath = subtitlepath;
    }
}
