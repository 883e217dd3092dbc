/*
 * Tests the messaging service. A received message posts a single notification with the message's
 * title and text, and its content intent opens `MainActivity`. A token that arrives before anyone
 * is signed in is not stored, while a later token is saved as `FCMToken` under the signed-in user.
 */
package com.dalvivik.app.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalvivik.app.AppTestBase;
import com.dalvivik.app.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class PushTest extends AppTestBase {

    @Test
    public void aMessageShowsANotificationThatOpensMain() {
        FcMessagingService service = Robolectric.setupService(FcMessagingService.class);
        service.onMessageReceived(new RemoteMessage("New test series", "Series 4 opens today."));
        List<Notification> shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New test series", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Series 4 opens today.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsSavedUnderTheSignedInUser() {
        FcMessagingService service = Robolectric.setupService(FcMessagingService.class);
        // No user is signed in yet, so this token has nowhere to go. The check after signing in
        // shows it was not saved.
        service.onNewToken("token-signed-out");
        String uid = signIn("+919876543210");
        assertEquals(null, value(uid, "FCMToken"));
        service.onNewToken("token-1");
        assertEquals("token-1", value(uid, "FCMToken"));
    }
}
