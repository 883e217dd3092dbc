/*
 * Lists the questions saved as bookmarks and lets the user clear them. onCreate reads a JSON list
 * of Question from the Bookmarked_Que preferences under MyQuestion, drops entries whose question
 * text repeats, and hands the result to a QueResultListAdapter on the list view. The options
 * menu's bookmark item asks for confirmation and then wipes the preference file.
 */
package com.dalvivik.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.adapter.QueResultListAdapter;
import com.dalvivik.app.model.Question;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BookmarkActivity extends AppCompatActivity {

    ListView bookmarkList;
    /**
     * Holds the list parsed from preferences; once deduplicated it is also the list given to the
     * adapter.
     */
    ArrayList<Question> bookmarks = new ArrayList<>();
    QueResultListAdapter bookmarkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("My Bookmark");
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(true);
        }
        bookmarkList = findViewById(R.id.lv_question);

        SharedPreferences preferences = getSharedPreferences("Bookmarked_Que", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("MyQuestion", "");
        // When no bookmarks were ever saved, the stored value defaults to empty and the screen
        // starts with an empty list.
        if (json.isEmpty()) {
            bookmarks = new ArrayList<>();
        } else {
            // An anonymous TypeToken subclass keeps the generic List<Question> type, so Gson
            // builds Question objects rather than generic maps.
            Type listType = new TypeToken<List<Question>>() {
            }.getType();
            bookmarks = gson.fromJson(json, listType);
        }

        // Drops questions whose text repeats (ignoring case)
        Set<Question> questionSet =new TreeSet(new Comparator<Question>() {
            @Override
            public int compare(Question first, Question second) {
                // Two questions count as equal only when their text matches ignoring case, and the
                // set then drops the later one. Any other pair is ordered by its text, ignoring
                // case, so every repeat meets its twin and the list shows in text order.
                return first.getQuestion_text().compareToIgnoreCase(second.getQuestion_text());
            }

        });
        questionSet.addAll(bookmarks);
        bookmarks = new ArrayList<>(questionSet);
        // The adapter shows the deduplicated bookmarks field, so clearing it empties the list.
        bookmarkAdapter = new QueResultListAdapter(getApplicationContext(), bookmarks);
        bookmarkList.setAdapter(bookmarkAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bookmark item of this menu serves here as the clear-all action.
        getMenuInflater().inflate(R.menu.quiz_menu_skip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.bookmark:
                AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
                builder.setMessage("Do you want to clear bookmark?");
                builder.setCancelable(false);
                // Clearing the editor removes every key in Bookmarked_Que, not only MyQuestion,
                // and apply writes the change asynchronously.
                builder.setPositiveButton("Yes", (dialog, which) -> {
                    dialog.cancel();

                    SharedPreferences preferences = getSharedPreferences("Bookmarked_Que", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.apply();
                    bookmarks.clear();
                    bookmarkAdapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(), "All Bookmark Removed!", Toast.LENGTH_SHORT).show();

                });
                builder.setNegativeButton("Cancel",
                        (dialog, which) -> dialog.cancel());
                AlertDialog customAlert = builder.create();
                // A dialog shown for an activity that is finishing would have no window to attach
                // to, so it is skipped in that case.
                if (!isFinishing()) {
                    customAlert.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
