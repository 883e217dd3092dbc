// Stand-in for the Instamojo payment SDK: there is no billing service, so start() takes no
// payment and broadcasts an unpaid result. onReceive routes whatever result a broadcast carries:
// extra "code" (int, 0 when absent) and "response" go to onSuccess when code is 0 and a response
// is present, otherwise code and "reason" go to onFailure.
package com.dalvivik.app.imojo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class InstamojoPay extends BroadcastReceiver {
    private static final String ACTION = "ai.devsupport.instamojo";
    private InstapayListener listener;

    public void start(Activity activity, JSONObject pay, InstapayListener listener) {
        this.listener = listener;
        activity.sendBroadcast(new Intent(ACTION)
                .putExtra("code", 1)
                .putExtra("reason", " (no payment service)"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        int code = intent.getIntExtra("code", 0);
        String response = intent.getStringExtra("response");
        if (code == 0 && response != null) {
            listener.onSuccess(response);
        } else {
            listener.onFailure(code, intent.getStringExtra("reason"));
        }
    }
}
