/*
 * Runs a timed multiple-choice test screen: it fetches questions over HTTP in a background task,
 * shows them in a list, counts down a per-test time limit and scores the answers when time runs
 * out or the user submits. Answer state lives in the QuizQueListAdapter, which the activity
 * queries for right, wrong, skipped and review lists when building dialogs and at the end of the
 * test. The countdown and the submit actions both end in setEndGame, which saves the attempt
 * locally, writes the running total and a result summary to Firebase under the signed-in user,
 * then offers to share or view the result.
 */
package com.dalvivik.app.quiz;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.app.R;
import com.dalvivik.app.adapter.QuizQueListAdapter;
import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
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

/**
 * Lifecycle order matters: onCreate wires the adapter before starting the question download so
 * onPostExecute can refresh it, and starts the countdown and the Firebase listener that onDestroy
 * later removes.
 */
public class QuizListActivity extends AppCompatActivity {
    ProgressBar progressBar;
    /**
     * Server root built in onCreate; question endpoints and image paths are appended to it.
     */
    String baseUrl = "";
    /**
     * Latest "Total Score" value read from Firebase as a string; stays null until the first
     * onDataChange arrives.
     */
    String totalScore;

    DatabaseReference usersReference;
    ValueEventListener userListener;
    FirebaseAuth auth;
    FirebaseUser currentUser;
    /**
     * Child updates written to the user's Firebase node in setEndGame; it only gains a "Total
     * Score" entry once totalScore has been read.
     */
    Map<String, Object> scoreUpdates = new HashMap<>();

    private TextView timerText;
    private TextView scoreText;
    private TextView questionCountText;
    private TextView submitText;

    private RecyclerView questionRecyclerView;
    QuizQueListAdapter adapter;

    private ImageView reviewIcon, skipIcon;

    /**
     * Seconds left in the test; starts at 2400 in onCreate and is replaced by the server's "timer"
     * value once questions load.
     */
    private int remainingSeconds;

    private Handler timerHandler;
    private Runnable countdownRunnable;

    /**
     * Backing list handed to the adapter; onPostExecute refills it, and its order gives the
     * 1-based question numbers shown in the dialogs.
     */
    private ArrayList<Question> allQuestions = new ArrayList<>();
    private ArrayList<Question> rightQuestions = new ArrayList<>();
    private ArrayList<Question> wrongQuestions = new ArrayList<>();
    private ArrayList<Question> skippedQuestions = new ArrayList<>();

    /**
     * Number of correct answers, taken from the adapter in setEndGame.
     */
    private int score = 0;
    boolean showAnswer;
    String categoryId = "0", subCategoryId = "0", subCategoryName = "";
    /**
     * Set when questions finish loading and included in the result text built in setEndGame.
     */
    String testStartTime="";

