/*
 * Shows the sub-categories of one category in a grid, fetched as JSON from a server by a
 * background task, and routes a tapped item to a preparation screen, a gated test list or a plain
 * quiz, depending on the intent extras. The two test-series categories are held back by two gates.
 * One is a per-series progress counter in shared preferences that unlocks one more grid position
 * on each new calendar day. The other is an app-wide flag that a repeating alarm sets and that
 * opening a test clears. onCreate starts the alarm and registers its receiver, and onDestroy
 * removes both by rebuilding a matching PendingIntent.
 */
package com.dalvivik.app.quiz;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.AyurApp;
import com.dalvivik.app.R;
import com.dalvivik.app.adapter.SubCategoryListAdapter;
import com.dalvivik.app.model.Category;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.dalvivik.app.utils.MainBase;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryActivity extends AppCompatActivity {

  ProgressBar progressBar;
  GridView gridView;

  SubCategoryListAdapter adapter;
  BroadcastReceiver alarmReceiver;
  String baseUrl = "", categoryId = "", preparation = "";
  /**
   * Gating compares these day-month-year strings, so any change of calendar day counts as a new
   * day, whatever the hour.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
  private ArrayList<Category> categories = new ArrayList<>();
  /**
   * 600000 ms is used both as the delay before the first alarm and as the repeat interval.
   */
  private long alarmInterval = 600000; //10 minutes

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sub_category);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {

      actionBar.setTitle("Subjects");
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    progressBar = findViewById(R.id.pBar);
    gridView = findViewById(R.id.Lv_testCategory);

    // The sub-category request and every image path below are built from this base plus the value
    // MainApp returns.
    baseUrl = "http://apps.quizhost.example" + MainApp.GetMainApp(this.getApplicationContext());
    Intent intent = getIntent();
    categoryId = intent.getStringExtra("Category Id");
    preparation = intent.getStringExtra("Preparation");
    // Normalizing a missing extra to an empty string lets the equals check in the click handler
    // run without a null receiver.
    if (preparation == null) preparation = "";

    // The request runs off the main thread; the grid stays empty until onPostExecute attaches an
    // adapter.
    new GetSubCategoryList().execute();

    // Any failure while setting up the alarm is only printed, and the screen then opens without
    // the alarm.
    try {
      // Set the alarm here
      alarmReceiver = new ActiveTestAlarmReceiver();
      // The action string and request code 0 must match the ones rebuilt in onDestroy, or the
      // cancel there would not find this PendingIntent; the action must also match the receiver's
      // IntentFilter.
      Intent alarmIntent = new Intent("com.dalvivik.app.quiz.ACTIVE_TEST");
      PendingIntent alarmSender = PendingIntent
          .getBroadcast(this.getApplicationContext(),
              0,
              alarmIntent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
      // An inexact alarm lets the system batch deliveries, so the first firing comes roughly ten
      // minutes from now and repeats about as often.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + alarmInterval,
          alarmInterval, alarmSender);

      registerReceiver(alarmReceiver, new IntentFilter("com.dalvivik.app.quiz.ACTIVE_TEST"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Category category = categories.get(position);
        // The preparation extra takes priority over the category: with "Yes", every item opens
        // PreparationActivity.
        if (preparation.equals("Yes")) {
          Intent intent = new Intent(
              SubCategoryActivity.this.getApplicationContext(), PreparationActivity.class
          );
          intent.putExtra(
              "SubCategory Id",
              category.getId()
          );
          startActivity(intent);
        } else if (categoryId.equalsIgnoreCase(MainBase.MasterTestsNo) || categoryId.equalsIgnoreCase(MainBase.AIAPGETSeriesNo)) {

          // Each series gets its own preferences file, so progress in one series does not unlock
          // tests in the other.
          String seriesName = "";
          if (categoryId.equalsIgnoreCase(MainBase.AIAPGETSeriesNo))
            seriesName = MainBase.AIAPGETSeries;
          if (categoryId.equalsIgnoreCase(MainBase.MasterTestsNo))
            seriesName = MainBase.MasterTests;

          SharedPreferences testPreferences = getSharedPreferences(seriesName, MODE_PRIVATE);
          SharedPreferences.Editor editor = testPreferences.edit();
          String firstTest = testPreferences.getString("firstTest", "Yes");
          String currentDate = dateFormat.format(Calendar.getInstance().getTime());

          // On first use this stores today's date and position 0. apply updates the in-memory
          // preferences at once, so the reads just below see these values.
          if (firstTest != null && firstTest.equalsIgnoreCase("Yes")) {
            editor.putString("firstTest", "No");
            editor.putString("accessDate", currentDate);
            editor.putInt("testPosition", 0);
            editor.apply();
          }
          int testPosition = testPreferences.getInt("testPosition", 0);
          String accessDate = testPreferences.getString("accessDate", "");
          // Example: on day D the counter is 0, so only position 0 opens, and tapping it again
          // that day leaves the counter at 0. On day D+1, tapping position 0 bumps the counter to
          // 1 and stores D+1, which unlocks position 1; tapping position 1 before that shows the
          // "upper test" toast.
          if (testPosition >= position) {
            if (!currentDate.equalsIgnoreCase(accessDate)) {
              editor.putString("accessDate", currentDate);
              testPosition = testPosition + 1;
              editor.putInt("testPosition", testPosition);
              editor.apply();
            }
            // Even an unlocked position opens only if the alarm has fired since the last test was
            // opened.
            if (AyurApp.activeTestAfterFewMinutes) {
              Intent intent = new Intent(
                  SubCategoryActivity.this.getApplicationContext(),
                  QuizListActivity.class
              );
              intent.putExtra("SubCategory Id", category.getId());
              intent.putExtra("SubCategory Name", category.getCategory_name());
              startActivity(intent);
              // Clearing the flag makes the next test wait for the next alarm delivery.
              AyurApp.setActiveTestAfterFewMinutes(false);
            } else {
              Toast.makeText(
                  SubCategoryActivity.this.getApplicationContext(),
                  "This test is available after few minutes.",
                  Toast.LENGTH_SHORT
              ).show();
            }

          } else {
            Toast.makeText(
                SubCategoryActivity.this.getApplicationContext(),
                "Please pass the upper test first.\nThis test is available to take tomorrow.",
                Toast.LENGTH_SHORT
            ).show();
          }
        } else {
          // Other categories open QuizActivity directly, with neither gate applied.
          Intent intent = new Intent(
              SubCategoryActivity.this.getApplicationContext(),
              QuizActivity.class
          );
          intent.putExtra("SubCategory Id", category.getId());
          intent.putExtra("SubCategory Name", category.getCategory_name());
          startActivity(intent);
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getApplicationContext(), 0,
        new Intent("com.dalvivik.app.quiz.ACTIVE_TEST"), PendingIntent.FLAG_UPDATE_CURRENT));
    // Unregisters the receiver that onCreate registered; the alarm is cancelled first, so no
    // further broadcasts arrive for this action.
    unregisterReceiver(alarmReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Static, so it holds no reference to the activity; its only effect is to set the app-wide flag
   * that the grid click checks.
   */
  public static class ActiveTestAlarmReceiver extends BroadcastReceiver {

    public ActiveTestAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      AyurApp.setActiveTestAfterFewMinutes(true);
    }
  }

  @SuppressLint("StaticFieldLeak")
  public class GetSubCategoryList extends AsyncTask<Void, Void, String> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... voids) {
      // Any exception leaves result null, which onPostExecute reports with a snackbar.
      String result = null;
      try {
        URL url = new URL(baseUrl + "getSubCategory.php?category_id=" + categoryId);
        result = GetObject.getResponseFromHttpUrl(url);
      } catch (Exception e) {

        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void onPostExecute(String s) {
      progressBar.setVisibility(View.GONE);
      if (s != null) {
        try {
          JSONObject json = new JSONObject(s);

          if (json.getInt("success") == 1) {
            String catListStr = json.getString("sub_category");
            // The "sub_category" value is read as text and then parsed into an array.
            JSONArray catArray = new JSONArray(catListStr);
            // Clearing before refilling keeps a second run of the task from duplicating entries.
            categories.clear();
            for (int i = 0; i < catArray.length(); i++) {
              JSONObject categoryObject = catArray.getJSONObject(i);
              // The server sends only a file name, which is resolved under "upload/" beside the
              // base URL.
              String sub_cat_image = baseUrl + "upload/" + categoryObject.getString("sub_category_image");
              Category category = new Category(
                  categoryObject.getString("id"),
                  categoryObject.getString("sub_category_name"),
                  sub_cat_image,
                  "",
                  "",
                  "0"
              );
              categories.add(category);
            }

          } else {
            String msg = json.getString("message");
            Toast.makeText(
                (SubCategoryActivity.this).getApplicationContext(),
                "" + msg,
                Toast.LENGTH_SHORT
            )
                .show();
          }
        } catch (JSONException e) {
          // Items added before the parse error stay in categories, and the adapter built below
          // still shows them.
          e.printStackTrace();
          Snackbar.make(findViewById(android.R.id.content), "Test Subjects not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
        }
        // Reached both after a successful parse and after a non-success reply, so a non-success
        // reply shows whatever categories already held, which is empty on the first load.
        adapter = new SubCategoryListAdapter(
            SubCategoryActivity.this.getApplicationContext(), categories
        );
        gridView.setAdapter(adapter);
      } else {
        Snackbar.make(
            findViewById(android.R.id.content),
            "Test Subjects not received! Try Again later.",
            Snackbar.LENGTH_SHORT
        ).show();
      }
    }
  }
}
