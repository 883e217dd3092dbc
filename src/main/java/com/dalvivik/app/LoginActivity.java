/*
 * Signs a user in with a phone number and an SMS one-time code through Firebase Auth, then checks
 * the user's record under UsersDetail before moving on. The login button validates the number and
 * asks PhoneAuthProvider to send a code. The callbacks store the verification id, and either a
 * later tap with six code characters or automatic verification calls signInWithCredential. That
 * method puts the phone and login time into userData, reads the user node for registration date
 * and device id, and routes to RegisterActivity or MainActivity. A text watcher holds the code
 * field at six characters padded with underscores.
 */
package com.dalvivik.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.country.CountryCodePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity {

    TextView otpTitle, loginButton, signUpButton;
    EditText otpInput;
    CountryCodePicker countryCodePicker;
    EditText phoneInput;
    /**
     * deletingOtpChar carries one fact from beforeTextChanged to onTextChanged: whether the edit
     * in progress removes characters. onTextChanged resets it to false every time.
     */
    boolean verificationPending, deletingOtpChar = false;
    /**
     * previousOtp is the field's text before the latest edit and is restored when a character is
     * typed past the end. deviceId holds the ANDROID_ID that is compared with the stored
     * Hardware_Id.
     */
    String previousOtp, deviceId = "";
    /**
     * Filled during sign-in and written to the user's node with updateChildren, so only the keys
     * put here are changed.
     */
    Map<String, Object> userData = new HashMap<>();
    DatabaseReference usersReference;
    /**
     * Makes the database listener navigate away only once. The listener removes itself when it
     * navigates, before this screen's own update.
     */
    boolean navigationHandled = false;
    FirebaseAuth auth;
    /**
     * verificationId stays null until onCodeSent, so the login button cannot build a credential
     * before then.
     */
    String verificationId, userId = "";
    PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("Login DalviVik");
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(true);
        }
        phoneInput = findViewById(R.id.et_mobile);
        countryCodePicker = findViewById(R.id.codePicker);

        otpTitle = findViewById(R.id.tv_otp_title);
        otpInput = findViewById(R.id.et_otp);
        loginButton = findViewById(R.id.Tv_login);
        signUpButton = findViewById(R.id.Tv_signUp);

        // ANDROID_ID identifies this device to the app and is later compared with the Hardware_Id
        // saved for the user.
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        auth = FirebaseAuth.getInstance();
        usersReference = FirebaseDatabase.getInstance().getReference("UsersDetail");
        // A user who is already signed in skips login and goes straight to MainActivity.
        if (auth.getCurrentUser() != null) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Patterns.PHONE checks only the local digits typed; the country code is added
                // afterwards.
                if (!Patterns.PHONE.matcher(phoneInput.getText().toString()).matches()) {
                    phoneInput.setHint("Enter mobile number");
                    phoneInput.setHintTextColor(Color.RED);
                    phoneInput.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "Please enter Phone number", Toast.LENGTH_SHORT).show();
                } else {
                    otpTitle.setVisibility(View.VISIBLE);
                    otpInput.setVisibility(View.VISIBLE);
                    loginButton.setText("  Verify  ");
                    // Joins plus sign, country code and digits; for example, code 91 with
                    // 1234567890 gives "+911234567890". Anything of eight characters or fewer,
                    // such as "+91" followed by 12345, is rejected.
                    String phoneNumber = "+" + countryCodePicker.getSelectedCountryCode() + phoneInput.getText().toString().trim();
                    if (phoneNumber.isEmpty() || phoneNumber.length() <= 8) {
                        Snackbar.make(findViewById(android.R.id.content), "Mobile number is to short!", Snackbar.LENGTH_SHORT).show();
                    } else {
                        // Starts verification with a 60-second timeout tied to this activity, and
                        // results arrive in verificationCallbacks. onCreate assigns those
                        // callbacks before any click can run. Every tap with a valid number starts
                        // verification again.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, LoginActivity.this, verificationCallbacks);
                        verificationPending = true;
                    }
                    // The same tap then tries to sign in. On the first tap the code field is not
                    // yet filled and verificationId is null, so nothing happens until the user
                    // enters the code and taps Verify again.
                    if (otpInput.getText().toString().length() >= 6) {
                        if (verificationId != null) {
                            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otpInput.getText().toString());
                            signInWithCredential(credential);
                        }
                    }
                }
            }
        });

        // Keeps the OTP field at a fixed width of six characters
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text before the edit so that an overflow can be undone, and marks
                // deletions, where more characters are removed than added.
                previousOtp = otpInput.getText().toString();
                if (count > after) {
                    deletingOtpChar = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StringBuilder sb = new StringBuilder(s.toString());
                int cursorpos = otpInput.getSelectionEnd();
                // Only an edit that leaves a length other than six is corrected. setText below
                // re-enters this method, and once the text is six characters long, that re-entry
                // changes nothing.
                if (s.length() != 6) {
                    if (!deletingOtpChar) {
                        if (cursorpos < s.length()) {
                            // Typing inside the field overwrites: with "12____" and the cursor
                            // after 2, typing 3 gives "123____" with the cursor at 3, and deleting
                            // that position leaves "123___".
                            sb.deleteCharAt(cursorpos);
                        }
                    } else {
                        // A deletion is refilled with an underscore at the cursor: backspace on
                        // "123___" at position 3 gives "12___" with the cursor at 2, and inserting
                        // there restores "12____".
                        sb.insert(cursorpos, '_');
                    }
                    if (cursorpos >= s.length() && !deletingOtpChar) {
                        // A seventh character typed at the end, as after "123456", cannot be kept,
                        // so the previous text is put back and the cursor is placed at its end,
                        // position 6.
                        otpInput.setText(previousOtp);
                        otpInput.setSelection(cursorpos - 1);
                    } else {
                        otpInput.setText(sb.toString());
                        otpInput.setSelection(cursorpos);
                    }
                }
                deletingOtpChar = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        verificationCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    @Override
                    public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                        // Keeps the id that getCredential pairs with the typed code.
                        verificationId = sentVerificationId;
                        resendToken = token;
                        Toast.makeText(getApplicationContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        verificationPending = false;
                        if (credential != null) {
                            if (credential.getSmsCode() != null) {
                                otpInput.setText(credential.getSmsCode());
                            }
                        }
                        signInWithCredential(credential);
                        Toast.makeText(getApplicationContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Log.d("onVeriFailed", "" + e);
                        verificationPending = false;
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            otpTitle.setText(String.format("%s", "Invalid phone number."));
                            Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            Toast.makeText(getApplicationContext(), "SMS Quota exceeded.", Toast.LENGTH_SHORT).show();
                        }
                        Toast.makeText(getApplicationContext(), "Login With OTP Failed.", Toast.LENGTH_LONG).show();
                    }
                };
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            userId = user.getUid();
                            // Day-month-year with 24-hour time, formatted with an English locale
                            // so that the digits and layout do not follow the device locale.
                            String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                            // Stored without the leading plus, unlike the number sent for
                            // verification.
                            String phone = countryCodePicker.getSelectedCountryCode() + phoneInput.getText().toString().trim();
                            userData.put("Mobile Number", phone);
                            userData.put("Last Login Date", date);
                            if (!userId.equals("") && userId != null) {
                                // addValueEventListener delivers the node's current data now and
                                // again on every later change until it is removed, which it does
                                // once it has navigated.
                                usersReference.child(userId).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // String.valueOf turns a missing value into the text
                                        // "null", which is how an absent registration date is
                                        // detected below.
                                        String registrationDate = String.valueOf(dataSnapshot.child("Registration Date").getValue());
                                        String prevHardwareId = String.valueOf(dataSnapshot.child("Hardware_Id").getValue());
                                        // A missing Hardware_Id also reads as "null" and, like any
                                        // other mismatch, takes the else branch, which records
                                        // this device as Hardware_Id_New.
                                        if (deviceId.equals(prevHardwareId)) {
                                            userData.put("Notice", "N/A");
                                        } else {
                                            userData.put("Hardware_Id_New", deviceId);
                                            userData.put("Notice", "Multiple/Different device login is not allowed. \nYour account has been blocked.");
                                        }
                                        if (!navigationHandled) {
                                            navigationHandled = true;
                                            usersReference.child(userId).removeEventListener(this);
                                            // No registration date means no account record. The
                                            // Firebase session just created is signed out, so the
                                            // signed-in check in onCreate cannot let this user
                                            // through later.
                                            if (registrationDate.equals("null")) {
                                                FirebaseAuth auth = FirebaseAuth.getInstance();
                                                auth.signOut();
                                                Toast.makeText(getApplicationContext(), "User not found please Register Now.", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                // Writes phone, login time, notice and any new
                                                // device id into the existing record; the listener
                                                // was removed above, so the write does not fire it.
                                                usersReference.child(userId).updateChildren(userData);
                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        auth.signOut();
                                        Toast.makeText(getApplicationContext(), "Login With OTP Failed.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // Any failed sign-in is reported as a wrong code, whatever the cause.
                            Toast.makeText(getApplicationContext(), "Invalid OTP code.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
