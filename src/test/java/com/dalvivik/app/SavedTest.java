/*
 * Tests the two screens that read saved data: bookmarked questions stored through BookmarkStorage,
 * and finished tests stored through TestRepository. Each screen has a clear-all menu item that
 * asks for confirmation. After clearing, both the open list and a freshly created screen must show
 * nothing.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.quiz.ResultActivity;
import com.dalvivik.app.utils.BookmarkStorage;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedTest extends AppTestBase {

    private static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Both screens use the menu item id `bookmark` for clear-all; idling after the confirm lets
     * the removal run before the test checks it.
     */
    private static void clearAll(Activity screen, String question) {
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        assertEquals(question, dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    /**
     * Builds a question with a fixed id "1", an empty third field and options A to D; only the
     * text, correct answer and selected answer vary.
     */
    private static Question question(String text, String correct, String selected) {
        return new Question("1", text, "", "A", "B", "C", "D", correct, selected);
    }

    @Test
    public void bookmarksShowEachQuestionOnceAndClear() {
        ArrayList<Question> saved = new ArrayList<>();
        // The seven texts hold only four distinct questions when case is ignored, so the screen
        // must show four rows.
        for (String text : new String[]{"Alpha?", "Beta?", "Gamma?", "Delta?", "alpha?", "BETA?", "gamma?"}) {
            saved.add(question(text, "option1", "N/A"));
        }
        new BookmarkStorage().storeFavorites(RuntimeEnvironment.getApplication(), saved);
        BookmarkActivity bookmarks = Robolectric.setupActivity(BookmarkActivity.class);
        ListView rows = list(bookmarks, R.id.lv_question);
        assertEquals(4, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // Row 0 shows the first spelling saved, prefixed with "Q. ".
        assertEquals("Q. Alpha?", ((TextView) row.findViewById(R.id.tv_question)).getText().toString());

        clearAll(bookmarks, "Do you want to clear bookmark?");
        assertEquals("All Bookmark Removed!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows.getAdapter().getCount());
        // A new screen also shows none, so the clear was written to storage.
        assertEquals(0, list(Robolectric.setupActivity(BookmarkActivity.class), R.id.lv_question).getAdapter().getCount());
    }

    @Test
    public void myTestsListOpenResultsAndClear() {
        // Before any test is stored, the empty-state text is shown.
        MyTestsActivity empty = Robolectric.setupActivity(MyTestsActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_empty).getVisibility());
        // One answer is right, one is wrong, and one is unanswered ("N/A"); the unanswered one
        // counts as wrong, giving one right and two wrong.
        List<Question> answered = Arrays.asList(question("Right?", "option2", "option2"), question("Wrong?", "option3", "option1"),
                question("Left?", "option4", "N/A"));
        // The entity's fields are the test name, merit, correct count, the answers as JSON, and
        // the date, all of which show up in the row title.
        new TestRepository(empty).insertTest(new TestEntity("Mathematics", "0.75", "1", new Gson().toJson(answered), "01/02/2025-10:00:00 AM"));

        MyTestsActivity tests = Robolectric.setupActivity(MyTestsActivity.class);
        assertEquals(View.GONE, tests.findViewById(R.id.txt_empty).getVisibility());
        ListView rows = list(tests, R.id.lv_tests);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Test Name: Mathematics\nDate: 01/02/2025-10:00:00 AM\nCorrect answer: 1\nMerit: 0.75",
                ((TextView) row.findViewById(R.id.testTitle)).getText().toString());
        rows.performItemClick(row, 0, 0);
        Intent results = shadowOf(tests).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        // Tapping the row passes all three questions, split into right and wrong lists.
        assertEquals(3, ((List<?>) results.getSerializableExtra("all_que")).size());
        assertEquals(1, ((List<?>) results.getSerializableExtra("right_que")).size());
        assertEquals(2, ((List<?>) results.getSerializableExtra("wrong_que")).size());

        clearAll(tests, "Do you want to clear all my tests?");
        assertEquals("All My Test Removed!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, tests.findViewById(R.id.txt_empty).getVisibility());
        // A new screen also shows the empty state, so the tests were removed from storage.
        assertEquals(View.VISIBLE, Robolectric.setupActivity(MyTestsActivity.class).findViewById(R.id.txt_empty).getVisibility());
    }
}
