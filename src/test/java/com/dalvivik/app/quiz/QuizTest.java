/*
 * Robolectric tests of the subject, series, quiz and preparation screens, plus static helpers that
 * `ReviewTest` also imports. `open` builds a screen from alternating extra keys and values and
 * records its controller in `STARTED`, so `destroy` can later drive the lifecycle to its end.
 * Other helpers read text, click views and dialog buttons, and read the latest toast. The tests
 * trace taps to the intents they start, the alarm-driven unlocking of series tests through the
 * static `AyurApp` flag, scoring with skip, leave and bookmarks, timeouts, loads held back, and
 * answer colouring with media player release. Because that flag is static, an `@After` method
 * restores it between tests.
 */
package com.dalvivik.app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.app.AppTestBase;
import com.dalvivik.app.AyurApp;
import com.dalvivik.app.R;
import com.dalvivik.app.WalletActivity;
import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.BookmarkStorage;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class QuizTest extends AppTestBase {

    /**
     * `extras` alternates key and value: keys must be strings and values strings or Booleans. Any
     * other value type fails the cast, and an odd count runs past the array's end. For example,
     * `open(X, "Category Id", "6", "Preparation", "No")` adds two string extras.
     */
    static <T extends Activity> T open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The controller is kept so `destroy` can reach it. A weak map lets screens that are no
        // longer referenced be collected along with their entry.
        STARTED.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> STARTED = new WeakHashMap<>();

    /** Ends a screen that open started, as the system does when it is left. */
    static void destroy(Activity a) {
        // Only screens started through `open` have an entry; for any other screen the lookup
        // yields null and this call throws. Pause, stop and destroy run in the order the system
        // uses.
        STARTED.get(a).pause().stop().destroy();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling after the click runs work the button handler posted, so callers can assert on its
        // effects at once.
        idleFor(0);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static GridView grid(Activity a) {
        GridView grid = a.findViewById(R.id.Lv_testCategory);
        // The screen sets the adapter only after its data loads, so the wait keeps callers from
        // reading an empty grid.
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    private static Intent tap(Activity a, int position) {
        GridView grid = grid(a);
        // Position doubles as the item id. The returned intent is null when the tap starts
        // nothing, which the series test relies on for locked entries.
        grid.performItemClick(null, position, position);
        return shadowOf(a).getNextStartedActivity();
    }

    private static List<Question> bookmarks() {
        List<Question> saved = new BookmarkStorage().loadFavorites(RuntimeEnvironment.getApplication());
        // `loadFavorites` can return null when nothing has been saved; callers always get a list
        // so they can check its size.
        return saved == null ? new ArrayList<>() : saved;
    }

    /** The media players the screen creates from now on. */
    static List<ShadowMediaPlayer> players() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each shadow created after this call is added to the returned list, so call it before
        // opening the screen whose players should be tracked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static void assertReleased(List<ShadowMediaPlayer> players) {
        // Requiring at least one player keeps an empty list from passing. `State.END` means each
        // player was released.
        assertTrue(players.size() > 0);
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @After
    public void resetSeriesFlag() {
        // The series test changes this static flag, and a later test that opens a series would
        // otherwise start locked.
        AyurApp.setActiveTestAfterFewMinutes(true);
    }

    @Test
    public void subjectsOpenQuizOrPreparation() {
        // Category 6 lists two subjects. Row 1 is Geography with id "5" and opens the quiz, while
        // the same category with Preparation "Yes" sends row 0 (id "4") to the preparation screen.
        SubCategoryActivity subjects = open(SubCategoryActivity.class, "Category Id", "6", "Preparation", "No");
        GridView grid = grid(subjects);
        assertEquals(2, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Geography", ((TextView) row.findViewById(R.id.menu_Title)).getText().toString());
        Intent quiz = tap(subjects, 1);
        assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("5", quiz.getStringExtra("SubCategory Id"));
        assertEquals("Geography", quiz.getStringExtra("SubCategory Name"));

        Intent preparation = tap(open(SubCategoryActivity.class, "Category Id", "6", "Preparation", "Yes"), 0);
        assertEquals(PreparationActivity.class.getName(), preparation.getComponent().getClassName());
        assertEquals("4", preparation.getStringExtra("SubCategory Id"));

        // Category 1 has no subjects, so the grid stays empty and the screen toasts instead.
        assertEquals(0, grid(open(SubCategoryActivity.class, "Category Id", "1", "Preparation", "No")).getCount());
        assertEquals("No subject found.", toast());
        destroy(subjects);
        // After the screen ends, no alarm is left scheduled.
        assertNull(shadowOf(subjects.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void seriesUnlocksOneTestADayAfterTheAlarm() {
        // Also called at the start, so the first series test is available even if the flag was
        // left cleared.
        resetSeriesFlag();
        SubCategoryActivity master = open(SubCategoryActivity.class, "Category Id", "4", "Preparation", "No");
        // The second test stays locked until the first one is passed; the tap starts nothing and
        // explains why by toast.
        assertNull(tap(master, 1));
        assertEquals("Please pass the upper test first.\nThis test is available to take tomorrow.", toast());
        Intent first = tap(master, 0);
        assertEquals(QuizListActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("1", first.getStringExtra("SubCategory Id"));
        assertEquals("Master Test 1", first.getStringExtra("SubCategory Name"));
        // Opening a test clears the flag, so a second tap right away is refused. Opening it also
        // schedules a repeating alarm of 600000 ms, which is ten minutes.
        assertNull(tap(master, 0));
        assertEquals("This test is available after few minutes.", toast());

        ShadowAlarmManager alarms = shadowOf(master.getSystemService(AlarmManager.class));
        assertEquals(600000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Firing the alarm sets the flag again. `waitFor` polls the static field because the
        // receiver may run later.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> AyurApp.activeTestAfterFewMinutes);
        assertNull(tap(master, 1));
        String yesterday = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(System.currentTimeMillis() - 86400000L);
        // Moves the stored access date one day back (86400000 ms), as if the first test had been
        // opened yesterday. Test 1 then opens again, and after the next alarm test 2 unlocks.
        master.getSharedPreferences("MasterTests", 0).edit().putString("accessDate", yesterday).apply();
        assertEquals("1", tap(master, 0).getStringExtra("SubCategory Id"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> AyurApp.activeTestAfterFewMinutes);
        assertEquals("2", tap(master, 1).getStringExtra("SubCategory Id"));

        AyurApp.setActiveTestAfterFewMinutes(true);
        // Category 7 follows the same gate: its second entry is locked and the first opens id "6".
        SubCategoryActivity aiapget = open(SubCategoryActivity.class, "Category Id", "7", "Preparation", "No");
        assertNull(tap(aiapget, 1));
        assertEquals("6", tap(aiapget, 0).getStringExtra("SubCategory Id"));
    }

    private static QuizActivity quiz(Object... extras) {
        QuizActivity quiz = open(QuizActivity.class, extras);
        // Questions load asynchronously, and the "Q. " prefix shows that the first one is
        // displayed.
        waitFor(() -> text(quiz, R.id.tv_question).startsWith("Q. "));
        return quiz;
    }

    private static void answer(Activity a, int option) {
        click(a, option);
        // Idling lets the delayed move to the next question happen before the next click.
        idleFor(4);
    }

    @Test
    public void quizScoresSavesTheTestAndOpensResults() {
        String uid = signedInUser("+919876543210", "Silver Package", 30);
        // Five questions. The first two answers leave the score at 1, and the `publicCategory`
        // extra adds a banner ad. The bookmark toggles on the third question, that question is
        // skipped, the fourth is left, and the fifth is answered. The skipped round then shows
        // question 3 again, where bookmarking is refused.
        QuizActivity quiz = quiz("Category Id", "1", "publicCategory", true);
        assertTrue(((ViewGroup) quiz.findViewById(R.id.ll_ads)).getChildAt(0) instanceof AdView);
        assertEquals("Question: 1 / 5", text(quiz, R.id.tv_numberQuestion));
        answer(quiz, R.id.tv_option2);
        answer(quiz, R.id.tv_option1);
        assertEquals("1", text(quiz, R.id.tv_score));
        shadowOf(quiz).clickMenuItem(R.id.bookmark);
        assertEquals("Question saved in bookmark.", toast());
        assertEquals("Which gas do plants absorb from the air?", bookmarks().get(0).getQuestion_text());
        shadowOf(quiz).clickMenuItem(R.id.bookmark);
        assertEquals("Question removed from bookmark.", toast());
        assertEquals(0, bookmarks().size());
        shadowOf(quiz).clickMenuItem(R.id.skipQue);
        shadowOf(quiz).clickMenuItem(R.id.leaveQue);
        answer(quiz, R.id.tv_option4);
        assertEquals("Skipped Question: 1 / 1", text(quiz, R.id.tv_numberQuestion));
        assertEquals("Q. Which gas do plants absorb from the air?", text(quiz, R.id.tv_question));
        shadowOf(quiz).clickMenuItem(R.id.bookmark);
        assertEquals("Bookmark not allowed.", toast());
        answer(quiz, R.id.tv_option3);

        // Three correct and one wrong answer give merit 2.75, which is 3 minus a quarter per wrong
        // answer. The later cases fit the same rule: 1 − 0.25 = 0.75 and 1 − 2 × 0.25 = 0.5.
        assertEquals("Your total correct answer is 3.\n Merit is 2.75", dialogMessage());
        // The total includes a value already stored for the user. The review test shows that with
        // the total cleared first, one correct answer stores exactly 1.
        assertEquals(4L, ((Number) value(uid, "Total Score")).longValue());
        assertEquals(2.75, ((Number) value(uid, "Merit Score for 1")).doubleValue(), 0);
        List<TestEntity> saved = new TestRepository(quiz).getTestList();
        assertEquals(1, saved.size());
        assertEquals("General", saved.get(0).getTestName());
        assertEquals("3", saved.get(0).getScore());
        assertEquals("2.75", saved.get(0).getMerit());
        // Index 2 is the question skipped and then answered with option3 in the second round, so
        // the saved JSON keeps that later choice.
        assertEquals("option3", new Gson().fromJson(saved.get(0).getTestQue(), Question[].class)[2].getSelectedans());
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent results = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        // All five questions are passed on, but the left question is in neither the right list nor
        // the wrong list.
        assertEquals(5, ((List<?>) results.getSerializableExtra("all_que")).size());
        assertEquals(3, ((List<?>) results.getSerializableExtra("right_que")).size());
        assertEquals(1, ((List<?>) results.getSerializableExtra("wrong_que")).size());
        // Idling long afterwards must not save the test again or change the total, which confirms
        // the finished quiz does not submit twice.
        idleFor(300);
        assertEquals(1, new TestRepository(quiz).getTestList().size());
        assertEquals(4L, ((Number) value(uid, "Total Score")).longValue());
    }

    @Test
    public void skippedRoundCanBeLeftAndTimeRunsOut() {
        String uid = signedInUser("+919876543210", "Silver Package", 30);
        QuizActivity quiz = quiz("SubCategory Id", "4", "SubCategory Name", "Mathematics");
        // Without `publicCategory` no ad view is added.
        assertEquals(0, ((ViewGroup) quiz.findViewById(R.id.ll_ads)).getChildCount());
        shadowOf(quiz).clickMenuItem(R.id.skipQue);
        answer(quiz, R.id.tv_option1);
        answer(quiz, R.id.tv_option1);
        // Once the skipped round begins, skipping again asks to leave all remaining skipped
        // questions. Confirming ends the quiz with one correct and one wrong answer.
        shadowOf(quiz).clickMenuItem(R.id.skipQue);
        assertEquals("Are you sure you want to leave all skipped question?", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Your total correct answer is 1.\n Merit is 0.75", dialogMessage());
        assertEquals(2L, ((Number) value(uid, "Total Score")).longValue());
        assertEquals("Mathematics", new TestRepository(quiz).getTestList().get(0).getTestName());
        // The negative button of the result dialog opens the wallet screen.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(WalletActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());

        // Clearing the total makes the stored 0 reflect only the timed quiz. Idling 600 lets the
        // countdown reach "00" and submit with no answers.
        user(uid).child("Total Score").setValue(null);
        QuizActivity timed = quiz("SubCategory Id", "5", "SubCategory Name", "Geography");
        idleFor(600);
        assertEquals("00", text(timed, R.id.tv_timer));
        assertEquals("Your total correct answer is 0.\n Merit is 0.0", dialogMessage());
        assertEquals(0L, ((Number) value(uid, "Total Score")).longValue());
    }

    @Test
    public void tapsWhileLoadingAndAFailedLoadEndNothing() {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected instead of run, so the menu taps that follow happen
        // before any question is loaded. After the first held task runs, the count still reads "1
        // / 3", showing those taps changed nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        QuizActivity quiz = open(QuizActivity.class, "SubCategory Id", "4", "SubCategory Name", "Mathematics");
        shadowOf(quiz).clickMenuItem(R.id.bookmark);
        shadowOf(quiz).clickMenuItem(R.id.skipQue);
        shadowOf(quiz).clickMenuItem(R.id.leaveQue);
        new Thread(held.get(0)).start();
        waitFor(() -> text(quiz, R.id.tv_question).startsWith("Q. "));
        assertEquals("Question: 1 / 3", text(quiz, R.id.tv_numberQuestion));

        // Category 99 yields no questions, so the screen toasts and finishes. The final check
        // shows no test was saved.
        QuizActivity missing = open(QuizActivity.class, "Category Id", "99");
        new Thread(held.get(1)).start();
        waitFor(missing::isFinishing);
        assertEquals("No questions found.", toast());
        idleFor(1);
        assertEquals(0, new TestRepository(missing).getTestList().size());
    }

    private static int background(Activity a, int id) {
        // Returns the drawable resource the view's background was created from, which is how the
        // answer colours are compared.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void preparationColoursAnswersAndReloadsPastTwenty() {
        // Registered before the screens open, so the players of both screens below are collected.
        List<ShadowMediaPlayer> players = players();
        PreparationActivity prep = open(PreparationActivity.class, "Category Id", "3");
        waitFor(() -> text(prep, R.id.tv_question).startsWith("Q. "));
        assertEquals("Q. What is the chemical formula of water?", text(prep, R.id.tv_question));
        // A wrong pick marks that option red and the correct one green. After the delay the next
        // question shows with the colours reset to black.
        click(prep, R.id.tv_option2);
        assertEquals(R.drawable.round_red, background(prep, R.id.tv_option2));
        assertEquals(R.drawable.round_green, background(prep, R.id.tv_option1));
        idleFor(3);
        assertEquals("Question: 2", text(prep, R.id.tv_numberQuestion));
        assertEquals(R.drawable.round_black, background(prep, R.id.tv_option1));
        shadowOf(prep).clickMenuItem(R.id.bookmark);
        assertEquals("Which organ pumps blood through the body?", bookmarks().get(0).getQuestion_text());
        shadowOf(prep).clickMenuItem(R.id.bookmark);
        assertEquals("Question removed from bookmark.", toast());
        assertEquals(0, bookmarks().size());
        click(prep, R.id.tv_option3);
        assertEquals(R.drawable.round_green, background(prep, R.id.tv_option3));
        // Answers twenty more questions. The wait covers the reload that follows, after which
        // question 24 shows the first question's text again.
        for (int i = 2; i < 22; i++) {
            idleFor(3);
            click(prep, R.id.tv_option1);
        }
        idleFor(3);
        waitFor(() -> text(prep, R.id.tv_numberQuestion).equals("Question: 24"));
        assertEquals("Q. What is the chemical formula of water?", text(prep, R.id.tv_question));

        PreparationActivity subject = open(PreparationActivity.class, "SubCategory Id", "4");
        waitFor(() -> text(subject, R.id.tv_question).startsWith("Q. "));
        // Subject 4 has three questions. After the third answer the screen toasts that the
        // questions are finished, and a bookmark then saves nothing.
        for (int i = 0; i < 3; i++) {
            click(subject, R.id.tv_option1);
            idleFor(3);
        }
        assertEquals("Questions Finished.", toast());
        shadowOf(subject).clickMenuItem(R.id.bookmark);
        assertEquals(0, bookmarks().size());
        // Every player created by both screens must have been released.
        assertReleased(players);
    }
}
