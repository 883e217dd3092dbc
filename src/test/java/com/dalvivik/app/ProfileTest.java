/*
 * Tests ProfileActivity: it loads the signed-in user's details into the form, lets a picture be
 * picked and uploaded, and saves the edited fields back to the user record. Invalid input is
 * refused with a toast, one check at a time, and nothing is written.
 */
package com.dalvivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ProfileTest extends AppTestBase {

    private static final String PHONE = "+919876543210";

    /**
     * A non-empty full name is taken as the sign that the user's record has been loaded into the
     * form.
     */
    private static Activity loadedProfile() {
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> field(profile, R.id.et_fullName).getText().length() > 0);
        return profile;
    }

    private static EditText field(Activity profile, int id) {
        return profile.findViewById(id);
    }

    /**
     * Resets the toast first, so the returned text is the reply to this save, or null if there was
     * none.
     */
    private static String save(Activity profile) {
        ShadowToast.reset();
        profile.findViewById(R.id.Tv_save).performClick();
        idleFor(1);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks this Uri in the chooser the picture opens and waits for the upload. */
    private static void pick(Activity profile, Uri picture) {
        profile.findViewById(R.id.iv_Profile).performClick();
        // Returns RESULT_OK with the picture's Uri as the answer to the intent the image click
        // started.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        // The progress bar going away marks the end of the upload.
        waitFor(() -> profile.findViewById(R.id.pBar).getVisibility() == View.GONE);
    }

    @Test
    public void profileIsLoadedEditedAndSavedWithAnUploadedPicture() {
        String uid = signedInUser(PHONE, "Silver Package", 10);
        Activity profile = loadedProfile();
        assertEquals("Asha Rao", field(profile, R.id.et_fullName).getText().toString());
        assertEquals("asha@example.com", field(profile, R.id.Et_email).getText().toString());
        // The mobile number is shown without its plus sign, and the field cannot be edited.
        assertEquals("919876543210", field(profile, R.id.et_mobile).getText().toString());
        assertFalse(field(profile, R.id.et_mobile).isEnabled());
        // An 8x8 PNG is registered as the content behind the Uri, so the activity can read a real
        // image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        pick(profile, picture);
        field(profile, R.id.Et_address).setText("12 Lake Road, Pune");
        assertEquals("Profile Updated.", save(profile));
        assertEquals("12 Lake Road, Pune", value(uid, "Address"));
        assertEquals("Asha Rao", value(uid, "Full Name"));
        // The picture URL is built from the name, with its space turned into an underscore,
        // followed by the number's digits.
        assertEquals("https://apps.example/quiz/upload/Asha_Rao919876543210.jpg", value(uid, "Profile Pic"));
    }

    @Test
    public void invalidDetailsAreRefused() {
        String uid = signedInUser(PHONE, "Silver Package", 10);
        // Removing the stored mobile number leaves the form's phone field empty.
        user(uid).child("Mobile Number").setValue(null);
        Activity profile = loadedProfile();
        // The checks run in order: empty name first, then a bad email, then a missing phone
        // number.
        field(profile, R.id.et_fullName).setText("");
        assertEquals("Please Enter Full Name", save(profile));
        field(profile, R.id.et_fullName).setText("Asha R");
        field(profile, R.id.Et_email).setText("asha@");
        assertEquals("Please enter valid email", save(profile));
        // A rejected email is cleared from its field.
        assertEquals("", field(profile, R.id.Et_email).getText().toString());
        field(profile, R.id.Et_email).setText("asha@example.com");
        assertEquals("Please enter phone number", save(profile));
        // No save got through, so the stored name is still the original one.
        assertEquals("Asha Rao", value(uid, "Full Name"));
    }
}
