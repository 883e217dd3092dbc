/*
 * Shows material lines from the server in a ListView and fetches further pages as the user scrolls
 * to the bottom. onCreate builds the base URL and starts GetMaterialList, which posts to
 * getMaterial.php, fills the shared materials list, creates the adapter and attaches a scroll
 * listener. When the last row comes into view, the listener starts GetMoreMaterialList with the
 * current item count as its limit, and that task appends results and refreshes the adapter. The
 * canLoadMore flag lets only one of these follow-up fetches run at a time.
 */
package com.dalvivik.app.quiz;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.R;
import com.dalvivik.app.adapter.MaterialListAdapter;
import com.dalvivik.app.model.Material;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialActivity extends AppCompatActivity {
    ProgressBar progressBar;
    /**
     * Both tasks append "getMaterial.php" and "material/" straight onto this, so the value from
     * GetMainApp decides the path both requests and image addresses use.
     */
    String baseUrl = "";
    /**
     * Shared by both tasks and the adapter: the first load clears it, and later loads append to
     * it.
     */
    ArrayList<Material> materials = new ArrayList<>();
    MaterialListAdapter adapter;
    ListView listView;
    Boolean canLoadMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("Material Lines");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        // Must be set before the first task starts, since its doInBackground reads baseUrl.
        baseUrl = "https://apps.quizhost.example"+MainApp.GetMainApp(getApplicationContext());
        progressBar = findViewById(R.id.pBar);
        listView = findViewById(R.id.Lv_material);
        canLoadMore = true;
        // The first fetch sends limit 0; later fetches send the number of rows already in the
        // list.
        new GetMaterialList(0).execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public class GetMaterialList extends AsyncTask<Void, Void, String> {
        int limit;

        public GetMaterialList(int limit) {
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... strings) {

            // Stays null if building the URL or the request throws; onPostExecute then treats it
            // as a failure and shows the Snackbar.
            String response = null;
            try {
                String APIUrl = baseUrl + "getMaterial.php";
                URL url = new URL(APIUrl);
                HashMap<String, String> params = new HashMap<>();
                params.put("limit", String.valueOf(limit));
                response = GetObject.postResponseFromHttpUrl(url, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {

            progressBar.setVisibility(View.GONE);
            if (s != null) {

                try {

                    // JSON Parsing of data
                    JSONObject jsonObject = new JSONObject(s);

                    // A missing key here throws JSONException, which is caught below, and the
                    // adapter is still built from whatever materials holds.
                    int success = jsonObject.getInt("success");

                    String material = "";

                    if (success == 1) {

                        material = jsonObject.getString("material");

                        // Initialize array of material details
                        JSONArray materialArray = new JSONArray(material);

                        // Cleared before adding, so running the first load again replaces the rows
                        // instead of duplicating them.
                        materials.clear();

                        for (int i = 0; i < materialArray.length(); i++) {
                            JSONObject materialObject = materialArray.getJSONObject(i);
                            String mId = materialObject.getString("id");

                            String mSubject = materialObject.getString("subject");
                            String mLine = materialObject.getString("material_line");
                            String mImage = baseUrl + "material/"+materialObject.getString("material_image");

                            Material m = new Material(mId, mSubject, mLine, mImage);

                            // add material to arraylist
                            materials.add(m);
                        }
                    } else {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), ""+message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs after a failure reply or a parse error too, as long as s is non-null,
                // so the list shows whatever materials holds at that point.
                adapter = new MaterialListAdapter(getApplicationContext(), materials);

                listView.setAdapter(adapter);
                // Attached only after a non-null reply; if the first request fails, no listener
                // exists and scrolling never loads more.
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // For example, with 20 rows, first visible 12 and 8 visible, lastItem is
                        // 20 and equals the total, so a fetch starts with limit 20.
                        int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            // onScroll keeps firing while the bottom row is visible; this check
                            // and the flag cleared in GetMoreMaterialList's constructor stop a
                            // second request from starting.
                            if (canLoadMore) {
                                new GetMoreMaterialList(lastItem).execute();
                            }
                        }
                    }
                });

            } else {
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Material not received! Try Again later.", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetMoreMaterialList extends AsyncTask<Void, Void, String> {
        int limit;

        public GetMoreMaterialList(int limit) {
            this.limit = limit;
            // Cleared here, on the UI thread and before execute, so the very next onScroll call
            // already sees false.
            canLoadMore = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... strings) {

            String response = null;
            try {
                String APIUrl = baseUrl + "getMaterial.php";
                URL url = new URL(APIUrl);
                HashMap<String, String> params = new HashMap<>();
                params.put("limit", String.valueOf(limit));
                response = GetObject.postResponseFromHttpUrl(url, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {

            progressBar.setVisibility(View.GONE);
            if (s != null) {

                try {

                    // JSON Parsing of data
                    JSONObject jsonObject = new JSONObject(s);

                    int success = jsonObject.getInt("success");

                    String material = "";

                    if (success == 1) {

                        // Paging is turned back on after a successful reply; a failure reply
                        // leaves it off, and a null response turns it back on to try again.
                        canLoadMore = true;

                        material = jsonObject.getString("material");

                        // Initialize array of material details
                        JSONArray materialArray = new JSONArray(material);

                        for (int i = 0; i < materialArray.length(); i++) {
                            JSONObject materialObject = materialArray.getJSONObject(i);
                            String mId = materialObject.getString("id");

                            String mSubject = materialObject.getString("subject");
                            String mLine = materialObject.getString("material_line");
                            String mImage = baseUrl + "material/"+materialObject.getString("material_image");

                            Material m = new Material(mId, mSubject, mLine, mImage);

                            // add material to arraylist
                            materials.add(m);
                        }
                    } else {
                        canLoadMore = false;
                        Toast.makeText(getApplicationContext(), "All Material Loaded.", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // If parsing fails before canLoadMore is set back to true, it stays false and
                    // paging stops for the rest of this screen.
                    e.printStackTrace();
                }

                // The adapter always exists here, because only GetMaterialList's scroll listener
                // starts this task, and it creates the adapter first.
                adapter.notifyDataSetChanged();
            } else {
                canLoadMore = true;
                final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Material not received! Try Again later.", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }


}
