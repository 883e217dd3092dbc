// Stand-in for Firebase Auth's PhoneAuthProvider: makes a random code per request and hands it
// out through a logged "SmsGateway" line instead of an SMS.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Map<String, PhoneAuthCredential> SENT = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code, null);
    }

    // The number a credential proves, or null when its id or code does not match a sent code.
    static String verifiedPhone(PhoneAuthCredential credential) {
        PhoneAuthCredential sent;
        synchronized (SENT) {
            sent = SENT.get(credential.verificationId);
        }
        return sent != null && sent.smsCode.equals(credential.smsCode) ? sent.phoneNumber : null;
    }

    // timeout and activity only matter for SMS auto-retrieval, which this stand-in never does.
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
            FirebaseException e = new FirebaseAuthInvalidCredentialsException("Invalid phone number: " + phoneNumber);
            main.post(() -> callbacks.onVerificationFailed(e));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        String id = UUID.randomUUID().toString();
        synchronized (SENT) {
            SENT.put(id, new PhoneAuthCredential(id, code, phoneNumber));
        }
        Log.i("SmsGateway", "code " + code + " for " + phoneNumber);
        main.post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
