/*
 * Loads a list of text tips from the server on a background task and shows them in a list, with a
 * progress bar while the request runs. onCreate builds the base address and starts
 * GetNotificationList. The task fetches the response off the main thread, then on the main thread
 * reads the "notes" of each entry into notifications and attaches the adapter.
 */
package com.dalvivik.app;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.adapter.NotificationListAdapter;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    ProgressBar progressBar;
    ListView notificationList;
    NotificationListAdapter notificationAdapter;
    String baseUrl = "";

    /**
     * Holds one string per notification, each taken from that entry's "notes" field.
     */
    ArrayList<String> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Useful Tips/ Notification");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        baseUrl = "http://apps.quizserver.example" + MainApp.GetMainApp(getApplicationContext());
        progressBar = findViewById(R.id.pBar);
        notificationList = findViewById(R.id.Lv_material);
        new GetNotificationList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @SuppressLint("StaticFieldLeak")
    public class GetNotificationList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the request starts, and hidden again first thing in
            // onPostExecute, whatever the result.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Null means the request failed. onPostExecute then shows only the Snackbar and
            // attaches no adapter.
            String notificationResult = null;
            try {
                URL generatedUrl = new URL(baseUrl + "getNotification.php");
                notificationResult = GetObject.getResponseFromHttpUrl(generatedUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return notificationResult;
        }

        @Override
        protected void onPostExecute(String notificationResult) {
            progressBar.setVisibility(View.GONE);
            if (notificationResult != null) {
                int success;
                try {
                    JSONObject json = new JSONObject(notificationResult);
                    success = json.getInt("success");
                    if (success == 1) {
                        // The "notification" value is read as a string and parsed again as an
                        // array, as with the plan list.
                        String notificationsResult = json.getString("notification");
                        JSONArray notificationArray = new JSONArray(notificationsResult);
                        notifications.clear();
                        for (int i = 0; i < notificationArray.length(); i++) {
                            JSONObject notificationObject = notificationArray.getJSONObject(i);
                            notifications.add(notificationObject.getString("notes"));
                        }

                    } else {
                        String message = json.getString("message");
                        Toast.makeText(getApplicationContext(), message + "", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply shows the same Snackbar as a failed request. The adapter
                    // below is still attached, with whatever entries were read before the error.
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content), "Notification not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
                }
                // Built on each successful response over the notifications list filled just above.
                notificationAdapter = new NotificationListAdapter(getApplicationContext(), notifications);
                notificationList.setAdapter(notificationAdapter);
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Notification not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
