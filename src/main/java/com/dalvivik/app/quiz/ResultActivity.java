/*
 * Shows a finished quiz's questions in one list that the user can switch between all, correctly
 * answered and wrongly answered sets, and lets them bookmark a set or share the result text.
 * onCreate wires three tab views. A click highlights the chosen tab and attaches a new list
 * adapter over that set. A long click appends that set to one JSON-encoded bookmark list kept in
 * shared preferences. The three question lists and the result text come only from the starting
 * intent, which loadExtras must read before any adapter is built.
 */
package com.dalvivik.app.quiz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.dalvivik.app.R;
import com.dalvivik.app.adapter.QueResultListAdapter;
import com.dalvivik.app.model.Question;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends AppCompatActivity {

  AppCompatTextView allButton, rightButton, wrongButton;
  ListView listView;
  /**
   * Per-set guards that allow each set to be appended to the bookmarks at most once per activity
   * instance; they are not persisted, so a new instance starts with all three false.
   */
  boolean bookmarked = false, rightBookmarked = false, wrongBookmarked = false;
  String resultText = "";
  QueResultListAdapter resultAdapter;
  /**
   * These empty lists are replaced in loadExtras by whatever the intent carries, so they only
   * matter before onCreate reaches that call.
   */
  private ArrayList<Question> allQuestions = new ArrayList<>();
  private ArrayList<Question> rightQuestions = new ArrayList<>();
  private ArrayList<Question> wrongQuestions = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_result);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("Test Results");
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    allButton = findViewById(R.id.tv_all);
    rightButton = findViewById(R.id.tv_right);
    wrongButton = findViewById(R.id.tv_wrong);
    listView = findViewById(R.id.lv_question);

    // Must run before the adapter is built below; otherwise the list would be built over the empty
    // initial list instead of the intent's questions.
    loadExtras();

    // The All tab starts highlighted so the tab state matches the first adapter, which is built
    // over allQuestions.
    allButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_question));
    rightButton.setBackgroundDrawable(null);
    wrongButton.setBackgroundDrawable(null);

    resultAdapter = new QueResultListAdapter(this.getApplicationContext(), allQuestions);
    listView.setAdapter(resultAdapter);

    allButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // FLAG_SECURE stays on the window once set, and the Right and Wrong tabs never clear it,
        // so after the first All click the screen stays protected from capture for the rest of
        // this activity.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
        );

        allButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_question));
        rightButton.setBackgroundDrawable(null);
        wrongButton.setBackgroundDrawable(null);

        // Each switch builds a fresh adapter instead of swapping data in the old one, so
        // resultAdapter always refers to the adapter currently attached to the list.
        resultAdapter = new QueResultListAdapter(
            getApplicationContext(),
            allQuestions
        );
        listView.setAdapter(resultAdapter);
      }
    });

    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_question));
        allButton.setBackgroundDrawable(null);
        wrongButton.setBackgroundDrawable(null);

        resultAdapter = new QueResultListAdapter(
            getApplicationContext(),
            rightQuestions);
        listView.setAdapter(resultAdapter);
      }
    });

    wrongButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        wrongButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_question));
        allButton.setBackgroundDrawable(null);
        rightButton.setBackgroundDrawable(null);

        resultAdapter = new QueResultListAdapter(
            getApplicationContext(),
            wrongQuestions);
        listView.setAdapter(resultAdapter);
      }
    });

    allButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // The bookmarks live under the "MyQuestion" key. An empty string means nothing has been
        // saved yet, so a new list is started; otherwise Gson decodes the JSON array through a
        // TypeToken, because the generic element type is erased at runtime.
        SharedPreferences preferences = getSharedPreferences("Bookmarked_Que", MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<Question> bookmarks;
        String json = preferences.getString("MyQuestion", "");

        if (json.isEmpty()) {
          bookmarks = new ArrayList<>();
        } else {
          Type type = new TypeToken<List<Question>>() {
          }.getType();
          bookmarks = gson.fromJson(json, type);
        }
        // Example: with 3 saved bookmarks and 10 questions in allQuestions, the stored list grows
        // to 13; a second long click in the same activity only shows the toast. Questions already
        // saved are not filtered out, so the same question can be stored more than once across
        // activities.
        if (!bookmarked) {
          bookmarked = true;
          SharedPreferences.Editor editor = preferences.edit();
          bookmarks.addAll(allQuestions);
          editor.putString("MyQuestion", new Gson().toJson(bookmarks));
          // apply writes to disk in the background, but the new value is visible to later reads in
          // this process at once.
          editor.apply();
          Toast.makeText(getApplicationContext(), "Bookmarked", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getApplicationContext(), "Already Bookmarked!", Toast.LENGTH_SHORT)
              .show();
        }
        // Returning false leaves the long press unconsumed.
        return false;
      }
    });
    // Same read, append and write as the All long click, but for rightQuestions, guarded by
    // rightBookmarked; all three tabs append to the single "MyQuestion" list.
    rightButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        SharedPreferences preferences = getSharedPreferences("Bookmarked_Que", MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<Question> bookmarks;
        String json = preferences.getString("MyQuestion", "");

        if (json.isEmpty()) {
          bookmarks = new ArrayList<>();
        } else {
          Type type = new TypeToken<List<Question>>() {
          }.getType();
          bookmarks = gson.fromJson(json, type);
        }
        if (!rightBookmarked) {
          rightBookmarked = true;
          SharedPreferences.Editor editor = preferences.edit();
          bookmarks.addAll(rightQuestions);
          editor.putString("MyQuestion", new Gson().toJson(bookmarks));
          editor.apply();
          Toast.makeText(getApplicationContext(), "Bookmarked", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getApplicationContext(), "Already Bookmarked!", Toast.LENGTH_SHORT)
              .show();
        }
        return false;
      }
    });

    // Same flow again for wrongQuestions, guarded by wrongBookmarked.
    wrongButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        SharedPreferences preferences = getSharedPreferences("Bookmarked_Que", MODE_PRIVATE);
        Gson gson = new Gson();
        ArrayList<Question> bookmarks;
        String json = preferences.getString("MyQuestion", "");

        if (json.isEmpty()) {
          bookmarks = new ArrayList<>();
        } else {
          Type type = new TypeToken<List<Question>>() {
          }.getType();
          bookmarks = gson.fromJson(json, type);
        }
        if (!wrongBookmarked) {
          wrongBookmarked = true;
          SharedPreferences.Editor editor = preferences.edit();
          bookmarks.addAll(wrongQuestions);
          editor.putString("MyQuestion", new Gson().toJson(bookmarks));
          editor.apply();
          Toast.makeText(getApplicationContext(), "Bookmarked", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getApplicationContext(), "Already Bookmarked!", Toast.LENGTH_SHORT)
              .show();
        }
        return false;
      }
    });
  }

  private void loadExtras() {
    Intent intent = getIntent();
    // Each value is read by key; if the intent lacks a key, the field becomes null here instead of
    // keeping its initial empty list.
    resultText = intent.getStringExtra("result");
    allQuestions = (ArrayList<Question>) intent.getSerializableExtra("all_que");
    rightQuestions = (ArrayList<Question>) intent.getSerializableExtra("right_que");
    wrongQuestions = (ArrayList<Question>) intent.getSerializableExtra("wrong_que");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.result_menu, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.share:

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Quiz Result");
        // Shares only the result text passed in by the starting intent, not the question lists.
        shareIntent.putExtra(Intent.EXTRA_TEXT, resultText);
        startActivity(Intent.createChooser(shareIntent, "Share result using"));

        break;
      default:
        // Any other item, including the home arrow, falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Makes the action bar's up arrow behave the same as the back button.
    onBackPressed();
    return true;
  }
}
