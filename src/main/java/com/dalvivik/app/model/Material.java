/*
 * Holds one material line (id, subject, text and image) as four strings with plain getters and
 * setters, Serializable and marked for Gson through @Expose.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Material implements Serializable {
    @Expose
    private String mId;
    @Expose
    private String mSubject;
    @Expose
    private String mLine;
    /**
     * MaterialActivity fills this with a full address: its base URL, then "material/", then the
     * image name from the server.
     */
    @Expose
    private String mImage;


    public Material(String mId, String mSubject, String mLine, String mImage) {
        this.mId = mId;
        this.mSubject = mSubject;
        this.mLine = mLine;
        this.mImage = mImage;
    }

    public String getmId() {
        return mId;
    }

    public String getmImage() {
        return mImage;
    }

    public String getmLine() {
        return mLine;
    }

    public String getmSubject() {
        return mSubject;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }

    public void setmLine(String mLine) {
        this.mLine = mLine;
    }

    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }


}
