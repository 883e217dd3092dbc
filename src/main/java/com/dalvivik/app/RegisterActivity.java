/*
 * Registers a new user through phone-number verification with Firebase Auth, then creates the
 * user's node under UsersDetail/<uid>. The register button validates name, email and phone, then
 * starts verifyPhoneNumber with the callbacks built in onCreate. Once onCodeSent has stored
 * verificationId, a later tap with a 6-character OTP builds a credential for signIn; automatic
 * verification calls signIn directly. signIn signs in, prepares registrationData and reads the
 * node once: with no Registration Date it writes the data and opens MainActivity, otherwise it
 * signs out and opens LoginActivity. A TextWatcher makes the OTP field behave as a fixed
 * six-character overwrite field.
 */
package com.dalvivik.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.country.CountryCodePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RegisterActivity extends AppCompatActivity {
    TextView registerView, otpTitleView;
    EditText fullNameField, mobileField, emailField, otpField;
    /**
     * verificationId stays null until onCodeSent, so a typed OTP cannot be submitted before a code
     * has been requested. previousOtp is the OTP text captured just before each edit, so an edit
     * can be undone.
     */
    String verificationId, previousOtp, hardwareId = "";
    Map<String, Object> registrationData = new HashMap<>();
    CountryCodePicker countryCodePicker;
    FirebaseAuth auth;
    DatabaseReference usersReference;
    PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Set from the signed-in user in signIn and read inside the database listener; the empty start
     * value means no user yet.
     */
    String userId = "";
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * userChecked makes the existence check run once; the listener also removes itself then, so the
     * write below does not fire it again and make the new node look like an existing user.
     */
    boolean codeSending, isDeleting = false, userChecked = false;

    private void signIn(PhoneAuthCredential phoneAuthCredential) {

        // Passing the activity scopes the completion listener to it, so the listener is dropped if
        // the activity stops before sign-in finishes.
        auth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                userId = task.getResult().getUser().getUid();
                String registrationDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                Calendar calendar = Calendar.getInstance();
                // Expiry falls 15 days after the moment of registration, at the same time of day,
                // and uses the same format as the registration date.
                calendar.add(Calendar.DATE, 15);
                String expiryDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());
                // The stored number is the country code without a leading '+', followed by the
                // typed digits; verification used the same digits with '+' in front.
                String userMobileNum = countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString().trim();
                registrationData.put("Full Name", fullNameField.getText().toString().trim());
                registrationData.put("Email", emailField.getText().toString().trim());
                registrationData.put("Mobile Number", userMobileNum);
                registrationData.put("Registration Date", registrationDate);
                // A new user's last login equals the registration moment.
                registrationData.put("Last Login Date", registrationDate);
                registrationData.put("Profile Pic", "");
                registrationData.put("Notice", "N/A");
                registrationData.put("Membership Plan", "Silver Package");
                registrationData.put("Expiry Date", expiryDate);
                // The score is stored as a string, like every other value in this map.
                registrationData.put("Total Score", "1");
                // The ANDROID_ID read in onCreate.
                registrationData.put("Hardware_Id", hardwareId);

                if (!userId.equals("") && userId != null) {
                    // The read runs after sign-in, so it is made as the authenticated user.
                    // registrationData is built beforehand, so the listener only has to decide
                    // whether to write it.
                    usersReference.child(userId).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                            String registrationDate = String.valueOf(dataSnapshot.child("Registration Date").getValue());
                            if (!userChecked) {
                                userChecked = true;
                                usersReference.child(userId).removeEventListener(this);
                                // A missing Registration Date, seen as the string "null", is taken
                                // to mean no earlier registration; its presence sends the user to
                                // log in instead.
                                if (registrationDate.equals("null")) {
                                    // updateChildren merges, so any children already under the
                                    // node are kept alongside the new ones.
                                    usersReference.child(userId).updateChildren(registrationData);
                                    Toast.makeText(getApplicationContext(), "Registration Complete.", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "User is already exist.", Toast.LENGTH_LONG).show();
                                    // Phone sign-in succeeded for a number whose node is already
                                    // registered, so the session is dropped and the user must log
                                    // in through LoginActivity.
                                    FirebaseAuth.getInstance().signOut();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NotNull DatabaseError databaseError) {
                            // A cancelled read, such as one denied by database rules, leaves the
                            // user signed out and on this screen so they can retry.
                            auth.signOut();
                            Toast.makeText(getApplicationContext(), "Registration Failed! Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Registration Failed! Try Again.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Covers a wrong or expired code as well as any other sign-in failure.
                Toast.makeText(getApplicationContext(), "Invalid OTP code.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("Registration");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        countryCodePicker = findViewById(R.id.codePicker);
        fullNameField = findViewById(R.id.et_fullName);
        emailField = findViewById(R.id.Et_email);
        mobileField = findViewById(R.id.et_mobile);
        otpField = findViewById(R.id.et_otp);
        otpTitleView = findViewById(R.id.tv_otp_title);
        registerView = findViewById(R.id.Tv_register);

        auth = FirebaseAuth.getInstance();
        usersReference = FirebaseDatabase.getInstance().getReference("UsersDetail");
        // Device identifier, stored as Hardware_Id with the registration.
        hardwareId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeSent(@NotNull String sentVerificationId, @NotNull PhoneAuthProvider.ForceResendingToken token) {
                verificationId = sentVerificationId;
                resendToken = token;
                Toast.makeText(getApplicationContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVerificationCompleted(@NotNull PhoneAuthCredential phoneAuthCredential) {
                codeSending = false;
                if (phoneAuthCredential.getSmsCode() != null) {
                    otpField.setText(phoneAuthCredential.getSmsCode());
                }
                signIn(phoneAuthCredential);
                Toast.makeText(getApplicationContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onVerificationFailed(@NotNull FirebaseException e) {
                Log.d("onVeriFailed", "" + e);
                codeSending = false;
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    otpTitleView.setText(String.format("%s", "Invalid phone number.."));
                    Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Toast.makeText(getApplicationContext(), "SMS Quota exceeded.", Toast.LENGTH_SHORT).show();
                }
                // Shown for every failure, after the more specific message for an invalid number
                // or an exhausted SMS quota.
                Toast.makeText(getApplicationContext(), "Login With OTP Failed.", Toast.LENGTH_LONG).show();
            }
        };
        registerView.setOnClickListener(view -> {
            // Checks stop at the first failure: empty name, then the email pattern, then
            // Patterns.PHONE on the raw mobile text.
            if (fullNameField.getText().toString().length() == 0) {
                Toast.makeText(getApplicationContext(), "Please Enter Full Name", Toast.LENGTH_SHORT).show();
            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                Toast.makeText(getApplicationContext(), "Please enter valid email", Toast.LENGTH_SHORT).show();
                emailField.setText("");
                emailField.setHintTextColor(Color.RED);
                emailField.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imgr != null) {
                    imgr.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                }
            } else if (!android.util.Patterns.PHONE.matcher(mobileField.getText().toString()).matches()) {
                mobileField.setHint("Enter mobile number");
                mobileField.setHintTextColor(Color.RED);
                mobileField.setTextColor(Color.RED);
                Toast.makeText(getApplicationContext(), "Please enter Phone number", Toast.LENGTH_SHORT).show();
            } else {
                otpTitleView.setVisibility(View.VISIBLE);
                otpField.setVisibility(View.VISIBLE);
                // Example: country code 1 and number 234567 give "+1234567", length 8, which fails
                // the length check and shows the snackbar; one more digit passes.
                String userMobileNum = "+" + countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString().trim();
                if (!userMobileNum.isEmpty() && userMobileNum.length() > 8) {
                    // The 60-second timeout bounds automatic SMS retrieval, and passing the
                    // activity binds the callbacks to its lifecycle.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(userMobileNum, 60L, TimeUnit.SECONDS, RegisterActivity.this, verificationCallbacks);
                    codeSending = true;
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Mobile number is to short!", Snackbar.LENGTH_SHORT).show();
                }
                // Each valid tap requests verification again first. The typed OTP is used only
                // once verificationId exists from an earlier onCodeSent, so an OTP typed before
                // any code was sent is ignored.
                if (otpField.getText().toString().length() >= 6 && verificationId != null) {
                    PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(verificationId, otpField.getText().toString());
                    signIn(phoneAuthCredential);
                }
            }
        });

        // Overwrite-style OTP editing: typed digits replace the next character, deleted ones become '_'
        otpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Keeps a snapshot so an append at the end can be undone. An edit that replaces
                // more characters than it inserts is flagged as a deletion for onTextChanged.
                previousOtp = otpField.getText().toString();
                if (count > after) {
                    isDeleting = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StringBuilder stringBuilder = new StringBuilder(s.toString());
                int selection = otpField.getSelectionEnd();
                // Exactly six characters is the settled state. This also stops the setText calls
                // below from reshaping the text again when they re-enter the watcher with a
                // six-character text.
                if (s.length() != 6) {

                    if (!isDeleting) {
                        // When typing, the new character sits just before the cursor, so removing
                        // the one at the cursor replaces the old character. Example: "123456" with
                        // '7' typed after '2' gives "1273456" with the cursor at 3; deleting index
                        // 3 yields "127456".
                        if (selection < s.length()) {
                            stringBuilder.deleteCharAt(selection);
                        }
                    } else {
                        // When deleting, a '_' is inserted at the cursor to keep the length.
                        // Example: backspace over '3' in "123456" gives "12456" with the cursor at
                        // 2, which becomes "12_456".
                        stringBuilder.insert(selection, '_');
                    }

                    // A character typed with the cursor at the end has nothing to replace, so the
                    // text from before the edit is restored and the cursor is set one back.
                    // Example: "1234567" with the cursor at 7 reverts to "123456" with the cursor
                    // at 6.
                    if (selection >= s.length() && !isDeleting) {
                        otpField.setText(previousOtp);
                        otpField.setSelection(selection - 1);
                    } else {
                        otpField.setText(stringBuilder.toString());
                        otpField.setSelection(selection);
                    }
                }
                // Reset after every change, including re-entrant ones from setText, so the next
                // edit is classified afresh.
                isDeleting = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like the back button instead of opening a declared parent activity.
        onBackPressed();
        return true;
    }

}
