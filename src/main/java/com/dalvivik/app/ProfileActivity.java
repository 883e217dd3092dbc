/*
 * Shows and edits the signed-in user's profile stored under UsersDetail/<uid> in Firebase Realtime
 * Database, and uploads a new profile picture to a web script. onCreate binds the views, then
 * loadProfile attaches a live listener that fills the form and caches fullName, mobileNumber and
 * profilePicUrl. Tapping the image opens a picker, and onActivityResult compresses and
 * Base64-encodes the chosen picture into encodedImage before starting UploadProfilePic. That
 * task's response becomes profilePicUrl through setUploadedProfile. The save button validates the
 * form and merges it, with profilePicUrl, into the user node, so a new picture reaches the
 * database only on the next save, and onDestroy detaches the listener.
 */
package com.dalvivik.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Request code that ties the chooser launched from the image click to the check in
     * onActivityResult; both sides read this field, so they stay in step if it changes.
     */
    public static int pickPictureRequest = 191;
    EditText fullNameField, emailField, mobileField, addressField, collegeNameField, collegeYearField;
    TextView saveView;
    ProgressBar progressBar;
    FirebaseAuth auth;
    DatabaseReference usersReference, profileReference;
    ValueEventListener profileListener;
    ImageView profileImage;
    /**
     * Reused for every save; each save puts all eight keys again, so no value from an earlier save
     * survives unchanged in it.
     */
    Map<String, Object> profileData = new HashMap<>();
    /**
     * encodedImage is written on the main thread before the upload task starts and is read in
     * doInBackground. fullName and mobileNumber start empty and then hold the last snapshot's
     * values, possibly the literal "null". baseUrl is the prefix for the upload script's path.
     */
    String encodedImage = "", baseUrl = "", fullName = "", mobileNumber = "", profilePicUrl = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current image and encodedImage untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only results from the picture chooser started with pickPictureRequest (191) are handled
        // here.
        if (requestCode != pickPictureRequest) {
            return;
        }
        Bitmap bitmap = null;
        if (data != null) {
            // If the picked Uri cannot be decoded the exception is only logged, bitmap stays null
            // and nothing is uploaded.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
                // JPEG at quality 30 keeps the Base64 payload sent in the POST small; the view
                // shows the full bitmap, not the compressed bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
                // Base64.DEFAULT inserts line breaks into the output; the receiving script has to
                // tolerate them.
                encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                // A new task instance is made per pick, since an AsyncTask can be executed only
                // once.
                new UploadProfilePic().execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("Profile");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        progressBar = findViewById(R.id.pBar);
        fullNameField = findViewById(R.id.et_fullName);
        emailField = findViewById(R.id.Et_email);
        mobileField = findViewById(R.id.et_mobile);
        addressField = findViewById(R.id.Et_address);
        collegeNameField = findViewById(R.id.et_collegeName);
        collegeYearField = findViewById(R.id.et_collegeYear);

        profileImage = findViewById(R.id.iv_Profile);
        saveView = findViewById(R.id.Tv_save);
        // Must be assigned before any upload runs; doInBackground appends the script file name
        // straight onto this string.
        baseUrl = "https://apps.example" + MainApp.GetMainApp(getApplicationContext());
        usersReference = FirebaseDatabase.getInstance().getReference("UsersDetail");
        auth = FirebaseAuth.getInstance();

        // Needs usersReference and auth assigned above; it is called once per activity creation,
        // so each instance attaches at most one listener.
        loadProfile();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"),
                        pickPictureRequest);
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: empty name, then the email
                // pattern, then an empty mobile number. Address and college fields may be empty.
                if (fullNameField.getText().toString().length() == 0) {
                    Toast.makeText(getApplicationContext(), "Please Enter Full Name", Toast.LENGTH_SHORT).show();
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                    Toast.makeText(getApplicationContext(), "Please enter valid email", Toast.LENGTH_SHORT).show();
                    // Clearing the invalid email makes the red hint visible and leaves the cursor
                    // in the emptied field.
                    emailField.setText("");
                    emailField.setHintTextColor(Color.RED);
                    emailField.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imgr != null) {
                        imgr.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else if (mobileField.getText().toString().length() == 0) {
                    Toast.makeText(getApplicationContext(), "Please enter phone number", Toast.LENGTH_SHORT).show();
                } else {
                    // Same dd-MM-yyyy HH:mm:ss format in English locale as the dates
                    // RegisterActivity writes, so stored dates share one layout.
                    String registerDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                    profileData.put("Full Name", fullNameField.getText().toString().trim());
                    profileData.put("Email", emailField.getText().toString().trim());
                    profileData.put("Mobile Number", mobileField.getText().toString().trim());
                    profileData.put("Address", addressField.getText().toString().trim());
                    profileData.put("College Name", collegeNameField.getText().toString().trim());
                    profileData.put("College Year", collegeYearField.getText().toString().trim());
                    // profilePicUrl holds the literal "null" when the node has no Profile Pic
                    // child, and an upload response may not be a URL. Only a value containing
                    // "http" is kept; anything else stores an empty string.
                    if (profilePicUrl.contains("http")) {
                        profileData.put("Profile Pic", profilePicUrl);
                    } else {
                        profileData.put("Profile Pic", "");
                    }
                    profileData.put("Profile Updated Date", registerDate);
                    FirebaseUser currentUser = auth.getCurrentUser();
                    if (currentUser != null) {
                        String userId = currentUser.getUid();
                        // updateChildren merges only these keys, so fields written at
                        // registration, such as Registration Date or Membership Plan, stay as they
                        // were. The write also triggers the listener from loadProfile, which
                        // refills the form with the saved values.
                        usersReference.child(userId).updateChildren(profileData);
                        // Shown as soon as the write is issued, without waiting for its result;
                        // with no signed-in user nothing is written and no message appears.
                        Toast.makeText(getApplicationContext(), "Profile Updated.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // profileReference is assigned together with profileListener in loadProfile, so checking
        // the listener also guards the reference against null.
        if (profileListener != null) {
            profileReference.removeEventListener(profileListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves like the back button instead of navigating to a
        // declared parent activity.
        onBackPressed();
        return true;
    }

    private void loadProfile() {

        FirebaseUser currentUser = auth.getCurrentUser();
        // Without a signed-in user no listener is attached and the form stays empty.
        if (currentUser != null) {
            String userId = currentUser.getUid();
            // addValueEventListener keeps firing on every later change to the node, including this
            // screen's own saves, until onDestroy removes it.
            profileReference = usersReference.child(userId);
            profileListener = profileReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                    // String.valueOf turns a missing child's null into the string "null", which
                    // the checks below treat as absent; a field with no stored value keeps
                    // whatever text it already shows.
                    fullName = String.valueOf(dataSnapshot.child("Full Name").getValue());
                    mobileNumber = String.valueOf(dataSnapshot.child("Mobile Number").getValue());
                    String email = String.valueOf(dataSnapshot.child("Email").getValue());
                    String address = String.valueOf(dataSnapshot.child("Address").getValue());
                    String collegeName = String.valueOf(dataSnapshot.child("College Name").getValue());
                    String collegeYear = String.valueOf(dataSnapshot.child("College Year").getValue());
                    // Every snapshot, including the one fired by a save, replaces profilePicUrl
                    // with the stored value, so a URL set by setUploadedProfile lasts in memory
                    // only until the next snapshot.
                    profilePicUrl = String.valueOf(dataSnapshot.child("Profile Pic").getValue());

                    if (!fullName.equals("null")) {
                        fullNameField.setText(fullName);
                    }
                    if (!mobileNumber.equals("null")) {
                        mobileField.setText(mobileNumber);
                    }
                    // The mobile number is read-only after the first snapshot, so saves send back
                    // the number loaded from the database.
                    mobileField.setEnabled(false);

                    if (!email.equals("null")) {
                        emailField.setText(email);
                    }
                    if (!address.equals("null")) {
                        addressField.setText(address);
                    }
                    if (!collegeName.equals("null")) {
                        collegeNameField.setText(collegeName);
                    }
                    if (!collegeYear.equals("null")) {
                        collegeYearField.setText(collegeYear);
                    }

                    if (profilePicUrl.contains("http")) {
                        // Picasso loads asynchronously and replaces whatever bitmap the view held,
                        // including one just picked.
                        Picasso.get().load(profilePicUrl).into(profileImage);
                    }
                }

                @Override
                public void onCancelled(@NotNull DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Called from the upload task's onPostExecute on the main thread; the value lives only in
     * memory until the save button writes it.
     */
    public void setUploadedProfile(String uploadedUrl) {
        profilePicUrl = uploadedUrl;
    }

    /**
     * Inner, non-static class so it can read encodedImage, fullName, mobileNumber and baseUrl and
     * drive the progress bar; the suppression covers the lint warning about it holding the
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class UploadProfilePic extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(Void... voids) {
            String postResponseFromHttpUrl = null;
            try {
                URL url = new URL(baseUrl + "addUsersProfile.php");
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("pImage", encodedImage);
                // The server-side picture name is the cached full name followed by the mobile
                // number. Before the first snapshot arrives both are empty, and a missing field
                // contributes the text "null".
                hashMap.put("pImage_name", fullName + mobileNumber);
                // Any exception, from building the URL or from the post, is only logged and leaves
                // the result null for onPostExecute to report.
                postResponseFromHttpUrl = GetObject.postResponseFromHttpUrl(url, hashMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return postResponseFromHttpUrl;
        }

        protected void onPostExecute(String str) {
            // Runs on the main thread, so hiding the progress bar and assigning profilePicUrl here
            // do not race other UI code.
            progressBar.setVisibility(View.GONE);
            // A null response, from an exception or a failed post, keeps the previous
            // profilePicUrl, and the user is told.
            if (str != null) {
                setUploadedProfile(str);
            } else {
                Toast.makeText(getApplicationContext(), "Profile picture not uploaded! Try Again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
