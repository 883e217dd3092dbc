/*
 * Holds one category record as six strings, filled by the constructor or setters and read back
 * through getters. Every field carries Gson's @Expose, which only matters when Gson is built to
 * exclude fields lacking it. Serializable lets instances go through Java object serialization.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Category implements Serializable {

    @Expose
    private String id;
    @Expose
    private String category_name;
    @Expose
    private String category_image;
    @Expose
    private String permission;
    @Expose
    private String message;
    /**
     * Kept as a string, so callers must parse it before comparing or counting with it.
     */
    @Expose
    private String subcat_count;


    public Category(String id, String category_name, String category_image, String permission, String message, String subcat_count) {
        this.id = id;
        this.category_name = category_name;
        this.category_image = category_image;
        this.permission = permission;
        this.message = message;
        this.subcat_count = subcat_count;
    }

    public String getCategory_image() {
        return category_image;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getPermission() {
        return permission;
    }

    public String getSubcat_count() {
        return subcat_count;
    }

    public void setCategory_image(String category_image) {
        this.category_image = category_image;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setSubcat_count(String subcat_count) {
        this.subcat_count = subcat_count;
    }
}