    /**
     * Draws a view into a new ARGB bitmap of the same size. A view with zero width or height (for
     * example one not yet laid out) yields null, because a zero-sized bitmap cannot be created.
     */
    public static Bitmap getScreenshotView(View v) {
        Bitmap screenshot = null;
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            v.draw(c);
        }
        return screenshot;
    }

    /**
     * Builds the one-second countdown; the Handler binds to the calling thread's looper, which is
     * the main thread when called from onCreate, so the runnable may touch views.
     */
    public void countdownTimer() {
        timerHandler = new Handler();
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Decrements before displaying, so the first tick, posted with no delay, already
                // shows one second less than the starting value.
                remainingSeconds--;
                // Splits seconds into minutes and the remainder; 2400 becomes 2399 on the first
                // tick and shows "39:59".
                timerText.setText(String.format(Locale.ENGLISH, "%02d:%02d", remainingSeconds / 60, remainingSeconds - ((remainingSeconds / 60) * 60)));
                // Reaching zero ends the test and stops reposting; every other tick schedules
                // itself again one second later.
                if (remainingSeconds == 0) {
                    timerText.setText(String.format(Locale.ENGLISH, "%02d", 0));
                    setEndGame();
                } else
                    timerHandler.postDelayed(this, 1000);
            }
        };
        // The runnable reads remainingSeconds on every tick, so a later change to the field (such
        // as the server's timer value) takes effect without restarting the countdown.
        timerHandler.post(countdownRunnable);
    }

    /**
     * Renders one line of text into a bitmap sized to fit it exactly. Width is the measured text
     * width rounded to the nearest pixel; height runs from the ascent line to the descent line.
     */
    public Bitmap getBitmapFromText(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        // With ascent -20 and descent 5 the baseline sits at 20 and the height is (int)(20 + 5 +
        // 0.5) = 25 pixels.
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so setEndGame cannot run after the activity is gone.
        timerHandler.removeCallbacks(countdownRunnable);
        // The listener exists only if a user was signed in during onCreate, so currentUser is
        // non-null whenever this branch runs.
        if (userListener != null)
            usersReference.child(currentUser.getUid()).removeEventListener(userListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (Thread.currentThread().isAlive()) {
            Thread.currentThread().interrupt();
            timerHandler.removeCallbacks(countdownRunnable);
            super.onBackPressed();
        } else
            super.onBackPressed();
    }

    /**
     * Downloads the question set for the chosen category or sub-category and loads it into the
     * list; it reads and writes the outer activity's fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetQuestionList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            try {
                // onCreate turns a missing sub-category extra into an empty string, which selects
                // the category endpoint; both endpoints take the id under the same "sub_id" key.
                if (subCategoryId.equals("")) {
                    URL url = new URL(baseUrl + "getQuestionByCatId.php");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("sub_id", categoryId);

                    response = GetObject.postResponseFromHttpUrl(url, params);
                } else {
                    URL url = new URL(baseUrl + "getQuestionBySubCatId.php");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("sub_id", subCategoryId);

                    response = GetObject.postResponseFromHttpUrl(url, params);
                }
            } catch (Exception e) {
                // Any failure leaves response null, which onPostExecute reports with a snackbar.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            // A null response (network or URL failure) keeps the screen open with an error
            // snackbar.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only success == 1 counts as success; any other value shows the server's
                    // message and closes the screen.
                    if (jsonObject.getInt("success") == 1) {
                        String data = jsonObject.getString("questions");
                        JSONArray jsonArray = new JSONArray(data);
                        // Overrides the 2400-second default while the countdown is already
                        // running.
                        remainingSeconds = jsonObject.getInt("timer");
                        String showA = jsonObject.getString("showAnswer");
                        // Boolean.parseBoolean is true only for "true" ignoring case; any other
                        // string, including an empty one, gives false.
                        showAnswer = Boolean.parseBoolean(showA);
                        // All four lists are cleared so a reload cannot mix questions from an
                        // earlier response.
                        allQuestions.clear();
                        skippedQuestions.clear();
                        rightQuestions.clear();
                        wrongQuestions.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each image path is the server root plus "upload/" plus the file name
                            // sent for the question.
                            String imgUrl = baseUrl + "upload/" + object.getString("quesimage");
                            // Every question starts with "N/A" as its selected answer, the value
                            // the jump grid colours red as unanswered.
                            Question question = new Question(object.getString("id"),
                                    object.getString("question_text"),
                                    imgUrl,
                                    object.getString("option1"),
                                    object.getString("option2"),
                                    object.getString("option3"),
                                    object.getString("option4"),
                                    object.getString("correctans"), "N/A");

                            allQuestions.add(question);
                        }
                        questionCountText.setText(String.format(Locale.ENGLISH, "Questions: %d", allQuestions.size()));
                        // The adapter was given allQuestions in onCreate; this asks it to redraw
                        // after the refill.
                        adapter.notifyDataSetChanged();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_h:mm:ss a", Locale.getDefault());
                        // Start time is taken when questions arrive rather than when the screen
                        // opens, using the same pattern as the end time in setEndGame.
                        testStartTime = sdf.format(new Date());
                    } else {
                        //not success
                        String msg = jsonObject.getString("message");
                        // Toast uses the application context because the activity finishes right
                        // after.
                        Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_SHORT).show();
                        QuizListActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response leaves the activity open with whatever questions were
                    // already in the list.
                    Snackbar.make(findViewById(android.R.id.content), "Question not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
                }
            } else
                Snackbar.make(findViewById(android.R.id.content), "Question not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of the test and blanks the screen in
        // the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_quiz_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        progressBar = findViewById(R.id.pBar);
        timerText = findViewById(R.id.tv_timer);
        scoreText = findViewById(R.id.tv_score);
        questionCountText = findViewById(R.id.tv_numberQuestion);
        submitText = findViewById(R.id.tv_submitQuiz);
        questionRecyclerView = findViewById(R.id.rv_question);
        reviewIcon = findViewById(R.id.iv_review);
        skipIcon = findViewById(R.id.iv_skip);

        usersReference = FirebaseDatabase.getInstance().getReference("UsersDetail");
        auth = FirebaseAuth.getInstance();
        baseUrl = "http://apps.quizserver.example" + MainApp.GetMainApp(getApplicationContext());

        Intent intent = getIntent();
        categoryId = intent.getStringExtra("Category Id");
        intent.getBooleanExtra("publicCategory", false);

        subCategoryId = intent.getStringExtra("SubCategory Id");
        subCategoryName = intent.getStringExtra("SubCategory Name");

        // Normalising the extras here is what lets GetQuestionList test subCategoryId with
        // equals("") without a null check.
        if (subCategoryId == null) subCategoryId = "";
        if (subCategoryName == null) subCategoryName = "Test";
        if (actionBar != null)
            actionBar.setTitle(subCategoryName);

        score = 0;
        // Fallback time limit used until the server's timer value arrives.
        remainingSeconds = 2400;

        // The adapter must exist before GetQuestionList runs, since onPostExecute calls
        // notifyDataSetChanged on it.
        adapter = new QuizQueListAdapter(getApplicationContext(), allQuestions);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getApplicationContext());
        questionRecyclerView.setLayoutManager(manager);
        questionRecyclerView.setItemAnimator(new DefaultItemAnimator());
        questionRecyclerView.setAdapter(adapter);
        questionRecyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

        new GetQuestionList().execute();

        // The countdown starts before questions load, so time spent downloading counts against the
        // limit.
        countdownTimer();
        currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            // The listener keeps totalScore current for as long as the screen is open;
            // String.valueOf turns a missing "Total Score" child into the string "null", which
            // setEndGame treats as no previous total. It is kept in userListener so onDestroy can
            // detach it.
            userListener = usersReference.child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                    //get total score
                    totalScore = String.valueOf(dataSnapshot.child("Total Score").getValue());
                }

                @Override
                public void onCancelled(@NotNull DatabaseError databaseError) {

                }
            });
        }

        skipIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the field with the adapter's current skip list so the dialog reflects
                // answers given so far.
                skippedQuestions = adapter.getQuestionSkipList();
                ArrayList<String> questionNumList = new ArrayList<>();

                // indexOf finds each question's position in allQuestions and adds one, so the
                // third question is listed as "3".
                for (int i = 0; i < skippedQuestions.size(); i++)
                    questionNumList.add(String.valueOf(allQuestions.indexOf(skippedQuestions.get(i)) + 1));

                AlertDialog.Builder alert = new AlertDialog.Builder(QuizListActivity.this);
                alert.setTitle("Not Answered Question");
                String[] items = new String[questionNumList.size()];
                questionNumList.toArray(items);
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Converts the 1-based label back to a list position, so choosing "3"
                        // scrolls to position 2.
                        int quesNo = Integer.valueOf(items[i]) - 1;
                        questionRecyclerView.scrollToPosition(quesNo);
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        reviewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same numbering scheme as the skip dialog, but for questions the adapter has
                // flagged for review; choosing one scrolls smoothly rather than jumping.
                ArrayList<Question> questionList = adapter.getQuestionReviewList();
                ArrayList<String> questionNumList = new ArrayList<>();

                for (int i = 0; i < questionList.size(); i++)
                    questionNumList.add(String.valueOf(allQuestions.indexOf(questionList.get(i)) + 1));

                AlertDialog.Builder alert = new AlertDialog.Builder(QuizListActivity.this);
                alert.setTitle("Review Questions");
                String[] items = new String[questionNumList.size()];
                questionNumList.toArray(items);
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int quesNo = Integer.valueOf(items[i]) - 1;
                        questionRecyclerView.smoothScrollToPosition(quesNo);
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });

        // The on-screen submit action ends the test at once, without the confirmation the menu's
        // submit item asks for.
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndGame();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quiz_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.jumpQue) {
            // Builds a five-column grid numbered 1 to the adapter's item count; tapping a number
            // scrolls to that 0-based position and closes the dialog.
            final AlertDialog.Builder snapDialog = new AlertDialog.Builder(this);
            GridView gridView = new GridView(this);
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                arrayList.add("" + (i + 1));
            }
            gridView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, arrayList) {
                @NotNull
                @Override
                public View getView(int position, View convertView, @NotNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // Color each number by the question's answer state.
                    TextView textView = view.findViewById(android.R.id.text1);
                    Question question = adapter.getQuestion(position);
                    // "Review" shows blue, the initial "N/A" shows red, and any other selected
                    // answer counts as answered and shows green.
                    if (question.getSelectedans().equals("Review")) {
                        textView.setTextColor(Color.BLUE);
                    } else if (question.getSelectedans().equals("N/A")) {
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setTextColor(Color.GREEN);
                    }
                    return view;
                }
            });
            gridView.setNumColumns(5);
            snapDialog.setView(gridView);
            snapDialog.setTitle("Review All Questions");
            // The dialog is created before the click listener is set so the listener can dismiss
            // it.
            final AlertDialog dialogAll = snapDialog.create();
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    questionRecyclerView.scrollToPosition(position);
                    dialogAll.dismiss();
                }
            });
            dialogAll.show();
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.submitQuiz) {
            // Non-cancelable confirmation: only Yes or No closes it, and only Yes ends the test.
            AlertDialog.Builder builder = new AlertDialog.Builder(QuizListActivity.this);
            builder.setMessage("Are you sure you want to submit this test?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setEndGame();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // Showing a dialog on a finishing activity would fail because its window is going
            // away.
            if (!isFinishing()) {
                dialog.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu in the jump
        // handler.
        menu.findItem(R.id.jumpQue).setIcon(getResources().getDrawable(R.drawable.ic_compare_arrows_white));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar Up arrow through onBackPressed so the countdown is stopped there too.
        onBackPressed();
        return true;
    }

    /**
     * Asks for a question number and scrolls the list to it.
     */
    public void openQuestionDialog() {
        AlertDialog.Builder snapDialog = new AlertDialog.Builder(QuizListActivity.this);
        final EditText input = new EditText(getApplicationContext());
        input.setMaxEms(2);
        input.setMaxLines(2);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        snapDialog.setTitle("Enter Your Question No");
        snapDialog.setView(input);
        snapDialog.setPositiveButton("Open Que", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String quesNo = input.getText().toString();
                if (!quesNo.isEmpty()) {
                    // An unparsable entry leaves 0 and so scrolls to the first position.
                    int questionNo = 0;
                    try {
                        questionNo = Integer.parseInt(quesNo);
                    } catch (Exception ignored) {
                    }
                    // The typed number is used as the list position unchanged: entering 3 scrolls
                    // to position 3, and any value below the item count is accepted.
                    if (questionNo < adapter.getItemCount()) {
                        questionRecyclerView.smoothScrollToPosition(questionNo);
                    } else
                        Toast.makeText(getApplicationContext(), "Invalid Question number.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Invalid Question number.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        snapDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        snapDialog.show();
    }

    public void setEndGame() {
        // Stopping the countdown first keeps a pending tick from calling setEndGame a second time.
        timerHandler.removeCallbacks(countdownRunnable);
        rightQuestions = adapter.getQuestionRightList();
        wrongQuestions = adapter.getQuestionWrongList();
        skippedQuestions = adapter.getQuestionSkipList();

        score = adapter.getScore();
        // Each wrong answer costs a quarter point: 10 right and 4 wrong give 10 - 1.0 = 9.0.
        double merit = score - (wrongQuestions.size() * 0.25);
        Log.i("setEndGame: ", ":Right:" + rightQuestions.size() + ":Wrong:" + wrongQuestions.size() + ":Skip:" + skippedQuestions.size());
        // A stored total of "12" with score 5 writes 17; a "null" string (no stored total) writes
        // the score alone; a null field (listener not yet fired) adds no total.
        if (totalScore != null && !totalScore.equals("null")) {
            int totalScoreInt = Integer.valueOf(totalScore) + score;
            scoreUpdates.put("Total Score", totalScoreInt);
        } else if (totalScore != null)
            scoreUpdates.put("Total Score", score);
        // Finish time for the locally stored test record, fixed to English so the AM/PM marker is
        // stable across locales.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-hh:mm:ss a", Locale.ENGLISH);
        String finishTime = sdf.format(new Date());
        ArrayList<Question> questionList = adapter.getQuestionList();
        Gson gson = new Gson();
        // The whole question list, with each selected answer, is stored as one JSON string in the
        // local record.
        String questionString = gson.toJson(questionList);
        TestEntity entity = new TestEntity(subCategoryName, String.valueOf(merit), String.valueOf(score), questionString, finishTime);
        TestRepository testRepository = new TestRepository(QuizListActivity.this);
        // The local record is written whether or not a user is signed in.
        testRepository.insertTest(entity);

        // Same pattern as testStartTime so the start and end lines in the result text match.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_h:mm:ss a", Locale.getDefault());
        String testEndTime=dateFormat.format(new Date());
        String result = "Test Name: " + subCategoryName + "\nTest Start Time: "+testStartTime+"\nTest End Time: "+testEndTime+"\nYour total correct answer is " + score + "\nMerit is " + merit + ".";

        // Firebase is updated only for a signed-in user; push() adds a new child under "tests" for
        // each attempt instead of replacing earlier results.
        if (currentUser != null) {
            usersReference.child(currentUser.getUid()).updateChildren(scoreUpdates);
            Map<String, Object> testsMap = new HashMap<>();
            testsMap.put("result", result);
            usersReference.child(currentUser.getUid()).child("tests").push().setValue(testsMap);
            Toast.makeText(getApplicationContext(), "Your score updated.", Toast.LENGTH_SHORT).show();
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(QuizListActivity.this);
        alertDialog.setMessage("Your total correct answer is " + score + ".\n Merit is " + merit);
        alertDialog.setCancelable(false);
        // Non-cancelable result dialog: both buttons leave the screen after starting another
        // activity.
        alertDialog.setPositiveButton("Share Result", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Quiz Result");
                intent.putExtra(Intent.EXTRA_TEXT, result);
                startActivity(Intent.createChooser(intent, "Share result using"));
                // Finishing right after starting the chooser closes the test so it cannot be
                // resumed.
                QuizListActivity.this.finish();
            }
        });
        alertDialog.setNeutralButton("Result + Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                intent.putExtra("result", result);
                // The ArrayList extras go through putExtra's Serializable overload, so Question
                // objects must be serializable for ResultActivity to receive them.
                intent.putExtra("all_que", allQuestions);
                intent.putExtra("right_que", rightQuestions);
                intent.putExtra("wrong_que", wrongQuestions);
                startActivity(intent);
                QuizListActivity.this.finish();

            }
        });

        Dialog dialog = alertDialog.create();
        // Guards against showing the result after the activity has begun finishing, for example
        // when the countdown fires during a back press.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
