/*
 * Tests the screens that list data loaded from the server or the user record: useful tips, paged
 * material, wallet orders and videos, plus the about text. It also checks that a load returning
 * nothing shows a snackbar instead of a list. Where a failure is needed, the test points the
 * activity's base URL at a server that gives nothing.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.app.model.Material;
import com.dalvivik.app.quiz.MaterialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScreensTest extends AppTestBase {

    /**
     * One extra idle after the adapter appears lays out the rows, so getChildAt returns views.
     */
    private static ListView shownList(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null);
        idleFor(1);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void usefulTipsShowTheServerNotes() {
        // The tips screen reuses the Lv_material list id.
        ListView notes = shownList(Robolectric.buildActivity(NotificationActivity.class).setup().get(), R.id.Lv_material);
        assertEquals(4, notes.getCount());
        assertEquals("Read each question fully before you look at the options.", text(notes.getChildAt(0), R.id.menu_Title));
    }

    @Test
    public void materialLoadsPagesOnScrollingToTheEnd() throws Exception {
        Activity material = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        ListView list = shownList(material, R.id.Lv_material);
        // The first page holds ten items.
        assertEquals(10, list.getCount());
        assertEquals("The three doshas are Vata, Pitta and Kapha.", text(list.getChildAt(0), R.id.mat_Lines));
        // The category icon is shown on the first row and hidden on the second.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_categoryIcon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_categoryIcon).getVisibility());
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // first 0 plus 5 visible is 5, short of the 10 loaded, so no page is requested and the
        // progress bar stays hidden.
        scroll.onScroll(list, 0, 5, 10);
        assertEquals(View.GONE, material.findViewById(R.id.pBar).getVisibility());
        // a page that fails to arrive is asked for again on the next scroll to the end
        Field url = MaterialActivity.class.getDeclaredField("baseUrl");
        url.setAccessible(true);
        Object realUrl = url.get(material);
        url.set(material, "http://apps.quizserver.example:1/quiz/");
        // 5 + 5 = 10 reaches the end, so a page is asked for and fails.
        scroll.onScroll(list, 5, 5, 10);
        View decor = material.getWindow().getDecorView();
        waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Material not received! Try Again later.", text(decor, com.google.android.material.R.id.snackbar_text));
        // With the real URL back, the next scroll to the end can load the page.
        url.set(material, realUrl);
        // the end seen twice while a page loads asks for it once
        scroll.onScroll(list, 5, 5, 10);
        scroll.onScroll(list, 5, 5, 10);
        waitFor(() -> list.getCount() == 20);
        // 15 + 5 = 20 reaches the end again; the last page holds 3 items, making 23.
        scroll.onScroll(list, 15, 5, 20);
        waitFor(() -> list.getCount() == 23);
        // At 18 + 5 = 23, no more pages exist, so a toast reports the end.
        scroll.onScroll(list, 18, 5, 23);
        waitFor(() -> "All Material Loaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(23, list.getCount());
        // The last item's id matches its position in the full list.
        assertEquals("23", ((Material) list.getItemAtPosition(22)).getmId());
    }

    @Test
    public void walletShowsTheScoreAndPastOrders() {
        String uid = signedInUser("+919876543210", "Silver Package", 10);
        // Total Score is set before the wallet opens, so it is read on load.
        user(uid).child("Total Score").setValue("42");
        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        ListView orders = shownList(wallet, R.id.lv_orders);
        assertEquals("Total Score: 42", ((TextView) wallet.findViewById(R.id.tv_totalScore)).getText().toString());
        // With no orders, the list is empty and the empty-state text is shown.
        assertEquals(0, orders.getCount());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.txt_empty).getVisibility());
        // An order pushed while the wallet is open must appear without reopening it.
        user(uid).child("orders").push().setValue(Map.of("Order_Id", "O1", "Payment_Id", "P1", "Amount", "499",
                "Membership_Plan", "Gold Package", "Payment_Date", "01-02-2026 10:00:00"));
        waitFor(() -> orders.getCount() == 1);
        idleFor(1);
        assertEquals("Membership: Gold Package", text(orders.getChildAt(0), R.id.tv_plan));
        assertEquals("Amount: 499", text(orders.getChildAt(0), R.id.tv_amount));
        assertEquals("Payment id: P1", text(orders.getChildAt(0), R.id.tv_payid));
        assertEquals(View.GONE, wallet.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void videosListAndTapOpensTheVideo() {
        Activity videos = Robolectric.buildActivity(VideosActivity.class).setup().get();
        ListView list = shownList(videos, R.id.lv_videos);
        assertEquals(3, list.getCount());
        // Video rows are plain TextViews that hold only the title.
        assertEquals("The three doshas in ten minutes", ((TextView) list.getChildAt(1)).getText().toString());
        shadowOf(list).performItemClick(1);
        // A tap opens the video's link with ACTION_VIEW.
        Intent open = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.youtube.com/watch?v=bRyW5e6F7g8", open.getDataString());
    }

    @Test
    public void aboutShowsItsText() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.tv_about)).getText().toString());
    }

    @Test
    public void aServerThatGivesNothingShowsTheSnackbar() {
        // The replaced executor holds the background task instead of running it, so the base URL
        // can be changed before the load starts.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        NotificationActivity tips = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The base URL is read when the held task runs, not when the activity is created.
        tips.baseUrl = "http://apps.quizserver.example:1/quiz/";
        // Runs the held task on its own thread while the test waits for the snackbar.
        new Thread(held.get(0)).start();
        View decor = tips.getWindow().getDecorView();
        waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Notification not received! Try Again later.",
                text(decor, com.google.android.material.R.id.snackbar_text));
        // A load that returns nothing leaves the list without an adapter.
        assertEquals(null, ((ListView) tips.findViewById(R.id.Lv_material)).getAdapter());
    }
}
