/*
 * Tests MainActivity under Robolectric. Each scenario signs in a user with a plan and a number of
 * days left, and may set one field on that user. It then builds the activity and waits for the
 * seven categories before tapping category rows, drawer rows, links and menu items. Outcomes are
 * read from the next started intent, the latest dialog or toast, and view visibility. The helpers
 * share `main` and `mainController`, so every test that uses them must call `launch` first.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.app.quiz.MaterialActivity;
import com.dalvivik.app.quiz.PreparationActivity;
import com.dalvivik.app.quiz.QuizActivity;
import com.dalvivik.app.quiz.SubCategoryActivity;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.view.DrawerMenuListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;

public class MainScreenTest extends AppTestBase {

    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    /**
     * Signs in a fixed number and writes `value` under `key` only when `key` is non-null, so a
     * test can blank a field by passing null. It then builds and resumes the activity and returns
     * the uid so later steps can change the same user's record.
     */
    private String launch(String plan, int daysLeft, String key, Object value) {
        String uid = signedInUser("+919876543210", plan, daysLeft);
        if (key != null) user(uid).child(key).setValue(value);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Waiting for all seven category rows means every later tap indexes real data; tapping
        // earlier could hit a shorter list.
        waitFor(() -> list(R.id.Lv_testCategory).getCount() == 7);
        return uid;
    }

    private ListView list(int id) {
        return main.findViewById(id);
    }

    /**
     * Builds a fresh row view from the adapter, so the click works whether or not that row has
     * been laid out, and passes the position as the item id too.
     */
    private void tap(int listId, int position) {
        ListView list = list(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Each call consumes one started intent, so a second call checks the next activity started,
     * not the same one again.
     */
    private Intent started(Class<?> expected, String categoryId) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertEquals(categoryId, next.getStringExtra("Category Id"));
        return next;
    }

    /**
     * Compares adapter references, not row counts, because a reload still shows seven rows; the
     * new adapter object is the only sign the list was rebuilt.
     */
    private void reloadFrom(int drawerRow) {
        ListAdapter old = list(R.id.Lv_testCategory).getAdapter();
        tap(R.id.Lv_drawerMenu, drawerRow);
        waitFor(() -> list(R.id.Lv_testCategory).getAdapter() != old);
    }

    /**
     * Idling the main looper after the click runs work the button posted, such as finishing or
     * starting a screen, before the test asserts on it.
     */
    private void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCategoriesWithNameAndNotice() {
        // A Notice on the user record must pop up as a dialog over the loaded categories.
        launch("Silver Package", 10, "Notice", "Your account has been blocked.");
        ListView categories = list(R.id.Lv_testCategory);
        View row = categories.getAdapter().getView(6, null, categories);
        assertEquals("AIAPGET Series", ((TextView) row.findViewById(R.id.menu_Title)).getText().toString());
        assertEquals("Asha Rao", ((TextView) main.findViewById(R.id.Navh_Name)).getText().toString());
        assertEquals("Your account has been blocked.", dialogMessage());
        pressPositive();
        // Confirming the notice dialog closes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingNamePromptsForProfile() {
        // A null Full Name stands for a profile with no name.
        String uid = launch("Silver Package", 10, "Full Name", null);
        assertEquals("Please update your profile details.", dialogMessage());
        pressPositive();
        assertStarted(main, ProfileActivity.class);
        // After the activity is destroyed, a Notice written to the user must open no dialog, so
        // the latest dialog must still be the same object.
        mainController.pause().stop().destroy();
        Dialog last = ShadowDialog.getLatestDialog();
        user(uid).child("Notice").setValue("Your account has been blocked.");
        idleFor(1);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void expiredPackageOffersMembershipButPublicCategoriesStayOpen() {
        // Days left of -1 puts the package past its expiry.
        launch("Silver Package", -1, null, null);
        tap(R.id.Lv_testCategory, 0);
        assertEquals("Do you want to buy Membership?", dialogMessage());
        // Row 0 is public, so with an expired package it both offers membership and still starts
        // the quiz flagged publicCategory.
        assertTrue(started(QuizActivity.class, "1").getBooleanExtra("publicCategory", false));
        pressPositive();
        assertStarted(main, MembershipActivity.class);
        tap(R.id.Lv_testCategory, 1);
        // Row 1 answers with its opening schedule instead of a screen.
        assertEquals("The All India Mock Test opens on Sunday at 10 AM.", dialogMessage());
        tap(R.id.Lv_testCategory, 2);
        assertEquals("Do you want to buy Membership?", dialogMessage());
        // Row 2 is not public, so an expired package only offers membership and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void validPackageOpensQuizSubjectsOrPreparation() {
        launch("Silver Package", 10, null, null);
        tap(R.id.Lv_testCategory, 0);
        // The public category passes publicCategory=true; the paid category on row 2 passes no
        // such extra.
        assertTrue(started(QuizActivity.class, "1").getBooleanExtra("publicCategory", false));
        tap(R.id.Lv_testCategory, 2);
        assertFalse(started(QuizActivity.class, "3").hasExtra("publicCategory"));
        tap(R.id.Lv_testCategory, 3);
        assertEquals("No", started(SubCategoryActivity.class, "4").getStringExtra("Preparation"));
        tap(R.id.Lv_testCategory, 4);
        // Row 4 is beyond the Silver plan, so it shows a toast and starts nothing.
        assertEquals("Please upgrade your package.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Drawer row 3 reloads the categories in preparation mode: row 2 then opens
        // PreparationActivity, and row 3 passes Preparation "Yes" instead of "No".
        reloadFrom(3);
        tap(R.id.Lv_testCategory, 2);
        started(PreparationActivity.class, "3");
        tap(R.id.Lv_testCategory, 3);
        assertEquals("Yes", started(SubCategoryActivity.class, "4").getStringExtra("Preparation"));
        // Drawer row 2 switches back to quiz mode, so row 2 opens QuizActivity again.
        reloadFrom(2);
        tap(R.id.Lv_testCategory, 2);
        started(QuizActivity.class, "3");
    }

    @Test
    public void checkDatesIsTrueWhenStartIsAfterEndOrUnreadable() {
        // Dates are compared as dd-MM-yyyy HH:mm:ss. Equal times give false, and a start one day
        // earlier gives false.
        assertFalse(MainActivity.CheckDates("31-01-2024 10:00:00", "31-01-2024 10:00:00"));
        assertFalse(MainActivity.CheckDates("31-01-2024 10:00:00", "01-02-2024 09:00:00"));
        // A start after the end gives true.
        assertTrue(MainActivity.CheckDates("01-02-2024 09:00:00", "31-01-2024 10:00:00"));
        // An end that cannot be parsed also gives true.
        assertTrue(MainActivity.CheckDates("31-01-2024 10:00:00", "null"));
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        launch("Silver Package", 10, null, null);
        // The array order matches the drawer rows; rows 2 and 3 are null because they reload the
        // category list instead of starting a screen.
        Class<?>[] screens = {BookmarkActivity.class, ProfileActivity.class, null, null, MaterialActivity.class,
                VideosActivity.class, WalletActivity.class, MembershipActivity.class, NotificationActivity.class,
                MyTestsActivity.class};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] == null) continue;
            tap(R.id.Lv_drawerMenu, row);
            assertStarted(main, screens[row]);
        }
        // The about link shows the web view; reloading from drawer row 2 must hide it and bring
        // back the category list.
        click(R.id.tv_about);
        reloadFrom(2);
        assertEquals(View.GONE, main.findViewById(R.id.Wv_web).getVisibility());
        assertEquals(View.VISIBLE, list(R.id.Lv_testCategory).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // the drawer list sizes itself from its first row, and draws on when it has none
        DrawerMenuListView rows = main.findViewById(R.id.Lv_drawerMenu);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Runs twice: first with the ten drawer rows, then with 0 after swapping in an empty
        // adapter, measuring, laying out and drawing each time.
        for (int shown = 10; shown >= 0; shown -= 10) {
            if (shown == 0) rows.setAdapter(new ArrayAdapter<>(main, android.R.layout.simple_list_item_1, new ArrayList<String>()));
            rows.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 100, 2000);
            rows.draw(canvas);
            assertEquals(shown, rows.getCount());
        }
        // The height was set from the rows, so it ends larger than a bare 10 pixels.
        assertTrue(rows.getLayoutParams().height > 10);
    }

    @Test
    public void preparationAndVideosNeedAValidPackage() {
        // Both drawer rows 3 and 5, preparation and videos, are refused while the package has
        // expired.
        String uid = launch("Silver Package", -1, null, null);
        for (int row : new int[] {3, 5}) {
            // Resetting before each tap makes the toast read back belong to that tap alone.
            ShadowToast.reset();
            tap(R.id.Lv_drawerMenu, row);
            assertEquals("Package Expired.", ShadowToast.getTextOfLatestToast());
        }
        // An empty plan name is treated as invalid and gives a different message than an expired
        // plan; idling delivers the change to the activity.
        user(uid).child("Membership Plan").setValue("");
        shadowOf(Looper.getMainLooper()).idle();
        for (int row : new int[] {3, 5}) {
            ShadowToast.reset();
            tap(R.id.Lv_drawerMenu, row);
            assertEquals("Expired or Invalid Package.", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drawerLinksLoadTheirPagesInTheWebView() throws Exception {
        launch("Silver Package", 10, null, null);
        // Pages on the app's own server sit under this base; the two social links load external
        // pages.
        String base = "https://apps.example/quiz/";
        int[] links = {R.id.tv_about, R.id.tv_about_app, R.id.tv_contact, R.id.tv_policy, R.id.tv_terms,
                R.id.iv_facebook, R.id.iv_twitter};
        String[] urls = {base + "about_us.html", base + "about_app.html", base + "contact.html",
                base + "privacy_policy.html", base + "terms.html", "https://facebook.com/examplepage",
                "https://twitter.com/examplepage"};
        WebView web = main.findViewById(R.id.Wv_web);
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            // Only pages under the base are fetched through GetObject, to check they answer with a
            // body.
            if (urls[i].startsWith(base)) assertNotNull(GetObject.getResponseFromHttpUrl(new URL(urls[i])));
        }
        // After the last link the web view stays shown and the category list hidden.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, list(R.id.Lv_testCategory).getVisibility());
    }

    @Test
    public void rateMoreAppsVersionAndReset() {
        launch("Silver Package", 10, null, null);
        // With no activity checks in place, the first rate click starts the market intent.
        click(R.id.tv_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dalvivik.app", rate.getDataString());
        // Registering a resolver for only the web store link, and then turning activity checks on,
        // makes the market intent fail to resolve, so the rate click must fall back to the web
        // store URL.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalvivik.app"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        shadowOf(main.getApplication()).checkActivities(true);
        click(R.id.tv_rate);
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
        // Checks are turned off again so the more-apps intent starts without a registered
        // resolver.
        shadowOf(main.getApplication()).checkActivities(false);
        shadowOf(main).clickMenuItem(R.id.more_app);
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDev", more.getDataString());
        shadowOf(main).clickMenuItem(R.id.app_version);
        assertEquals("DalviVik App version info.3.6", dialogMessage());
        // Reset App asks the ActivityManager to clear the app's user data.
        click(R.id.tv_resetApp);
        assertTrue(shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        launch("Silver Package", 10, null, null);
        // The first press only shows a toast.
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Three seconds passes the two-second window, so the next press counts as a first press
        // again.
        idleFor(3);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press inside the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
