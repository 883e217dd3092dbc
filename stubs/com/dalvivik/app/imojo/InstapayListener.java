// Stand-in for the Instamojo payment SDK's result listener.
package com.dalvivik.app.imojo;

public interface InstapayListener {
    void onSuccess(String response);

    void onFailure(int code, String reason);
}
