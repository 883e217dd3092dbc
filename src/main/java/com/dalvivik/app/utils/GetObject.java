/*
 * Blocking HTTP helpers built on HttpURLConnection: a plain GET and a form-encoded POST. Both
 * return the response body through readBody and disconnect in a finally block. They do network I/O
 * on the calling thread, so Android callers must run them on a background thread.
 */
package com.dalvivik.app.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class GetObject {

    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // An error status makes getInputStream throw an IOException, so a GET never returns an
            // error page.
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the params form-encoded; returns null when the server does not answer 200 OK.
     */
    public static String postResponseFromHttpUrl(URL url, HashMap<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // HashMap order is unspecified, so the parameters may appear in any order; {"a":"x y"} is
        // encoded as a=x+y.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the reply.
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    // The whole body as one string, or null when it is empty.
    private static String readBody(HttpURLConnection connection) throws IOException {
        // \\A matches only at the start of the input, so the one token next() returns is the whole
        // stream.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : null;
    }
}
