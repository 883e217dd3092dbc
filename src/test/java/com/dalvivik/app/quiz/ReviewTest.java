/*
 * Robolectric tests of the review-style test screen and the results screen, built on the `open`,
 * `button`, `text`, `toast` and `destroy` helpers from `QuizTest`. The rows live in a
 * RecyclerView, which gets view holders only after `layout` measures and lays it out. `tap` then
 * clicks a status marker and an option inside a row. The tests cover submitting with score, stored
 * result and results intent; how answer states draw and how the review, skip and jump lists
 * scroll; and the results screen's tabs, bookmarking and sharing.
 */
package com.dalvivik.app.quiz;

import static com.dalvivik.app.quiz.QuizTest.button;
import static com.dalvivik.app.quiz.QuizTest.destroy;
import static com.dalvivik.app.quiz.QuizTest.open;
import static com.dalvivik.app.quiz.QuizTest.text;
import static com.dalvivik.app.quiz.QuizTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvivik.app.AppTestBase;
import com.dalvivik.app.R;
import com.dalvivik.app.adapter.QuizQueListAdapter;
import com.dalvivik.app.dao.TestEntity;
import com.dalvivik.app.dao.TestRepository;
import com.dalvivik.app.model.Question;
import com.dalvivik.app.utils.BookmarkStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReviewTest extends AppTestBase {

    /**
     * Waits for "Questions: 3", so callers must pass a subcategory with exactly three questions.
     */
    private static QuizListActivity reviewTest(String id, String name) {
        QuizListActivity test = open(QuizListActivity.class, "SubCategory Id", id, "SubCategory Name", name);
        waitFor(() -> text(test, R.id.tv_numberQuestion).equals("Questions: 3"));
        return test;
    }

    private static RecyclerView layout(QuizListActivity test, int height) {
        RecyclerView rows = test.findViewById(R.id.rv_question);
        // The RecyclerView creates view holders only after measure and layout. A width of 1000 and
        // a height of 5000 give all three rows a holder, so lookups by position do not return
        // null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, height);
        return rows;
    }

    private static void tap(RecyclerView rows, int position, int... ids) {
        // Ids are clicked in the given order. Tests click a status marker first and then an
        // option, and the last status clicked decides the row's state.
        for (int id : ids) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void reviewTestSubmitsScoreAndResult() {
        String uid = signedInUser("+919876543210", "Silver Package", 30);
        QuizListActivity test = reviewTest("1", "Master Test 1");
        RecyclerView rows = layout(test, 5000);
        assertEquals("Q 1 .What is 12 x 12?", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_question)).getText().toString());
        tap(rows, 0, R.id.tv_answered, R.id.tv_option2);
        tap(rows, 1, R.id.tv_answered, R.id.tv_option1);
        // Row 2 is marked for review rather than answered, which is why it counts among the two
        // wrong answers.
        tap(rows, 2, R.id.tv_review, R.id.tv_option3);
        shadowOf(test).clickMenuItem(R.id.submitQuiz);
        assertEquals("Are you sure you want to submit this test?", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Your total correct answer is 1.\n Merit is 0.5", dialogMessage());
        assertEquals(2L, ((Number) value(uid, "Total Score")).longValue());
        Map<?, ?> pushed = (Map<?, ?>) value(uid, "tests");
        String result = (String) ((Map<?, ?>) pushed.values().iterator().next()).get("result");
        // `result` is passed as the failure message so a mismatch shows the whole text. The middle
        // of the text, after the start time, varies and is not checked.
        assertTrue(result, result.startsWith("Test Name: Master Test 1\nTest Start Time: "));
        assertTrue(result, result.endsWith("\nYour total correct answer is 1\nMerit is 0.5."));
        List<TestEntity> saved = new TestRepository(test).getTestList();
        assertEquals("Master Test 1", saved.get(0).getTestName());
        assertEquals("1", saved.get(0).getScore());
        assertEquals("0.5", saved.get(0).getMerit());
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent results = shadowOf(test).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(result, results.getStringExtra("result"));
        assertEquals(3, ((List<?>) results.getSerializableExtra("all_que")).size());
        assertEquals(1, ((List<?>) results.getSerializableExtra("right_que")).size());
        assertEquals(2, ((List<?>) results.getSerializableExtra("wrong_que")).size());
        // A long idle after finishing must not save a second copy.
        idleFor(900);
        assertEquals(1, new TestRepository(test).getTestList().size());
        destroy(test);
        // After `destroy`, a new stored total is expected to leave `totalScore` at "2", so the
        // screen no longer takes updates once it has ended.
        user(uid).child("Total Score").setValue("9");
        idleFor(1);
        assertEquals("2", test.totalScore);

        // Opening by category id instead loads that category's five questions.
        QuizListActivity byCategory = open(QuizListActivity.class, "Category Id", "1");
        waitFor(() -> text(byCategory, R.id.tv_numberQuestion).equals("Questions: 5"));
    }

    private static int drawn(View row, int id) {
        // Returns 0 when the view has no background, otherwise the resource it was created from.
        return row.findViewById(id).getBackground() == null ? 0 : shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int firstShown(RecyclerView rows) {
        // Lays the list out again at a height of 100 so only rows near the scroll position are
        // visible; the context must be the review screen.
        layout((QuizListActivity) rows.getContext(), 100);
        return ((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static void pick(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, position, position);
        // Idling lets the scroll triggered by the pick run before the position is read.
        idleFor(1);
    }

    @Test
    public void answerStatesListsAndJumps() {
        String uid = signedInUser("+919876543210", "Silver Package", 30);
        user(uid).child("Total Score").setValue(null);
        QuizListActivity test = reviewTest("2", "Master Test 2");
        RecyclerView rows = layout(test, 5000);
        tap(rows, 0, R.id.tv_answered, R.id.tv_option2);
        tap(rows, 1, R.id.tv_review, R.id.tv_option1);
        // This row gets the review-answer marker, then option3, then the not-answered marker, so
        // it ends up not answered.
        tap(rows, 2, R.id.tv_review_answer, R.id.tv_option3, R.id.tv_not_answered);
        // one row holder bound in turn to the answered, the review and the unanswered question
        QuizQueListAdapter.MyViewHolder holder = test.adapter.onCreateViewHolder(rows, 0);
        test.adapter.bindViewHolder(holder, 0);
        View row = holder.itemView;
        // The answered row shows its chosen option green, the answered marker drawn and no
        // unanswered marker, with options disabled.
        assertEquals(R.drawable.round_green, drawn(row, R.id.tv_option2));
        assertEquals(R.drawable.bg_question, drawn(row, R.id.tv_answered));
        assertEquals(0, drawn(row, R.id.tv_not_answered));
        assertFalse(row.findViewById(R.id.tv_option1).isEnabled());
        test.adapter.bindViewHolder(holder, 1);
        // A review row keeps its options enabled and leaves option2 black.
        assertEquals(R.drawable.round_black, drawn(row, R.id.tv_option2));
        assertEquals(R.drawable.bg_question, drawn(row, R.id.tv_review));
        assertTrue(row.findViewById(R.id.tv_option1).isEnabled());
        test.adapter.bindViewHolder(holder, 2);
        assertEquals(R.drawable.bg_question, drawn(row, R.id.tv_not_answered));
        assertFalse(row.findViewById(R.id.tv_option1).isEnabled());
        assertEquals(0, firstShown(rows));

        test.findViewById(R.id.iv_review).performClick();
        // The review list holds the 1-based numbers of rows marked for review, so "2" scrolls to
        // position 1. The skip list then holds "3" for the unanswered row.
        assertEquals("2", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        pick(0);
        assertEquals(1, firstShown(rows));
        test.findViewById(R.id.iv_skip).performClick();
        assertEquals("3", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
        pick(0);
        assertEquals(2, firstShown(rows));

        shadowOf(test).clickMenuItem(R.id.jumpQue);
        GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // Numbers in the jump grid are coloured green for answered, blue for review and red for
        // not answered.
        int[] colours = {Color.GREEN, Color.BLUE, Color.RED};
        for (int i = 0; i < 3; i++) {
            TextView number = (TextView) grid.getAdapter().getView(i, null, grid);
            assertEquals("" + (i + 1), number.getText().toString());
            assertEquals(colours[i], number.getCurrentTextColor());
        }
        grid.performItemClick(null, 0, 0);
        assertEquals(0, firstShown(rows));

        // This button submits without the confirmation asked for by the menu item, showing the
        // result at once.
        test.findViewById(R.id.tv_submitQuiz).performClick();
        assertEquals("Your total correct answer is 1.\n Merit is 0.5", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        // The started activity is a chooser whose wrapped intent is the ACTION_SEND carrying the
        // result text.
        Intent share = shadowOf(test).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Test Name: Master Test 2\n"));
        // The total was cleared before this test, so one correct answer stores exactly 1.
        assertEquals(1L, ((Number) value(uid, "Total Score")).longValue());
    }

    private static Question question(String id, String text, String correct, String selected) {
        // The four options are "A" to "D", the third argument is empty, and the last two are the
        // correct and selected options.
        return new Question(id, text, "", "A", "B", "C", "D", correct, selected);
    }

    private static int shown(ResultActivity results) {
        return ((ListView) results.findViewById(R.id.lv_question)).getAdapter().getCount();
    }

    @Test
    public void resultTabsBookmarkAndShare() {
        Question right = question("1", "Right one?", "option2", "option2"), wrong = question("2", "Wrong one?", "option3", "option1"),
                left = question("3", "Left one?", "option4", "N/A");
        new BookmarkStorage().addFavorite(RuntimeEnvironment.getApplication(), question("9", "Saved before?", "option1", "N/A"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("result", "Your total correct answer is 1.\n Merit is 0.75")
                .putExtra("all_que", new ArrayList<>(Arrays.asList(right, wrong, left)))
                .putExtra("right_que", new ArrayList<>(Arrays.asList(right)))
                .putExtra("wrong_que", new ArrayList<>(Arrays.asList(wrong)));
        ResultActivity results = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.lv_question);
        assertEquals(3, shown(results));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Q. Wrong one?", ((TextView) row.findViewById(R.id.tv_question)).getText().toString());
        // Row 1 is the wrong answer, and its correct option, option3, is drawn green.
        assertEquals(R.drawable.round_green, shadowOf(row.findViewById(R.id.tv_option3).getBackground()).getCreatedFromResId());
        results.findViewById(R.id.tv_right).performClick();
        assertEquals(1, shown(results));
        results.findViewById(R.id.tv_wrong).performClick();
        assertEquals(1, shown(results));

        // A long press on the wrong tab bookmarks the wrong question and keeps that tab shown. A
        // second press finds it already saved and adds nothing.
        results.findViewById(R.id.tv_wrong).performLongClick();
        assertEquals("Bookmarked", toast());
        List<Question> saved = new BookmarkStorage().loadFavorites(results);
        assertEquals(2, saved.size());
        assertEquals(1, shown(results));
        results.findViewById(R.id.tv_wrong).performLongClick();
        assertEquals("Already Bookmarked!", toast());
        results.findViewById(R.id.tv_all).performClick();
        assertEquals(3, shown(results));

        shadowOf(results).clickMenuItem(R.id.share);
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the result string exactly as it was passed in.
        assertEquals("Your total correct answer is 1.\n Merit is 0.75", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
