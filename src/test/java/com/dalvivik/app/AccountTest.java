/*
 * Robolectric tests that drive the account screens by view id: splash to login to main,
 * registration and its refusals, login on the same or another device, logout, and the masked OTP
 * field. Each click idles the main looper, so posted work and callbacks finish before the asserts
 * run. Each code is read back with sentCode rather than written into the test. Users are seeded
 * with signedInUser and then signed out, so the flows start from a known record.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * Any ANDROID_ID other than DEVICE_ID, so the app sees a second phone.
     */
    private static final String OTHER_DEVICE = "device-2";
    /**
     * Expected word for word both in the user's Notice field and in the dialog MainActivity shows.
     */
    private static final String BLOCKED = "Multiple/Different device login is not allowed. \nYour account has been blocked.";

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, such as listener callbacks and handler posts, so the next
        // line sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast, so each check has to follow the action that raised it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Two taps on the same button: the first asks for a code for "+91" plus the digits, and the
     * second submits the typed code.
     */
    private static LoginActivity login(String digits, boolean rightCode) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_mobile, digits);
        click(login, R.id.Tv_login);
        String code = sentCode("+91" + digits);
        // For a wrong code, picks a six-digit value that differs from the sent one: 222222 if the
        // sent code is 111111, else 111111.
        type(login, R.id.et_otp, !rightCode ? (code.equals("111111") ? "222222" : "111111") : code);
        click(login, R.id.Tv_login);
        return login;
    }

    private static RegisterActivity register(String name, String email, String digits) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_fullName, name);
        type(register, R.id.Et_email, email);
        type(register, R.id.et_mobile, digits);
        click(register, R.id.Tv_register);
        return register;
    }

    @Test
    public void signedInUserGoesFromSplashThroughLoginToMain() {
        signedInUser("+919876500001", "Silver Package", 10);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling two seconds passes the splash's 1.5-second delay, so its start intent exists.
        idleFor(2);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertStarted(Robolectric.buildActivity(LoginActivity.class, next).setup().get(), MainActivity.class);
    }

    @Test
    public void registerWritesNewUserRecordAndOpensMain() {
        RegisterActivity register = register("Ravi Kumar", "ravi@example.com", "9876500002");
        assertEquals("OTP Sent Successfully.", toast());
        type(register, R.id.et_otp, sentCode("+919876500002"));
        click(register, R.id.Tv_register);
        assertStarted(register, MainActivity.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Ravi Kumar", value(uid, "Full Name"));
        assertEquals("ravi@example.com", value(uid, "Email"));
        // Stored without the "+": the 91 prefix followed by the ten digits.
        assertEquals("919876500002", value(uid, "Mobile Number"));
        // Dates are compared on their first ten characters, the dd-MM-yyyy part, so the time of
        // day cannot make these fail; a new user gets a 15-day expiry.
        assertEquals(date(0).substring(0, 10), ((String) value(uid, "Registration Date")).substring(0, 10));
        assertEquals("Silver Package", value(uid, "Membership Plan"));
        assertEquals(date(15).substring(0, 10), ((String) value(uid, "Expiry Date")).substring(0, 10));
        assertEquals("N/A", value(uid, "Notice"));
        assertEquals("1", value(uid, "Total Score"));
        assertEquals(DEVICE_ID, value(uid, "Hardware_Id"));
    }

    @Test
    public void registerRefusesBadInputAndExistingNumber() {
        register("", "ravi@example.com", "9876500003");
        assertEquals("Please Enter Full Name", toast());
        register("Ravi", "ravi@", "9876500003");
        assertEquals("Please enter valid email", toast());
        register("Ravi", "ravi@example.com", "98ab");
        assertEquals("Please enter Phone number", toast());

        String uid = signedInUser("+919876500003", "Silver Package", 10);
        FirebaseAuth.getInstance().signOut();
        // Registers again, after signing out, with a number that already has a record. The app
        // must refuse, sign out, go to login and leave the name stored by signedInUser untouched.
        RegisterActivity register = register("Ravi", "ravi@example.com", "9876500003");
        type(register, R.id.et_otp, sentCode("+919876500003"));
        click(register, R.id.Tv_register);
        assertEquals("User is already exist.", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertStarted(register, LoginActivity.class);
        assertEquals("Asha Rao", value(uid, "Full Name"));
    }

    @Test
    public void loginOnSameDeviceOpensMainAndWritesLoginDate() {
        String uid = signedInUser("+919876500004", "Silver Package", 10);
        FirebaseAuth.getInstance().signOut();
        assertStarted(login("9876500004", true), MainActivity.class);
        assertEquals(date(0).substring(0, 10), ((String) value(uid, "Last Login Date")).substring(0, 10));
        assertEquals("N/A", value(uid, "Notice"));
    }

    @Test
    public void loginFromAnotherDeviceIsBlocked() {
        String uid = signedInUser("+919876500005", "Silver Package", 10);
        FirebaseAuth.getInstance().signOut();
        // Changes the phone's id after the record was written with DEVICE_ID; login still opens
        // main but flags the account.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, OTHER_DEVICE);
        assertStarted(login("9876500005", true), MainActivity.class);
        assertEquals(BLOCKED, value(uid, "Notice"));
        assertEquals(OTHER_DEVICE, value(uid, "Hardware_Id_New"));
        // A fresh MainActivity reads the flag and shows the blocking message in a dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLOCKED, dialogMessage());
    }

    @Test
    public void loginRefusesUnknownNumberAndWrongCode() {
        LoginActivity login = login("9876500006", true);
        assertEquals("User not found please Register Now.", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertStarted(login, RegisterActivity.class);

        // The same unregistered number again, now with a wrong code. sentCode finds the newest
        // code, and no activity may start.
        login = login("9876500006", false);
        assertEquals("Invalid OTP code.", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutSignsOutAndReturnsToSplash() {
        signedInUser("+919876500007", "Silver Package", 10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tv_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertStarted(main, SplashActivity.class);
    }

    @Test
    public void otpFieldKeepsSixCharactersWhileEditing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText otp = login.findViewById(R.id.et_otp);
        // Six underscores mark the empty places.
        assertEquals("______", otp.getText().toString());
        for (int i = 0; i < 3; i++) {
            otp.setSelection(i);
            otp.getText().insert(i, String.valueOf(i + 1));
        }
        assertEquals("123___", otp.getText().toString());
        assertEquals(3, otp.getSelectionEnd());

        otp.setSelection(1);
        // Inserting at 1 over "123___" overwrites the 2 instead of shifting it, so the text stays
        // six characters and the cursor moves to 2.
        otp.getText().insert(1, "9");
        assertEquals("193___", otp.getText().toString());
        assertEquals(2, otp.getSelectionEnd());

        // Deleting a digit puts an underscore back in its place and leaves the cursor there.
        otp.getText().delete(1, 2);
        assertEquals("1_3___", otp.getText().toString());
        assertEquals(1, otp.getSelectionEnd());

        otp.setText("123456");
        otp.setSelection(6);
        // A seventh character is dropped when all six places are full.
        otp.getText().insert(6, "7");
        assertEquals("123456", otp.getText().toString());
        assertEquals(6, otp.getSelectionEnd());
    }
}
