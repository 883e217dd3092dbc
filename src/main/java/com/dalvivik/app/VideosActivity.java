/*
 * Fetches a video list from the quiz server and shows its titles; tapping a title opens that video
 * on YouTube. onCreate builds the base URL from a fixed host and the app path, wires up the list
 * and starts GetVideoList. The task fetches getVideos.php off the main thread. Its onPostExecute
 * fills videos and videoTitles side by side, so one list position indexes both. Failures end in a
 * toast with the server's message, a snackbar when nothing arrived, or a logged JSON error.
 */
package com.dalvivik.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.model.Video;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivity extends AppCompatActivity {
    ProgressBar progressBar;
    ListView videoList;
    String baseUrl = "";

    /**
     * Kept in step with videoTitles: both are cleared together, and each entry is added to both in
     * the same loop, which the click listener relies on.
     */
    ArrayList<Video> videos = new ArrayList<>();
    ArrayList<String> videoTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Videos");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        baseUrl = "http://apps.quizserver.example" + MainApp.GetMainApp(getApplicationContext());
        progressBar = findViewById(R.id.pBar);
        videoList = findViewById(R.id.lv_videos);
        videoList.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + videos.get(position).getVideoCode()))));
        new GetVideoList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar behaves like Back and closes this screen.
        onBackPressed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public class GetVideoList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String videoResult = null;
            try {
                URL generatedUrl = new URL(baseUrl + "getVideos.php");
                // Any failure, such as a bad URL or an error reply that makes the connection
                // throw, is only logged; the null result then shows the snackbar.
                videoResult = GetObject.getResponseFromHttpUrl(generatedUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return videoResult;
        }

        @Override
        protected void onPostExecute(String videoResult) {
            progressBar.setVisibility(View.GONE);
            if (videoResult != null) {
                try {
                    JSONObject json = new JSONObject(videoResult);
                    if (json.getInt("success") == 1) {
                        // Reads "videos" as text and parses that, so it works whether the server
                        // sends a JSON array or a string holding one;
                        // [{"id":"3","Title":"Intro","VideoCode":"abc"}] yields one Video and one
                        // title.
                        JSONArray videoArray = new JSONArray(json.getString("videos"));
                        videos.clear();
                        videoTitles.clear();
                        for (int i = 0; i < videoArray.length(); i++) {
                            JSONObject videoObject = videoArray.getJSONObject(i);
                            videos.add(new Video(videoObject.getString("id"), videoObject.getString("Title"), videoObject.getString("VideoCode")));
                            videoTitles.add(videoObject.getString("Title"));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also set after a JSONException. A Video and its title are added only once all
                // three fields have been read, so the lists stay aligned and show the entries
                // parsed before the error.
                videoList.setAdapter(new ArrayAdapter<>(VideosActivity.this, android.R.layout.simple_list_item_1, videoTitles));
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Videos not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
