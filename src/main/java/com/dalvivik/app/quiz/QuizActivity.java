/*
 * Runs a timed multiple-choice quiz. On creation it starts a one-second countdown and an AsyncTask
 * that posts a category or subcategory id to the question server, then parses the JSON reply into
 * Question objects and shows the first one. Taps on the four option views are graded by
 * CheckAnswer, or by CheckAnswerForSkipped once the main list is exhausted; both lock the options
 * and call SetQuestion four seconds later, which walks the main list and then the questions the
 * user skipped. setEndGame ends the game when the timer reaches zero, both lists run out or the
 * user abandons the skipped questions; it merges the score into the user's Firebase record, saves
 * the attempt locally and offers result screens.
 */
package com.dalvivik.app.quiz;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.R;
import com.dalvivik.app.WalletActivity;
import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.BookmarkStorage;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizActivity extends AppCompatActivity {

    ProgressBar progressBar;
    private TextView timerView, scoreView, questionNumberView;
    TextView questionView, option1View, option2View, option3View, option4View;
    /**
     * optionsLayout also works as the lock for answering: the skip and leave menu actions check
     * its enabled state, set through setChildrenEnabled, before acting.
     */
    private LinearLayout optionsLayout, adsLayout;
    FirebaseAuth auth;
    FirebaseUser currentUser;
    /**
     * Points at the UsersDetail node; each user's data sits under a child keyed by their uid.
     */
    DatabaseReference userReference;
    /**
     * Held so onDestroy can detach it; stays null when no user is signed in.
     */
    ValueEventListener userListener;

    /**
     * Read from the launching Intent in onCreate; an empty subCategoryId makes the loader ask for
     * questions by category instead.
     */
    String categoryId = "", subCategoryId = "", subCategoryName = "";
    String baseUrl = "";

    /**
     * Text form of the user's stored total score, filled by the Firebase listener. It stays Java
     * null until the first callback and becomes the string "null" when the field is absent, and
     * setEndGame treats these two cases differently.
     */
    String totalScore;
    /**
     * Fields merged into the user's record by setEndGame.
     */
    Map<String, Object> resultData = new HashMap<>();

    /**
     * Whether the question on screen is bookmarked; SetQuestion resets it for every new question,
     * and onPrepareOptionsMenu picks the icon from it.
     */
    boolean bookmarked = false;
    /**
     * Set from the server's showAnswer flag; when true, the correct option turns green after each
     * answer.
     */
    boolean showAnswer = false;
    /**
     * Set when SetQuestion moves on to the skipped list and never cleared in this class; it routes
     * option taps to CheckAnswerForSkipped and blocks bookmarking.
     */
    boolean inSkippedMode = false;
    /**
     * When true, setEndGame also stores a merit score keyed by the category id.
     */
    boolean publicCategory = false;

    /**
     * allQuestions holds the downloaded set in order; the other three lists hold references to the
     * same Question objects, sorted by outcome.
     */
    private ArrayList<Question> allQuestions = new ArrayList<>();
    private ArrayList<Question> correctQuestions = new ArrayList<>();
    private ArrayList<Question> wrongQuestions = new ArrayList<>();
    private ArrayList<Question> skippedQuestions = new ArrayList<>();

    /**
     * Both indices start at -1 because SetQuestion increments before reading. skippedIndex stays
     * -1 while the main list is walked and only starts counting once currentIndex passes its end.
     */
    private int skippedIndex = -1;
    private int currentIndex = -1;
    private int correctCount = 0;
    /**
     * Seconds remaining; starts at 2400 in onCreate and is replaced by the server's timer value
     * once the questions load.
     */
    private int timeLeft;
    private Handler timerHandler;
    private Runnable timerTask;

    /**
     * Recursively enables or disables a view group and every descendant, including their
     * clickability, so no option can be tapped while disabled.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup group) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Creates a new MediaPlayer for the raw sound on each call and releases it in its completion
     * callback.
     */
    private void playAnswerSound(Boolean result) {
        if (result) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.correct);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } else {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.wrong);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    /**
     * Grades a tap on a main-list question. A match with the question's correctans key adds it to
     * correctQuestions, stores the chosen key on it and increments correctCount; otherwise it goes
     * to wrongQuestions. Keys are the literal strings option1 to option4 passed by the click
     * listeners; any other value leaves every list untouched, but the question still advances.
     */
    public void CheckAnswer(String selectedAnswer) {
        switch (selectedAnswer) {
            case "option1":
                if (allQuestions.get(currentIndex).getCorrectans().equals(selectedAnswer)) {
                    correctQuestions.add(allQuestions.get(currentIndex));
                    allQuestions.get(currentIndex).setSelectedans(selectedAnswer);
                    correctCount = correctCount + 1;
                    playAnswerSound(true);
                    option1View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option1View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(allQuestions.get(currentIndex));
                }
                break;
            case "option2":
                if (allQuestions.get(currentIndex).getCorrectans().equals(selectedAnswer)) {
                    correctQuestions.add(allQuestions.get(currentIndex));
                    allQuestions.get(currentIndex).setSelectedans(selectedAnswer);
                    correctCount = correctCount + 1;
                    playAnswerSound(true);
                    option2View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option2View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(allQuestions.get(currentIndex));
                }
                break;
            case "option3":
                if (allQuestions.get(currentIndex).getCorrectans().equals(selectedAnswer)) {
                    correctQuestions.add(allQuestions.get(currentIndex));
                    allQuestions.get(currentIndex).setSelectedans(selectedAnswer);
                    correctCount = correctCount + 1;
                    playAnswerSound(true);
                    option3View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option3View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(allQuestions.get(currentIndex));
                }
                break;
            case "option4":
                if (allQuestions.get(currentIndex).getCorrectans().equals(selectedAnswer)) {
                    correctQuestions.add(allQuestions.get(currentIndex));
                    allQuestions.get(currentIndex).setSelectedans(selectedAnswer);
                    correctCount = correctCount + 1;
                    playAnswerSound(true);
                    option4View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option4View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(allQuestions.get(currentIndex));
                }
                break;
        }

        // Runs after the first switch so that, with showAnswer on, green overwrites blue when the
        // pick was right. Example: correct key option3 and a tap on option1 leave option1 blue and
        // option3 green.
        switch (allQuestions.get(currentIndex).getCorrectans()) {
            case "option1":
                if (showAnswer) {
                    option1View.setBackgroundResource(R.drawable.round_green);
                }
                break;
            case "option2":
                if (showAnswer) {
                    option2View.setBackgroundResource(R.drawable.round_green);
                }
                break;
            case "option3":
                if (showAnswer) {
                    option3View.setBackgroundResource(R.drawable.round_green);
                }
                break;
            case "option4":
                if (showAnswer) {
                    option4View.setBackgroundResource(R.drawable.round_green);
                }
                break;
        }

        // Locks the options for the four-second pause; SetQuestion re-enables them, and skip and
        // leave in the menu are ignored until then.
        setChildrenEnabled(false, optionsLayout);

        // After 4000 ms SetQuestion shows the next main question, the skipped round or the end
        // dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SetQuestion();
            }
        }, 4000);

    }

    /**
     * Grades a question replayed from the skipped list the same way as CheckAnswer, except that
     * the chosen key is stored on the question before grading, right or wrong. correctCount and
     * the outcome lists keep growing across both rounds.
     */
    public void CheckAnswerForSkipped(String selectedAnswer) {
        skippedQuestions.get(skippedIndex).setSelectedans(selectedAnswer);
        switch (selectedAnswer) {
            case "option1":
                if (skippedQuestions.get(skippedIndex).getCorrectans().equals(selectedAnswer)) {
                    playAnswerSound(true);
                    correctQuestions.add(skippedQuestions.get(skippedIndex));
                    correctCount = correctCount + 1;
                    option1View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option1View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(skippedQuestions.get(skippedIndex));
                }
                break;
            case "option2":
                if (skippedQuestions.get(skippedIndex).getCorrectans().equals(selectedAnswer)) {
                    playAnswerSound(true);
                    correctQuestions.add(skippedQuestions.get(skippedIndex));
                    correctCount = correctCount + 1;
                    option2View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option2View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(skippedQuestions.get(skippedIndex));
                }
                break;
            case "option3":
                if (skippedQuestions.get(skippedIndex).getCorrectans().equals(selectedAnswer)) {
                    playAnswerSound(true);
                    correctQuestions.add(skippedQuestions.get(skippedIndex));
                    correctCount = correctCount + 1;
                    option3View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option3View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(skippedQuestions.get(skippedIndex));
                }
                break;
            case "option4":
                if (skippedQuestions.get(skippedIndex).getCorrectans().equals(selectedAnswer)) {
                    playAnswerSound(true);
                    correctQuestions.add(skippedQuestions.get(skippedIndex));
                    correctCount = correctCount + 1;
                    option4View.setBackgroundResource(R.drawable.round_blue);
                } else {
                    option4View.setBackgroundResource(R.drawable.round_blue);
                    playAnswerSound(true);
                    wrongQuestions.add(skippedQuestions.get(skippedIndex));
                }
                break;
        }

        // As in CheckAnswer, the green highlight comes last so it wins over the blue selection.
        switch (skippedQuestions.get(skippedIndex).getCorrectans()) {
            case "option1":
                if (showAnswer)
                    option1View.setBackgroundResource(R.drawable.round_green);
                break;
            case "option2":
                if (showAnswer)
                    option2View.setBackgroundResource(R.drawable.round_green);
                break;
            case "option3":
                if (showAnswer)
                    option3View.setBackgroundResource(R.drawable.round_green);
                break;
            case "option4":
                if (showAnswer)
                    option4View.setBackgroundResource(R.drawable.round_green);
                break;
        }

        setChildrenEnabled(false, optionsLayout);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SetQuestion();
            }
        }, 4000);

    }

    /**
     * Advances to the next thing to show. Both indices are incremented; if the main list still has
     * a question, skippedIndex is put back. Example with three questions and one skipped:
     * currentIndex runs 0, 1, 2 with skippedIndex at -1. The next call gives currentIndex 3 and
     * skippedIndex 0, showing the skipped question; the call after that gives skippedIndex 1, past
     * the single skipped entry, so setEndGame runs.
     */
    @SuppressLint("SetTextI18n")
    public void SetQuestion() {
        bookmarked = false;
        // Forces onPrepareOptionsMenu so the icon matches the reset bookmark flag.
        invalidateOptionsMenu();
        currentIndex = currentIndex + 1;
        skippedIndex = skippedIndex + 1;
        if (currentIndex < allQuestions.size()) {
            skippedIndex = skippedIndex - 1;
            questionNumberView.setText("Question: " + (currentIndex + 1) + " / " + allQuestions.size());
            scoreView.setText("" + correctCount);
            // Unlocks the options that CheckAnswer or onCreate disabled.
            setChildrenEnabled(true, optionsLayout);
            Question currentQuestion = allQuestions.get(currentIndex);
            questionView.setText("Q. " + currentQuestion.getQuestion_text());
            option1View.setText("A. " + currentQuestion.getOption1());
            option2View.setText("B. " + currentQuestion.getOption2());
            option3View.setText("C. " + currentQuestion.getOption3());
            option4View.setText("D. " + currentQuestion.getOption4());
            // Clears the blue and green highlights left by the previous answer.
            option1View.setBackgroundResource(R.drawable.round_black);
            option2View.setBackgroundResource(R.drawable.round_black);
            option3View.setBackgroundResource(R.drawable.round_black);
            option4View.setBackgroundResource(R.drawable.round_black);
        } else if (skippedIndex < skippedQuestions.size()) {
            // From here on, taps go to CheckAnswerForSkipped; currentIndex keeps growing past the
            // main list, which is why bookmarking is refused in this mode.
            inSkippedMode = true;
            questionNumberView.setText("Skipped Question: " + (skippedIndex + 1) + " / " + skippedQuestions.size());
            scoreView.setText("" + correctCount);
            setChildrenEnabled(true, optionsLayout);
            Question currentQuestion = skippedQuestions.get(skippedIndex);
            questionView.setText("Q. " + currentQuestion.getQuestion_text());
            option1View.setText("A. " + currentQuestion.getOption1());
            option2View.setText("B. " + currentQuestion.getOption2());
            option3View.setText("C. " + currentQuestion.getOption3());
            option4View.setText("D. " + currentQuestion.getOption4());
            option1View.setBackgroundResource(R.drawable.round_black);
            option2View.setBackgroundResource(R.drawable.round_black);
            option3View.setBackgroundResource(R.drawable.round_black);
            option4View.setBackgroundResource(R.drawable.round_black);
        } else {
            // Reached when neither list has anything left, including a download that returned zero
            // questions.
            setEndGame();
        }
    }

    /**
     * Starts a tick on the main thread once a second. Each tick first decrements timeLeft and then
     * renders minutes and seconds; for example, 2400 becomes 2399, shown as 39:59 (2399/60 = 39,
     * 2399 − 2340 = 59). At zero the tick ends the game instead of rescheduling. The first tick
     * runs at once via post, so the display drops one second immediately.
     */
    public void countdownTimer() {

        // Kept in fields so onBackPressed, onDestroy and setEndGame can cancel the pending tick.
        timerHandler = new Handler();
        timerTask = new Runnable() {
            public void run() {
                timeLeft = timeLeft - 1;
                timerView.setText(String.format(Locale.ENGLISH, "%02d:%02d", timeLeft / 60, timeLeft - (60 * (timeLeft / 60))));
                if (timeLeft == 0) {
                    timerView.setText(String.format(Locale.ENGLISH, "%02d", 0));
                    setEndGame();
                } else {
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };
        timerHandler.post(timerTask);
    }

    @Override
    public void onBackPressed() {
        if (Thread.currentThread().isAlive()) {
            Thread.currentThread().interrupt();
            // Cancels the pending tick so the timer cannot call setEndGame after the screen is
            // left.
            timerHandler.removeCallbacks(timerTask);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and detaches the score listener from the same uid child it was
        // attached to; userListener is only set when a user was signed in, so currentUser is
        // non-null inside the check.
        timerHandler.removeCallbacks(timerTask);
        if (userListener != null) {
            userReference.child(currentUser.getUid()).removeEventListener(userListener);
        }
        super.onDestroy();
    }

    /**
     * Binds the views, reads the launch extras, then starts the question download and the
     * countdown together. The options stay disabled until the download's SetQuestion enables them,
     * and the default 2400 seconds applies until the server's timer value arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Test- Quiz");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        progressBar = findViewById(R.id.pBar);
        timerView = findViewById(R.id.tv_timer);
        scoreView = findViewById(R.id.tv_score);
        questionNumberView = findViewById(R.id.tv_numberQuestion);
        questionView = findViewById(R.id.tv_question);
        option1View = findViewById(R.id.tv_option1);
        option2View = findViewById(R.id.tv_option2);
        option3View = findViewById(R.id.tv_option3);
        option4View = findViewById(R.id.tv_option4);
        optionsLayout = findViewById(R.id.ll_option);
        adsLayout = findViewById(R.id.ll_ads);

        userReference = FirebaseDatabase.getInstance().getReference("UsersDetail");
        auth = FirebaseAuth.getInstance();
        baseUrl = "http://apps.quizserver.example" + MainApp.GetMainApp(getApplicationContext());
        categoryId = getIntent().getStringExtra("Category Id");
        publicCategory = getIntent().getBooleanExtra("publicCategory", false);
        subCategoryId = getIntent().getStringExtra("SubCategory Id");
        subCategoryName = getIntent().getStringExtra("SubCategory Name");
        // A missing subcategory becomes empty, which makes GetQuestionList query by category id.
        if (subCategoryId == null) {
            subCategoryId = "";
        }

        // The default name "Test" is also used as the title and is saved as "General" in
        // setEndGame.
        if (subCategoryName == null) {
            subCategoryName = "Test";
        }
        if (actionBar != null) {
            actionBar.setTitle(subCategoryName);
        }
        currentIndex = -1;
        skippedIndex = -1;
        correctCount = 0;
        timeLeft = 2400;
        // Runs the download on a background thread; its result arrives in onPostExecute on the
        // main thread.
        new GetQuestionList().execute();
        countdownTimer();
        setChildrenEnabled(false, optionsLayout);

        // Each option listener picks the grader by inSkippedMode and passes the fixed key that the
        // question's correctans is compared with.
        option1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSkippedMode) {
                    CheckAnswerForSkipped("option1");
                } else {
                    CheckAnswer("option1");
                }
            }
        });
        option2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSkippedMode) {
                    CheckAnswerForSkipped("option2");
                } else {
                    CheckAnswer("option2");
                }
            }
        });
        option3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSkippedMode) {
                    CheckAnswerForSkipped("option3");
                } else {
                    CheckAnswer("option3");
                }
            }
        });

        option4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSkippedMode) {
                    CheckAnswerForSkipped("option4");
                } else {
                    CheckAnswer("option4");
                }
            }
        });

        currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            // Keeps totalScore in step with the user's stored Total Score; String.valueOf turns a
            // missing value into the text "null", which setEndGame checks for.
            userListener = userReference.child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot snapshot) {
                    totalScore = String.valueOf(snapshot.child("Total Score").getValue());
                }

                // Errors are ignored, leaving totalScore at its last value, or null if none
                // arrived.
                @Override
                public void onCancelled(@NotNull DatabaseError error) {

                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quiz_menu, menu);
        return true;
    }

    /**
     * Handles the three quiz actions. Bookmark toggles the main-list question on screen in
     * BookmarkStorage and refreshes the icon. Leave moves on without recording the question
     * anywhere. Skip queues the question for the second round or, during that round, asks whether
     * to end the game. Leave and skip are ignored while the options are locked, that is, before
     * loading and during the pause after an answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.bookmark:
                if (inSkippedMode) {
                    Toast.makeText(getApplicationContext(), "Bookmark not allowed.", Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                } else if (currentIndex >= 0) {
                    if (!bookmarked) {
                        bookmarked = true;
                        BookmarkStorage bookmarkStorage = new BookmarkStorage();
                        bookmarkStorage.addFavorite(getApplicationContext(), allQuestions.get(currentIndex));
                        Toast toast = Toast.makeText(getApplicationContext(), "Question saved in bookmark.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        bookmarked = false;
                        BookmarkStorage bookmarkStorage = new BookmarkStorage();
                        bookmarkStorage.removeFavorite(getApplicationContext(), allQuestions.get(currentIndex));
                        Toast toast = Toast.makeText(getApplicationContext(), "Question removed from bookmark.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    invalidateOptionsMenu();
                }
                return true;
            // A left question is neither graded nor queued, so it counts toward neither
            // correctCount nor wrongQuestions.
            case R.id.leaveQue:
                if (optionsLayout.isEnabled()) {
                    SetQuestion();
                }
                return true;
            case R.id.skipQue:
                if (!optionsLayout.isEnabled()) {
                    return true;
                }
                if (!inSkippedMode) {
                    // The question is queued and replayed after the main list ends.
                    skippedQuestions.add(allQuestions.get(currentIndex));
                    SetQuestion();
                } else {
                    // In the skipped round, skipping means giving up all remaining skipped
                    // questions; confirming ends the game at once.
                    new AlertDialog.Builder(this)
                            .setTitle("Skipped Question")
                            .setCancelable(false)
                            .setMessage("Are you sure you want to leave all skipped question?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    setEndGame();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after each invalidateOptionsMenu; the filled icon shows when the current question is
     * bookmarked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmarkMenu = menu.findItem(R.id.bookmark);
        if (bookmarked) {
            bookmarkMenu.setIcon(getResources().getDrawable(R.drawable.ic_bookmark));
        } else {
            bookmarkMenu.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_white));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Finishes the attempt: stops the timer, merges the new total and merit into the user's
     * Firebase record, stores the attempt locally and shows a dialog that cannot be cancelled.
     * Reached from the timer, from SetQuestion when both lists are done, and from the
     * skipped-round dialog.
     */
    public void setEndGame() {
        // Cancels any pending tick so the timer cannot end the game a second time.
        timerHandler.removeCallbacks(timerTask);
        int score;
        // Example: a stored total of "50" and 7 correct writes 57. A stored "null" (no total yet)
        // writes just correctCount, and a Java null (listener not yet answered, or no user) writes
        // no total at all. The stored text must parse as a whole number.
        if (totalScore != null && !totalScore.equals("null")) {
            score = Integer.valueOf(totalScore) + correctCount;
            resultData.put("Total Score", score);
        } else if (totalScore != null) {
            resultData.put("Total Score", correctCount);
        }
        double correct = correctCount, wrong = wrongQuestions.size();
        // Each wrong answer costs a quarter point, while left questions and skipped questions
        // never answered cost nothing. Example: 10 correct and 4 wrong give 10 − 1.0 = 9.0.
        double merit = correct - wrong * 0.25;
        if (publicCategory) {
            // The key includes the category id, so each public category keeps its own merit field.
            String scoreKey = "Merit Score for " + categoryId;
            resultData.put(scoreKey, merit);
        }
        // Without a signed-in user nothing is written to Firebase, though the local record below
        // is still saved.
        if (currentUser != null) {
            userReference.child(currentUser.getUid()).updateChildren(resultData);
            Toast.makeText(getApplicationContext(), "Your score updated.", Toast.LENGTH_SHORT).show();
        }

        // Timestamp in day/month/year order with a 12-hour clock and an AM/PM marker, in English.
        String date = new SimpleDateFormat("dd/MM/yyyy-hh:mm:ss a", Locale.ENGLISH).format(new Date());
        Gson gson = new Gson();
        // Serialises the whole question list, including any selected answers recorded during
        // grading, for the saved attempt.
        String jsonString = gson.toJson(allQuestions);
        TestEntity testEntity;
        // The constructor receives the name, merit, correct count, question JSON and timestamp, in
        // that order.
        if (subCategoryName.equals("Test")) {
            testEntity = new TestEntity("General", String.valueOf(merit), String.valueOf(correctCount), jsonString, date);
        } else {
            testEntity = new TestEntity(subCategoryName, String.valueOf(merit), String.valueOf(correctCount), jsonString, date);
        }
        TestRepository testRepository = new TestRepository(QuizActivity.this);
        testRepository.insertTest(testEntity);

        final String message = "Your total correct answer is " + correctCount + ".\n Merit is " + merit;
        AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // The lists go as Serializable extras, so Question has to be serializable for
        // ResultActivity to receive them.
        builder.setNeutralButton("Results", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                intent.putExtra("result", message);
                intent.putExtra("all_que", allQuestions);
                intent.putExtra("right_que", correctQuestions);
                intent.putExtra("wrong_que", wrongQuestions);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton("Total Score", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), WalletActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Dialog alert = builder.create();
        // Skips showing the dialog on an activity that is already finishing.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Inner AsyncTask that fetches the question set. The POST runs off the main thread, while
     * parsing, list rebuilding and the first SetQuestion run in onPostExecute on the main thread.
     * The same reply also carries the ad settings.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetQuestionList extends AsyncTask<Void, Void, String> {
        String adsEnabled = "";
        String adUnitId = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Posts the id under the key sub_id to one of two endpoints, the subcategory one when
         * subCategoryId is set. Any exception, including a network failure, yields null, which
         * onPostExecute reports.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            try {
                if (subCategoryId.equals("")) {
                    URL postUrl = new URL(baseUrl + "getQuestionByCatId.php");
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("sub_id", categoryId);
                    result = GetObject.postResponseFromHttpUrl(postUrl, postDataParams);
                } else {
                    URL postUrl = new URL(baseUrl + "getQuestionBySubCatId.php");
                    HashMap<String, String> postDataParams = new HashMap<>();
                    postDataParams.put("sub_id", subCategoryId);
                    result = GetObject.postResponseFromHttpUrl(postUrl, postDataParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    // The reply is read for success, ads, adid, questions (a JSON array held as a
                    // string), timer and showAnswer; a missing key throws JSONException and lands
                    // in the catch below.
                    JSONObject jo = new JSONObject(result);
                    int success = jo.getInt("success");
                    if (success == 1) {
                        adsEnabled = jo.getString("ads");
                        adUnitId = jo.getString("adid");
                        String questionsJson = jo.getString("questions");

                        JSONArray questionArray = new JSONArray(questionsJson);
                        // Replaces the remaining time in the countdown that is already running, so
                        // the next tick counts down from the server's value.
                        timeLeft = jo.getInt("timer");
                        String checkAnswer = jo.getString("showAnswer");
                        // Boolean.parseBoolean accepts only "true" in any letter case; anything
                        // else turns the green highlight off.
                        showAnswer = Boolean.parseBoolean(checkAnswer);
                        // All four lists are cleared before rebuilding so the loaded set fully
                        // replaces any earlier one.
                        allQuestions.clear();
                        skippedQuestions.clear();
                        correctQuestions.clear();
                        wrongQuestions.clear();
                        for (int i = 0; i < questionArray.length(); i++) {

                            JSONObject questionObject = questionArray.getJSONObject(i);

                            String imageUrl = baseUrl + "upload/" + questionObject.getString("quesimage");
                            // Arguments follow the constructor: id, text, image URL, four options,
                            // correct key, and a fixed "N/A" as the last one.
                            Question question = new Question(questionObject.getString("id"), questionObject.getString("question_text"), imageUrl, questionObject.getString("option1"), questionObject.getString("option2"), questionObject.getString("option3"), questionObject.getString("option4"), questionObject.getString("correctans"), "N/A");
                            allQuestions.add(question);
                        }
                    } else {
                        // A success value other than 1 shows the server's message and closes the
                        // quiz.
                        String errorMessage = jo.getString("message");
                        Toast.makeText(getApplicationContext(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a malformed reply the activity stays open with the options locked while
                    // the timer runs on.
                    Snackbar.make(findViewById(android.R.id.content), "Question not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Shows the first question and unlocks the options.
                SetQuestion();
                // A banner is added only when the ads field is exactly the string "true", using
                // the unit id from the same reply.
                if (adsEnabled.equals("true")) {
                    AdView adView = new AdView(QuizActivity.this);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(adUnitId);
                    adView.loadAd(adRequest);
                    adsLayout.addView(adView);
                }

            } else {
                // No reply at all gets the same message and outcome as a malformed one.
                Snackbar.make(findViewById(android.R.id.content), "Question not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
