/*
 * Runs a practice quiz screen that fetches a batch of multiple-choice questions for a category or
 * subcategory, shows them one at a time and gives instant right/wrong feedback. GetQuestionList
 * posts the chosen id in the background, parses the JSON reply into the shared questions list and
 * then calls SetQuestion to show the first item. An option tap goes to CheckAnswer, which colours
 * the answers, locks the options and schedules SetQuestion again after three seconds. SetQuestion
 * advances currentIndex and, once the list runs out, hands over to setEndGame, which may fetch a
 * fresh batch. The action-bar bookmark toggles the current question in BookmarkStorage.
 */
package com.dalvivik.app.quiz;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.R;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.BookmarkStorage;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreparationActivity extends AppCompatActivity {

    private TextView numberQuestionView;
    /**
     * Option views are filled and recoloured by SetQuestion and CheckAnswer; their order matches
     * the "option1".."option4" keys that CheckAnswer compares with the question's correct answer.
     */
    TextView questionText, option1View, option2View, option3View, option4View;
    ProgressBar progressBar;
    private LinearLayout optionsLayout, adsLayout;
    /**
     * subCategoryId decides which endpoint doInBackground calls, so it must never be null;
     * onCreate turns a missing extra into "".
     */
    String categoryId = "", subCategoryId = "";
    String baseUrl = "";

    /**
     * Holds the bookmark state for the current question only; SetQuestion resets it, and
     * onPrepareOptionsMenu reads it to pick the icon.
     */
    boolean bookmarked = false;
    private ArrayList<Question> questions = new ArrayList<>();
    /**
     * currentIndex starts at -1 so the first SetQuestion call moves it to 0. questionCount is
     * never reset, so the "Question: n" label keeps counting across reloaded batches.
     */
    private int currentIndex = -1, questionCount = 0;

    /**
     * Recurses into nested groups so every descendant is disabled, not just the top level;
     * setClickable is also changed because the option views get click listeners.
     */
    private void setViewGroupEnabled(boolean enabled, ViewGroup group) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setViewGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * true plays the correct-answer sound, false the wrong-answer sound; each call creates and
     * starts a new MediaPlayer, which releases itself when the sound ends.
     */
    private void playSound(Boolean correct) {
        //for win sound
        if (correct) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.correct);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
        //for lose sound
        else {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.wrong);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    /**
     * Expects currentIndex to point at a loaded question; it is only reached from option taps,
     * which SetQuestion enables after a question is shown.
     */
    public void CheckAnswer(String opt) {
        // Maps the tapped key to a view index; an unknown key stays -1 and no view is recoloured
        // in the next switch.
        int optionNo = -1;
        switch (opt) {
            case "option1":
                optionNo = 0;
                break;
            case "option2":
                optionNo = 1;
                break;
            case "option3":
                optionNo = 2;
                break;
            case "option4":
                optionNo = 3;
                break;
        }

        // Colours only the tapped option: green if its key equals getCorrectans, red otherwise,
        // with the matching sound.
        switch (optionNo) {
            case 0:
                if (questions.get(currentIndex).getCorrectans().equals(opt)) {
                    playSound(true);
                    option1View.setBackgroundResource(R.drawable.round_green);
                } else {
                    option1View.setBackgroundResource(R.drawable.round_red);
                    playSound(false);
                }
                break;
            case 1:
                if (questions.get(currentIndex).getCorrectans().equals(opt)) {
                    playSound(true);
                    option2View.setBackgroundResource(R.drawable.round_green);
                } else {
                    option2View.setBackgroundResource(R.drawable.round_red);
                    playSound(false);
                }
                break;
            case 2:
                if (questions.get(currentIndex).getCorrectans().equals(opt)) {
                    playSound(true);
                    option3View.setBackgroundResource(R.drawable.round_green);
                } else {
                    option3View.setBackgroundResource(R.drawable.round_red);
                    playSound(false);
                }
                break;
            case 3:
                if (questions.get(currentIndex).getCorrectans().equals(opt)) {
                    playSound(true);
                    option4View.setBackgroundResource(R.drawable.round_green);
                } else {
                    option4View.setBackgroundResource(R.drawable.round_red);
                    playSound(false);
                }
                break;
        }

        // Always highlight the correct answer
        switch (questions.get(currentIndex).getCorrectans()) {
            case "option1":
                optionNo = 0;
                break;
            case "option2":
                optionNo = 1;
                break;
            case "option3":
                optionNo = 2;
                break;
            case "option4":
                optionNo = 3;
                break;
            default:
                optionNo = -1;
                break;
        }

        switch (optionNo) {
            case 0:
                option1View.setBackgroundResource(R.drawable.round_green);
                break;
            case 1:
                option2View.setBackgroundResource(R.drawable.round_green);
                break;
            case 2:
                option3View.setBackgroundResource(R.drawable.round_green);
                break;
            case 3:
                option4View.setBackgroundResource(R.drawable.round_green);
                break;
        }
        // Locks the options so a second tap cannot score the same question again during the
        // three-second pause.
        setViewGroupEnabled(false, optionsLayout);

        // The Handler is created on the UI thread, so the delayed SetQuestion runs there and may
        // touch the views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SetQuestion();
            }
        }, 3000);
    }

    @SuppressLint("SetTextI18n")
    public void SetQuestion() {
        // A new question starts unbookmarked; invalidateOptionsMenu makes onPrepareOptionsMenu
        // reset the icon.
        bookmarked = false;
        invalidateOptionsMenu();
        currentIndex++;
        questionCount++;

        // Past the end of the list no views are refilled; setEndGame decides whether to reload or
        // stop. With an empty list, the very first call already lands here, since index 0 is not
        // below size 0.
        if (currentIndex < questions.size()) {
            numberQuestionView.setText("Question: " + questionCount);
            setViewGroupEnabled(true, optionsLayout);
            Question curQuestion = questions.get(currentIndex);
            questionText.setText("Q. " + curQuestion.getQuestion_text());
            option1View.setText("A. " + curQuestion.getOption1());
            option2View.setText("B. " + curQuestion.getOption2());
            option3View.setText("C. " + curQuestion.getOption3());
            option4View.setText("D. " + curQuestion.getOption4());
            // Each option is reset to the neutral background, clearing the red and green left by
            // CheckAnswer.
            option1View.setBackgroundResource(R.drawable.round_black);
            option2View.setBackgroundResource(R.drawable.round_black);
            option3View.setBackgroundResource(R.drawable.round_black);
            option4View.setBackgroundResource(R.drawable.round_black);
        } else {
            setEndGame();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preparation);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Preparation/Syllabus");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        progressBar = findViewById(R.id.pBar);
        numberQuestionView = findViewById(R.id.tv_numberQuestion);
        questionText = findViewById(R.id.tv_question);
        option1View = findViewById(R.id.tv_option1);
        option2View = findViewById(R.id.tv_option2);
        option3View = findViewById(R.id.tv_option3);
        option4View = findViewById(R.id.tv_option4);
        optionsLayout = findViewById(R.id.ll_option);
        adsLayout = findViewById(R.id.ll_ads);

        // Every request URL and question image path is built by appending to this base.
        baseUrl = "http://apps.quizvendor.example" + MainApp.GetMainApp(getApplicationContext());

        categoryId = getIntent().getStringExtra("Category Id");
        subCategoryId = getIntent().getStringExtra("SubCategory Id");
        // doInBackground calls equals on subCategoryId, so a missing extra becomes "" and selects
        // the category endpoint.
        if (subCategoryId == null) {
            subCategoryId = "";
        }
        currentIndex = -1;
        // The options are disabled just after the fetch starts; this still comes first because
        // onPostExecute runs on the main thread only after onCreate returns, and its SetQuestion
        // call re-enables them.
        new GetQuestionList().execute();
        setViewGroupEnabled(false, optionsLayout);

        option1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAnswer("option1");
            }
        });

        option2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAnswer("option2");
            }
        });

        option3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAnswer("option3");
            }
        });

        option4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAnswer("option4");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quiz_menu_skip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Toggles the bookmark for the question at currentIndex: the first tap adds it to
            // BookmarkStorage, the next removes it. invalidateOptionsMenu then refreshes the icon
            // through onPrepareOptionsMenu. While a batch loads or after the last question there is
            // no question to save, and the tap does nothing.
            case R.id.bookmark:
                if (currentIndex < 0 || currentIndex >= questions.size()) {
                    return true;
                }
                if (!bookmarked) {
                    bookmarked = true;
                    new BookmarkStorage().addFavorite(getApplicationContext(), questions.get(currentIndex));
                    Toast t = Toast.makeText(getApplicationContext(), "Question saved in bookmark.", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } else {
                    bookmarked = false;
                    new BookmarkStorage().removeFavorite(getApplicationContext(), questions.get(currentIndex));
                    Toast t = Toast.makeText(getApplicationContext(), "Question removed from bookmark.", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
                invalidateOptionsMenu();
                return true;
        }

        // Items not handled here, such as the home button, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmark = menu.findItem(R.id.bookmark);
        // The icon is the only visible sign of the bookmark state, so it must follow the
        // bookmarked flag after every toggle or question change.
        if (bookmarked) {
            bookmark.setIcon(getResources().getDrawable(R.drawable.ic_bookmark));
        } else {
            bookmark.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_white));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    public void setEndGame() {
        // questionCount counts every SetQuestion call, including the one that ran past the end.
        // Example: a batch of 25 gives questionCount 26 at the end, so currentIndex is reset to -1
        // and a new batch is fetched; a batch of 10 gives 11, so only the toast appears and the
        // options stay locked from the last answer. A reload that brings no questions ends there
        // too, rather than fetching again.
        if (questionCount > 20 && !questions.isEmpty()) {
            currentIndex = -1;
            new GetQuestionList().execute();
        } else {
            Toast.makeText(getApplicationContext(), "Questions Finished.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner non-static class, so it reads and writes the activity's fields such as questions,
     * baseUrl and the views directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetQuestionList extends AsyncTask<Void, Void, String> {

        /**
         * Both default to "", so the equals("true") check in onPostExecute works even when the
         * reply had no ads fields or failed to parse.
         */
        String adsEnabled = "", adUnitId = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... strings) {
            URL url;

            String response = null;
            try {
                // An empty subCategoryId selects the category endpoint; either way the id goes
                // under the same "sub_id" key.
                if (subCategoryId.equals("")) {
                    url = new URL(baseUrl + "getQuestionByCatId.php");
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("sub_id", categoryId);
                    response = GetObject.postResponseFromHttpUrl(url, postDataParams);
                } else {
                    url = new URL(baseUrl + "getQuestionBySubCatId.php");
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("sub_id", subCategoryId);
                    response = GetObject.postResponseFromHttpUrl(url, postDataParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    int success = json.getInt("success");
                    // Only success == 1 replaces the list; otherwise the server's message is
                    // toasted and questions keeps whatever it already held.
                    if (success == 1) {
                        String questionsJson = "", strImage = "";

                        adsEnabled = json.getString("ads");
                        adUnitId = json.getString("adid");

                        questionsJson = json.getString("questions");
                        JSONArray jsonArray = new JSONArray(questionsJson);
                        // The list is cleared before refilling so a reload in setEndGame replaces
                        // the old batch, matching the reset of currentIndex to -1.
                        questions.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject questionObject = jsonArray.getJSONObject(i);

                            // Image paths are turned into full URLs under the base's "upload/"
                            // folder before they are stored in the Question.
                            strImage = baseUrl + "upload/" + questionObject.getString("quesimage");
                            Question question = new Question(
                                    questionObject.getString("id"),
                                    questionObject.getString("question_text"),
                                    strImage,
                                    questionObject.getString("option1"),
                                    questionObject.getString("option2"),
                                    questionObject.getString("option3"),
                                    questionObject.getString("option4"),
                                    questionObject.getString("correctans"), "N/A");
                            questions.add(question);
                        }
                    } else {
                        String strMsg = json.getString("message");
                        Toast.makeText(getApplicationContext(), "" + strMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content),
                            "Question not received! Try Again later.", Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Called after any parsed reply, even a failed one, so the screen always moves on:
                // it shows the next question or goes to setEndGame when the list is empty or used
                // up.
                SetQuestion();
                // Ads are shown only when the server sent exactly "true"; each such load adds
                // another banner to adsLayout.
                if (adsEnabled.equals("true")) {
                    AdView adView = new AdView(PreparationActivity.this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(adUnitId);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);

                    adsLayout.addView(adView);
                }
            } else {
                // Reached only when doInBackground gave back null; no questions are shown and the
                // options stay disabled.
                Snackbar.make(findViewById(android.R.id.content),
                        "Question not received! Try Again later.", Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
