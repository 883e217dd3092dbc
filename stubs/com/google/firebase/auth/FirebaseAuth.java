// Stand-in for Firebase Auth: phone sign-in checked against the codes PhoneAuthProvider sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> usersByPhone = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String phone = PhoneAuthProvider.verifiedPhone(credential);
        if (phone == null) {
            source.setException(new FirebaseAuthInvalidCredentialsException("The verification code or id is invalid."));
        } else {
            FirebaseUser user = usersByPhone.get(phone);
            if (user == null) {
                user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), phone);
                usersByPhone.put(phone, user);
            }
            currentUser = user;
            final FirebaseUser signedIn = user;
            source.setResult(() -> signedIn);
        }
        return source.getTask();
    }
}
