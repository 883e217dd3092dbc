/*
 * Base class for the app's Robolectric tests. Before each test it starts QuizServer, creates
 * Picasso's provider, signs out, empties the whole database and sets the phone's ANDROID_ID to
 * DEVICE_ID, so no test sees another test's users or device. Its helpers poll the main looper
 * while background work finishes, read sent codes from the log, sign in and seed user records,
 * read single values back, and check the next started activity or the open dialog.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dalvivik.quizserver.QuizServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the stand-ins as a user would find them and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The phone's ANDROID_ID, which a real device always has. */
    protected static final String DEVICE_ID = "device-1";

    @Before
    public void resetStandIns() {
        QuizServer.start();
        // Creating the provider gives Picasso the context it needs before any screen loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseAuth.getInstance().signOut();
        // Setting the root to null deletes every user record written by earlier tests.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Gives every media source a default MediaInfo, which Robolectric's MediaPlayer needs
        // before it can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Runs the main looper until done holds, while AsyncTasks and the server work. */
    protected static void waitFor(BooleanSupplier done) {
        // A 15-second deadline turns a condition that never holds into a test failure instead of a
        // hang.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Clears any pending interrupt so the sleep below really waits instead of throwing at
            // once.
            Thread.interrupted();
            // Runs queued main-thread work, such as onPostExecute and database callbacks, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected static void idleFor(long seconds) {
        // Moves the looper's clock forward and runs the posts due in that span; idleFor(2) covers
        // the splash's 1500 ms post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The code that the SMS gateway stand-in logged last for this number. */
    protected static String sentCode(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsGateway");
        for (int i = logs.size() - 1; i >= 0; i--) {
            // Searches newest entry first, so a resent code wins. The code is the six characters
            // from index 5 of a log line ending in " for " and the number.
            if (logs.get(i).msg.endsWith(" for " + phone)) return logs.get(i).msg.substring(5, 11);
        }
        throw new AssertionError("no code sent to " + phone);
    }

    /** Signs in through the sign-in stand-in as the login screen does; returns the uid. */
    protected static String signIn(String phone) {
        // A one-element array, so the callback can hand back the verification id.
        final String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, java.util.concurrent.TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                    }
                });
        // Waits for onCodeSent; the code itself is then read from the log.
        waitFor(() -> id[0] != null);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], sentCode(phone)));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static String date(int daysFromNow) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromNow);
        // Same pattern as the stored dates, so a record's first ten characters are dd-MM-yyyy;
        // date(-1) is yesterday at this time of day.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());
    }

    /** Signs in a user whose record is the one registration writes, with this plan and expiry. */
    protected static String signedInUser(String phone, String plan, int daysLeft) {
        String uid = signIn(phone);
        Map<String, Object> record = new HashMap<>();
        record.put("Full Name", "Asha Rao");
        record.put("Email", "asha@example.com");
        // Drops the "+", so "+919876500001" is stored as "919876500001", the form registration
        // writes.
        record.put("Mobile Number", phone.substring(1));
        record.put("Registration Date", date(-1));
        record.put("Profile Pic", "");
        record.put("Notice", "N/A");
        record.put("Membership Plan", plan);
        record.put("Expiry Date", date(daysLeft));
        record.put("Total Score", "1");
        record.put("Hardware_Id", DEVICE_ID);
        // updateChildren merges, so keys not in this map keep their values.
        user(uid).updateChildren(record);
        return uid;
    }

    protected static com.google.firebase.database.DatabaseReference user(String uid) {
        return FirebaseDatabase.getInstance().getReference("UsersDetail").child(uid);
    }

    protected static Object value(String uid, String key) {
        final Object[] value = new Object[1];
        final boolean[] got = new boolean[1];
        user(uid).child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                // A missing key gives null here, and that null is returned as is.
                value[0] = snapshot.getValue();
                got[0] = true;
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        // If the read is cancelled, got never turns true and waitFor fails on its timeout.
        waitFor(() -> got[0]);
        return value[0];
    }

    protected static void assertStarted(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so a second call checks the next
        // start; when nothing was started, the assert compares against null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog was shown or the latest one has been dismissed.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
