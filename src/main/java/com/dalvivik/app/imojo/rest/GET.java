/*
 * Sends blocking GET requests through one OkHttpClient shared by both methods and returns the
 * whole response body as a string; getStatus adds a bearer Authorization header built from the
 * token, while getToken sends no header.
 */
package com.dalvivik.app.imojo.rest;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GET {
    OkHttpClient client = new OkHttpClient();

    public String getStatus(String url, String Token) throws IOException {
        Request request = new Request.Builder()
                .addHeader("Authorization", "Bearer "+Token)
                .url(url)
                .build();

        // execute() blocks the calling thread until the reply arrives and throws IOException on a
        // network failure.
        return client.newCall(request).execute().body().string();
    }

    public String getToken(String url) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .build();

        return client.newCall(request).execute().body().string();
    }


}
