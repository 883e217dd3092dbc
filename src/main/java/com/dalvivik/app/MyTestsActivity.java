/*
 * Shows the quiz results stored on the device and reopens any one of them in ResultActivity.
 * onCreate reads every saved test from TestRepository and builds a text summary for each at the
 * same index as its entity. A click decodes that test's questions from JSON with Gson and splits
 * them into right and wrong lists before opening ResultActivity. A menu action deletes every
 * stored test after the user confirms.
 */
package com.dalvivik.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.adapter.MyTestListAdapter;
import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.quiz.ResultActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyTestsActivity extends AppCompatActivity {
    /**
     * Parallel to tests: entry i summarises tests.get(i). The click handler relies on this to map
     * a row back to its test.
     */
    ArrayList<String> testSummaries = new ArrayList<>();
    List<TestEntity> tests = new ArrayList<>();

    ListView testsListView;
    TextView emptyView;
    private ArrayList<Question> rightQuestions = new ArrayList<>();
    private ArrayList<Question> wrongQuestions = new ArrayList<>();

    /**
     * A question counts as right when its selected answer equals its correct one. For three
     * questions with two matches, this returns those two, and getQuestionWrongList returns the
     * third. Together the two methods place each question in exactly one list.
     */
    public ArrayList<Question> getQuestionRightList(ArrayList<Question> allQuestions) {
        ArrayList<Question> rightQuestion = new ArrayList<>();
        for (int i = 0; i < allQuestions.size(); i++) {
            if (allQuestions.get(i).getSelectedans().equals(allQuestions.get(i).getCorrectans())) {
                rightQuestion.add(allQuestions.get(i));
            }
        }
        return rightQuestion;
    }

    public ArrayList<Question> getQuestionWrongList(ArrayList<Question> allQuestions) {
        ArrayList<Question> wrongQuestion = new ArrayList<>();
        for (int i = 0; i < allQuestions.size(); i++) {
            if (!allQuestions.get(i).getSelectedans().equals(allQuestions.get(i).getCorrectans())) {
                wrongQuestion.add(allQuestions.get(i));
            }
        }
        return wrongQuestion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tests);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("My Tests");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        testsListView = findViewById(R.id.lv_tests);
        emptyView = findViewById(R.id.txt_empty);
        TestRepository testRepository = new TestRepository(this);
        try {
            // Any exception while reading the tests is caught below and shows the empty view. The
            // summaries then stay empty.
            tests = testRepository.getTestList();
            testSummaries.clear();
            for (int i = 0; i < tests.size(); i++) {
                testSummaries.add("Test Name: " + tests.get(i).getTestName()
                        + "\nDate: " + tests.get(i).getTimestamp()
                        + "\nCorrect answer: " + tests.get(i).getScore()
                        + "\nMerit: " + tests.get(i).getMerit());
            }
            // The empty view is only ever made visible here, never hidden again. Its starting
            // state comes from the layout.
            if (tests.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            emptyView.setVisibility(View.VISIBLE);
        }
        MyTestListAdapter myTestListAdapter = new MyTestListAdapter(getApplicationContext(), testSummaries);
        testsListView.setAdapter(myTestListAdapter);
        testsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The questions are stored as a JSON string on each entity and decoded only when a
                // row is clicked.
                String jsonSelected = tests.get(position).getTestQue();
                // Gson returns null for a null or empty string, in which case the click does
                // nothing.
                ArrayList<Question> selected = new Gson().fromJson(jsonSelected, new TypeToken<ArrayList<Question>>() {
                }.getType());
                if (selected != null) {
                    rightQuestions = getQuestionRightList(selected);
                    wrongQuestions = getQuestionWrongList(selected);
                    Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                    intent.putExtra("all_que", selected);
                    intent.putExtra("right_que", rightQuestions);
                    intent.putExtra("wrong_que", wrongQuestions);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quiz_menu_skip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item with id bookmark is reused here as the "clear all" action.
        switch (item.getItemId()) {
            case R.id.bookmark:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Do you want to clear all my tests?");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        TestRepository testRepository = new TestRepository(getApplicationContext());
                        // Removes the rows from storage first. The in-memory lists are then
                        // cleared so the list and the click handler's indexes match the now-empty
                        // store.
                        testRepository.deleteAllTests();
                        tests.clear();
                        testSummaries.clear();
                        ((MyTestListAdapter) testsListView.getAdapter()).notifyDataSetChanged();
                        emptyView.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), "All My Test Removed!", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                Dialog dialog = builder.create();
                // Skips showing the dialog while the activity is finishing, when its window may
                // already be going away.
                if (!isFinishing()) {
                    dialog.show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
