/*
 * Holds one membership plan as six strings (id, name, price, validity, details, availability) with
 * plain getters and setters. It is Serializable and marked for Gson, so numeric-looking values
 * such as price or validity must be parsed by callers.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Plan implements Serializable{

@Expose
private String
        id,
        pName,
        pPrice,
        pMMValidity,
        pDetails,
        pAvailable;

    public Plan(String id, String pName, String pPrice, String pMMValidity, String pDetails, String pAvailable) {
        this.id = id;
        this.pName = pName;
        this.pPrice = pPrice;
        this.pMMValidity = pMMValidity;
        this.pDetails = pDetails;
        this.pAvailable = pAvailable;
    }

    public String getId() {
        return id;
    }

    public String getpAvailable() {
        return pAvailable;
    }

    public String getpDetails() {
        return pDetails;
    }

    public String getpMMValidity() {
        return pMMValidity;
    }

    public String getpName() {
        return pName;
    }

    public String getpPrice() {
        return pPrice;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setpAvailable(String pAvailable) {
        this.pAvailable = pAvailable;
    }

    public void setpDetails(String pDetails) {
        this.pDetails = pDetails;
    }

    public void setpMMValidity(String pMMValidity) {
        this.pMMValidity = pMMValidity;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public void setpPrice(String pPrice) {
        this.pPrice = pPrice;
    }
}
