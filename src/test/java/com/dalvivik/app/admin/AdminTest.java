/*
 * Robolectric tests of the admin features. `main` stores a notice for a signed-in user, builds the
 * main screen and waits for its category list to fill. It then checks that only some numbers see
 * the admin row, and that tapping the row starts the admin screen. The second test seeds a user
 * record and walks the admin screen through these steps in order: search, activate, view results,
 * trial, subscription and reset. It checks each toast and stored value along the way. The `admin`
 * field is shared by `click` and the steps, so a test must assign it before clicking.
 */
package com.dalvivik.app.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.app.AppTestBase;
import com.dalvivik.app.MainActivity;
import com.dalvivik.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdminTest extends AppTestBase {

    private AdminActivity admin;

    /**
     * The notice is written under the id that `signedInUser` returns, before the screen is built,
     * so the screen reads it on start. Waiting for at least one list row ensures later visibility
     * checks see a loaded screen rather than its initial layout.
     */
    private static Activity main(String phone, String notice) {
        user(signedInUser(phone, "Silver Package", 10)).child("Notice").setValue(notice);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ListView) main.findViewById(R.id.Lv_testCategory)).getCount() > 0);
        return main;
    }

    /**
     * Reads the `admin` field, so it only works after a test has built the admin screen.
     */
    private void click(int id) {
        admin.findViewById(id).performClick();
    }

    /**
     * Compares with the expected text as receiver, so a missing toast (null) never matches and the
     * wait continues.
     */
    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Shifts the current time by `amount` units of `field` and formats it as dd-MM-yyyy. For
     * example, `day(Calendar.DATE, 15)` gives the date fifteen days from today. Callers match with
     * `startsWith`, so anything stored after the date is ignored.
     */
    private static String day(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    @Test
    public void adminRowShowsOnlyForAdminNumbers() {
        assertEquals(View.GONE, main("+919876543210", "N/A").findViewById(R.id.tv_admin).getVisibility());
        // This number sees the admin row and, although its notice is the blocked text, the test
        // expects no dialog to appear.
        Activity main = main("+910000000002", "Your account has been blocked.");
        assertNull(dialogMessage());
        View adminRow = main.findViewById(R.id.tv_admin);
        assertEquals(View.VISIBLE, adminRow.getVisibility());
        adminRow.performClick();
        assertStarted(main, AdminActivity.class);
    }

    @Test
    public void adminFindsUserAndActivatesDeviceTrialAndPlan() {
        signedInUser("+910000000001", "Platinum Package", 300);
        Map<String, Object> record = new HashMap<>();
        record.put("Full Name", "Ravi Kumar");
        record.put("Mobile Number", "919812345678");
        record.put("Hardware_Id", "old-device");
        record.put("Hardware_Id_New", "new-device");
        record.put("Notice", "Your account has been blocked.");
        record.put("Membership Plan", "Platinum Package");
        record.put("Expiry Date", date(-3));
        // Seeds the record under the key "ravi" with two hardware ids and the blocked notice. The
        // stored mobile carries a leading 91 that the searched number later lacks, yet the search
        // is expected to find it.
        user("ravi").updateChildren(record);
        // One pushed result whose first line becomes the label in the results dialog, while the
        // full text is shown on tap.
        user("ravi").child("tests").push().child("result").setValue("Test Name: Mock 1\nMerit is 2.");
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        Spinner plans = admin.findViewById(R.id.spinnerPlan);
        // The plan spinner fills asynchronously. Position 2 holds "Gold Package", which the
        // subscription step selects later.
        waitFor(() -> plans.getCount() == 4);
        assertEquals("Gold Package", plans.getItemAtPosition(2));

        EditText mobile = admin.findViewById(R.id.userMobile);
        click(R.id.tv_searchUser);
        // With an empty field the toast appears at once, so no wait is needed, unlike the lookups
        // that follow.
        assertEquals("Please Enter User's Mobile.", ShadowToast.getTextOfLatestToast());
        mobile.setText("9800000000");
        click(R.id.tv_searchUser);
        waitForToast("User Not Exist.");
        mobile.setText("9812345678");
        click(R.id.tv_searchUser);
        ViewGroup buttons = admin.findViewById(R.id.ll_Btn);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        // A found user shows the action buttons and locks the mobile field, so the actions apply
        // to that user.
        assertFalse(mobile.isEnabled());

        click(R.id.tv_activeUser);
        waitForToast("User 9812345678 Activated.");
        // Activation copies `Hardware_Id_New` into `Hardware_Id` and resets `Notice` to "N/A".
        assertEquals("new-device", value("ravi", "Hardware_Id"));
        assertEquals("N/A", value("ravi", "Notice"));

        click(R.id.tv_viewResult);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView results = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Test Name: Mock 1", results.getAdapter().getItem(0));
        // Tapping the first row toasts the full result text, not just its label.
        results.performItemClick(null, 0, 0);
        assertEquals("Test Name: Mock 1\nMerit is 2.", ShadowToast.getTextOfLatestToast());

        click(R.id.tv_activeTrial);
        waitForToast("User Ravi Kumar Activated Trial.");
        assertEquals("Silver Package", value("ravi", "Membership Plan"));
        // The trial switches the plan to "Silver Package" and sets the expiry fifteen days from
        // today.
        assertTrue(value("ravi", "Expiry Date").toString().startsWith(day(Calendar.DATE, 15)));

        click(R.id.tv_activeSubscription);
        assertEquals("Please Select Plan and month.", ShadowToast.getTextOfLatestToast());
        // Plan position 2 is Gold. Month position 6 gives an expiry six months ahead, as the next
        // assertions show.
        plans.setSelection(2);
        ((Spinner) admin.findViewById(R.id.monthPlan)).setSelection(6);
        click(R.id.tv_activeSubscription);
        waitForToast("User Ravi Kumar Activated Subscription.");
        assertEquals("Gold Package", value("ravi", "Membership Plan"));
        assertTrue(value("ravi", "Expiry Date").toString().startsWith(day(Calendar.MONTH, 6)));

        // The last child of the buttons row acts as a reset. It clears and unlocks the mobile
        // field, hides the buttons and shows the search row again.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(mobile.isEnabled());
        assertEquals("", mobile.getText().toString());
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.ll_Find).getVisibility());
    }
}
