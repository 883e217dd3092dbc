/*
 * Holds one video entry (id, title and a video code) as three strings with plain getters and
 * setters, Serializable and marked for Gson.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Video implements Serializable {
    @Expose
    private String
            id,
            Title,
            VideoCode;

    public Video(String id, String title, String videoCode) {
        this.id = id;
        Title = title;
        VideoCode = videoCode;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return Title;
    }

    public String getVideoCode() {
        return VideoCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setVideoCode(String videoCode) {
        VideoCode = videoCode;
    }
}
